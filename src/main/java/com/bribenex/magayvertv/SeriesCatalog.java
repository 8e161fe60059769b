/*
 * Groups series episodes from the channel list into an in-memory catalog keyed by title, and also
 * provides helpers that filter channels by section. rebuild builds a new map and publishes it with
 * a single assignment to a volatile field, so all and get see either the old catalog or the new
 * one in full. Series keep first-seen order, seasons are in ascending number order, and episodes
 * are sorted by episode number.
 */
package com.bribenex.magayvertv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SeriesCatalog {

    public static class SeriesInfo {
        public final String title;
        public final String group;
        public String logo;
        /**
         * A TreeMap keeps season numbers in ascending order, so seasonNumbers comes out sorted.
         */
        public final Map<Integer, List<Channel>> seasons = new TreeMap<>();

        SeriesInfo(String title, String logo, String group) {
            this.title = title;
            this.logo = logo;
            this.group = group;
        }

        public List<Integer> seasonNumbers() {
            return new ArrayList<>(seasons.keySet());
        }

        public int episodeCount() {
            int n = 0;
            for (List<Channel> l : seasons.values()) n += l.size();
            return n;
        }
    }

    private static volatile Map<String, SeriesInfo> catalog = new LinkedHashMap<>();

    private SeriesCatalog() {}

    /** Agrupa os itens da seção de séries por título, com temporadas ordenadas. */
    public static void rebuild(List<Channel> all) {
        Map<String, SeriesInfo> map = new LinkedHashMap<>();
        if (all != null) {
            for (Channel ch : all) {
                if (ch.section != Channel.SECTION_SERIES) continue;
                // Episodes without a series title are grouped by their category; for example,
                // every untitled episode in group "Drama" ends up in one series called "Drama".
                String key = (ch.seriesTitle != null && !ch.seriesTitle.isEmpty())
                        ? ch.seriesTitle : ch.group;
                SeriesInfo s = map.get(key);
                if (s == null) {
                    s = new SeriesInfo(key, ch.logo, ch.group);
                    map.put(key, s);
                }
                // A series that started without a logo takes the first non-null logo from a later
                // episode.
                if ((s.logo == null || s.logo.isEmpty()) && ch.logo != null) {
                    s.logo = ch.logo;
                }
                // Season numbers of 0 or below are filed under season 1.
                int season = ch.season >= 1 ? ch.season : 1;
                List<Channel> episodes = s.seasons.get(season);
                if (episodes == null) {
                    episodes = new ArrayList<>();
                    s.seasons.put(season, episodes);
                }
                episodes.add(ch);
            }
            for (SeriesInfo s : map.values()) {
                for (List<Channel> eps : s.seasons.values()) {
                    // The sort is stable, so episodes with the same number keep their playlist
                    // order.
                    Collections.sort(eps, (a, b) -> Integer.compare(a.episode, b.episode));
                }
            }
        }
        catalog = map;
    }

    public static List<SeriesInfo> all() {
        // Returns a copy, so callers cannot change the catalog's map.
        return new ArrayList<>(catalog.values());
    }

    public static SeriesInfo get(String title) {
        return catalog.get(title);
    }

    public static List<Channel> bySection(List<Channel> all, int section) {
        List<Channel> out = new ArrayList<>();
        if (all != null) for (Channel ch : all) {
            if (ch.section == section) out.add(ch);
        }
        return out;
    }

    public static List<String> categories(List<Channel> all, int section) {
        List<String> cats = new ArrayList<>();
        if (all != null) for (Channel ch : all) {
            // Each category is added once, and the list is then sorted ignoring case.
            if (ch.section == section && !cats.contains(ch.group)) cats.add(ch.group);
        }
        Collections.sort(cats, String.CASE_INSENSITIVE_ORDER);
        return cats;
    }
}
