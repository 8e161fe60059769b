/*
 * Shows every series from SeriesCatalog.all() in a grid, with each cell showing the logo, title
 * and episode count. The items list backs the adapter. rebuild() refills it from the catalog in
 * onCreate and again on each onResume, then shows or hides the empty-state text. Picking a cell
 * stores that series in SeriesState.currentSeries before starting SeriesDetailActivity, which
 * reads it from there.
 */
package com.bribenex.magayvertv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/** Lista todas as séries disponíveis para o usuário escolher. */
public class SeriesListActivity extends AppCompatActivity {

    private final List<SeriesCatalog.SeriesInfo> items = new ArrayList<>();
    private SeriesAdapter adapter;
    private TextView empty;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_series_list);
        GridView grid = findViewById(R.id.seriesGrid);
        empty = findViewById(R.id.seriesEmpty);
        adapter = new SeriesAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes items, the same list the adapter draws, so the stored series
            // matches the tapped cell.
            SeriesState.currentSeries = items.get(position);
            startActivity(new Intent(this, SeriesDetailActivity.class));
        });
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refilling on resume shows catalog changes made while another screen was in front.
        rebuild();
    }

    private void rebuild() {
        items.clear();
        items.addAll(SeriesCatalog.all());
        adapter.notifyDataSetChanged();
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class SeriesAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        /**
         * The item id is just the position.
         */
        @Override public long getItemId(int i) { return i; }
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Recycled cells are reused and only new ones are inflated; the logo and name are
            // rebound below, so old content is overwritten.
            if (convertView == null) {
                convertView = LayoutInflater.from(SeriesListActivity.this)
                        .inflate(R.layout.item_series, parent, false);
            }
            SeriesCatalog.SeriesInfo series = items.get(pos);
            ImageView logo = convertView.findViewById(R.id.logo);
            TextView name = convertView.findViewById(R.id.name);
            Glide.with(logo)
                    .load(series.logo)
                    .placeholder(R.drawable.logo_placeholder)
                    .error(R.drawable.logo_placeholder)
                    .centerInside()
                    .into(logo);
            // Produces labels such as "Title (12 eps)".
            name.setText(series.title + " (" + series.episodeCount() + " eps)");
            return convertView;
        }
    }
}
