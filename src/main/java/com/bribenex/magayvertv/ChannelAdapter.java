/*
 * Feeds a RecyclerView with channel rows: submit replaces the whole list, and each bind fills in
 * the logo, title, group, a favorite star, an optional now/next guide line and a title color.
 * Favorite state comes from Prefs by channel url and guide text from EpgManager, both read at bind
 * time, so a row only changes when it is rebound. Clicks and long clicks go to the Listener with
 * the item's current position.
 */
package com.bribenex.magayvertv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador para la lista de canales (RecyclerView).
 * Muestra logo (con Glide), nombre y categoría.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {

    public interface Listener {
        // Click normal sobre la fila.
        void onChannelClick(Channel channel, int position);
        // Pulsación larga sobre la fila.
        void onChannelLongClick(Channel channel, int position);
    }

    /**
     * Private copy of the list; submit copies into it, so later edits to the caller's list do not
     * change the rows.
     */
    private final List<Channel> items = new ArrayList<>();
    private final Listener listener;
    /**
     * -1 means no row is highlighted, since adapter positions start at 0 and never match it.
     */
    private int highlightPosition = -1;

    public ChannelAdapter(Listener listener) {
        this.listener = listener;
    }

    /** Marca una fila para pintarla en otro color. */
    public void setHighlightPosition(int position) {
        // Only stores the index; rows already bound keep their old color until the caller triggers
        // a rebind, for example through submit or a notify call.
        this.highlightPosition = position;
    }

    public void submit(List<Channel> newItems) {
        // A null list empties the adapter instead of failing.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // Full refresh, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /** Devuelve el canal en la posición indicada. */
    public Channel get(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0..size()-1.
        return items.get(position);
    }

    public int size() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final Channel channel = items.get(position);
        // Adult entries get a lock prefix; an adult channel named "News" shows as "🔒 News".
        String title = (channel.adult ? "🔒 " : "") + channel.name;
        holder.name.setText(title);
        holder.group.setText(channel.group);

        // Estrella para canales favoritos
        boolean fav = Prefs.isFavorite(holder.itemView.getContext(), channel.url);
        holder.star.setVisibility(fav ? View.VISIBLE : View.GONE);

        // Guía: en los canales EN VIVO muestra el programa actual y el
        // siguiente. Fuera de Tv en directo, o sin datos de EPG cargados,
        // la fila se oculta.
        boolean showTv = channel.section == Channel.SECTION_LIVE
                && EpgManager.hasData();
        String nowNext = showTv ? EpgManager.nowNextText(channel) : null;
        if (nowNext != null) {
            holder.epg.setVisibility(View.VISIBLE);
            holder.epg.setText(nowNext);
        } else {
            holder.epg.setVisibility(View.GONE);
        }

        // Resalta la fila marcada con setHighlightPosition.
        int titleColor = (position == highlightPosition)
                ? 0xFFF5B70A
                : holder.itemView.getContext().getColor(R.color.red_text);
        holder.name.setTextColor(titleColor);

        // Binding the load to the ImageView ties the request to that view, so a recycled row
        // replaces the previous channel's load; a null or failing logo ends on the placeholder.
        Glide.with(holder.logo)
                .load(channel.logo)
                .placeholder(R.drawable.logo_placeholder)
                .error(R.drawable.logo_placeholder)
                .centerInside()
                .into(holder.logo);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not captured at bind time, so it stays correct
            // after inserts or removals that did not rebind this row.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onChannelClick(items.get(pos), pos);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onChannelLongClick(items.get(pos), pos);
                // The row is rebound right after the listener runs, so any change it made to
                // favorite state or highlight is drawn at once.
                notifyItemChanged(pos);
                return true;
            }
            // Returning false leaves the long press unconsumed when the row has no position or
            // there is no listener.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's child views once per inflated view, so binding does not repeat
     * findViewById.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final TextView group;
        final TextView epg;
        final ImageView star;

        Holder(View v) {
            super(v);
            logo = v.findViewById(R.id.logo);
            name = v.findViewById(R.id.name);
            group = v.findViewById(R.id.group);
            epg = v.findViewById(R.id.epg);
            star = v.findViewById(R.id.star);
        }
    }
}
