/*
 * Shows the series stored in SeriesState.currentSeries: onCreate loads its logo and title, then
 * fills a row of season buttons and a list of that season's episodes. The field currentSeason
 * holds the selected season. Tapping a season button sets it and rebuilds both the buttons, so the
 * highlight moves, and the episode list. Tapping an episode passes it to Parental.gate with its
 * position and a supplier of the current episode list. A long press toggles the episode as a
 * favorite by URL.
 */
package com.bribenex.magayvertv;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/** Tela de série: escolha de temporada e episódios para assistir. */
public class SeriesDetailActivity extends AppCompatActivity {

    private SeriesCatalog.SeriesInfo series;
    private int currentSeason;
    private List<Channel> currentEpisodes;
    private ChannelAdapter adapter;
    private RecyclerView episodeList;
    private LinearLayout seasonRow;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_series_detail);

        // The series arrives through a static field, not the intent; if none was set there is
        // nothing to show, so the screen closes before any view is looked up.
        series = SeriesState.currentSeries;
        if (series == null) { finish(); return; }

        ImageView logo = findViewById(R.id.seriesLogo);
        TextView title = findViewById(R.id.seriesTitle);
        seasonRow = findViewById(R.id.seasonRow);
        episodeList = findViewById(R.id.episodeList);

        Glide.with(logo)
                .load(series.logo)
                .placeholder(R.drawable.logo_placeholder)
                .error(R.drawable.logo_placeholder)
                .centerInside()
                .into(logo);
        title.setText(series.title);

        adapter = new ChannelAdapter(new ChannelAdapter.Listener() {
            @Override public void onChannelClick(Channel c, int pos) {
                // The supplier reads the currentEpisodes field only when the gate invokes it, so
                // it returns the list that is current at that moment.
                Parental.gate(SeriesDetailActivity.this, c,
                        () -> currentEpisodes, pos, series.title);
            }
            @Override public void onChannelLongClick(Channel c, int pos) {
                boolean isFav = Prefs.toggleFavorite(SeriesDetailActivity.this, c.url);
                Toast.makeText(SeriesDetailActivity.this,
                        isFav ? R.string.added_favorites : R.string.removed_favorites,
                        Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            }
        });
        episodeList.setLayoutManager(new LinearLayoutManager(this));
        episodeList.setAdapter(adapter);

        List<Integer> seasons = series.seasonNumbers();
        // Starts on the first number returned by seasonNumbers(); with no seasons it falls back to
        // 1, which buildEpisodes turns into an empty list if season 1 has no entry.
        currentSeason = seasons.isEmpty() ? 1 : seasons.get(0);

        buildSeasonButtons();
        buildEpisodes();
    }

    private void buildSeasonButtons() {
        // Each call clears and recreates every button, so the dimming below always reflects the
        // latest currentSeason.
        seasonRow.removeAllViews();
        for (Integer season : series.seasonNumbers()) {
            Button button = new Button(this, null, 0);
            button.setBackgroundResource(R.drawable.btn_red);
            button.setTextColor(getResources().getColor(R.color.cream));
            button.setAllCaps(false);
            button.setTextSize(14);
            button.setPadding(28, 8, 28, 8);
            button.setGravity(Gravity.CENTER);
            button.setText(getString(R.string.season_n, season));
            // The selected season is drawn at full opacity and every other season is dimmed to
            // 0.55.
            button.setAlpha(season == currentSeason ? 1f : 0.55f);
            button.setOnClickListener(v -> {
                currentSeason = season;
                buildSeasonButtons();
                buildEpisodes();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(6, 0, 6, 0);
            button.setLayoutParams(lp);
            seasonRow.addView(button);
        }
    }

    private void buildEpisodes() {
        // Episodes are looked up by season number; a missing key gives null, which is replaced by
        // an empty list so neither the adapter nor the gate's supplier receives null.
        currentEpisodes = series.seasons.get(currentSeason);
        if (currentEpisodes == null) currentEpisodes = new ArrayList<>();
        adapter.submit(currentEpisodes);
    }
}
