/*
 * Checks three pieces of logic that need no screen: LicenseManager.validate rejecting malformed or
 * mismatched keys, SeriesCatalog.rebuild filing episode channels into series and seasons, and
 * SuperFlix.norm and SuperFlix.match turning channel names into comparable keys and picking a list
 * entry. Each test calls static methods directly, and SeriesCatalog keeps the last rebuild as
 * shared state.
 */
package com.bribenex.magayvertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Licence key rejection, the series catalogue and SuperFlix name matching. */
public class RulesTest {

    @Test public void licenseKeysAreRejected() {
        for (String key : new String[] {null, "30-PRO-DEV", "30-PRO-DEV-ABC-1", "XX-PRO-DEV-ABCDEF",
                "0-PRO-DEV-ABCDEF", "30-PRO-OTHER-ABCDEF", "30-PRO-DEV-000000", " 30-pro-dev-zzzzzz "}) {
            // Each key, null included, must give -1 with "DEV" as the second argument;
            // String.valueOf makes the null case readable in a failure message.
            assertEquals(String.valueOf(key), -1, LicenseManager.validate(key, "DEV"));
        }
    }

    /**
     * The name is the title plus the episode number, and the URL folds in title, season and
     * episode, so each call yields a distinct channel.
     */
    private static Channel episode(String title, String group, int section, int season, int ep, String logo) {
        return new Channel(title + ep, "http://s/" + title + season + ep, logo, group, null, null, null,
                section, false, title, season, ep);
    }

    @Test public void catalogFilesSeasonsAndEpisodes() {
        SeriesCatalog.rebuild(Arrays.asList(
                episode("Paixão", "Séries", 2, 2, 1, null),
                episode("Paixão", "Séries", 2, 1, 2, ""),
                episode("Paixão", "Séries", 2, 1, 3, "http://l/1.png"),
                episode("Paixão", "Séries", 2, 0, 1, "http://l/2.png"),
                episode("", "Novela X", 2, -1, 1, null),
                episode(null, "Novela X", 2, 1, 2, null),
                episode("Filme", "Filmes", 1, -1, -1, null)));
        // Only section-2 channels count, so the film is left out and two series remain.
        assertEquals(2, SeriesCatalog.all().size());
        SeriesCatalog.SeriesInfo p = SeriesCatalog.get("Paixão");
        // The season-0 episode is filed under season 1, which then holds episodes 1, 2 and 3 in
        // number order although they arrive out of order; that makes four episodes in all.
        assertEquals(Arrays.asList(1, 2), p.seasonNumbers());
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(p.seasons.get(1).get(0).episode,
                p.seasons.get(1).get(1).episode, p.seasons.get(1).get(2).episode));
        // The logo is the first in input order that is neither null nor empty.
        assertEquals("http://l/1.png", p.logo);
        assertEquals(4, p.episodeCount());
        // Episodes with an empty or null title fall under their group name.
        assertEquals(2, SeriesCatalog.get("Novela X").episodeCount());
        // A null list clears the catalogue.
        SeriesCatalog.rebuild(null);
        assertEquals(0, SeriesCatalog.all().size());
    }

    @Test public void superFlixNormalisesAndMatches() {
        // Normalising lower-cases the name, drops accents, a quality tag and parenthesised parts,
        // and keeps bracketed text without its brackets.
        assertEquals("globo news", SuperFlix.norm("Globo News HD (720p)"));
        assertEquals("noticias br", SuperFlix.norm("Notícias [BR] (Not 24/7)"));
        assertEquals("", SuperFlix.norm(null));
        List<String[]> list = Arrays.asList(new String[] {"Band News", "a"}, new String[] {"Band Sports", "b"},
                new String[] {"Globo", "c"}, new String[] {"Globo News", "d"});
        // The longest matching list name wins ("d" over "c"), a one-word query picks the first of
        // two entries that contain it, and a name that is only a quality tag matches nothing.
        assertEquals("d", SuperFlix.match(list, "Globo News FHD"));
        assertEquals("c", SuperFlix.match(list, "TV Globo"));
        assertEquals("a", SuperFlix.match(list, "Band"));
        assertNull(SuperFlix.match(list, "Record"));
        assertNull(SuperFlix.match(list, "HD"));
    }
}
