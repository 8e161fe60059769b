/*
 * Plain JUnit tests of M3UParser. They cover guide URLs from the header, per-entry attributes with
 * their fallbacks, the rules that sort entries into content kinds, series info extraction, and the
 * foreign and adult rules. Playlists are fed through parseEx as UTF-8 byte streams.
 */
package com.bribenex.magayvertv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class M3UParserTest {

    /**
     * Encoding as UTF-8 keeps non-ASCII text such as "Só" intact through the parse.
     */
    private static M3UParser.Result parse(String text) throws Exception {
        return M3UParser.parseEx(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test public void headerGuideUrlsAreMergedFromTheFirstHeaderOnly() throws Exception {
        // url-tvg holds two comma-separated URLs and x-tvg-url adds a third. The URL on the second
        // #EXTM3U line is not used.
        assertEquals(Arrays.asList("http://g/1.xml", "http://g/2.xml", "http://g/3.xml.gz"),
                parse("#EXTM3U url-tvg=\"http://g/1.xml, http://g/2.xml\" x-tvg-url=\"http://g/3.xml.gz\"\n"
                        + "#EXTM3U url-tvg=\"http://g/ignored.xml\"\n").epgUrls);
        // Even a bare first header wins; guide attributes on a later header are never read.
        assertEquals(Collections.emptyList(), parse("#EXTM3U\n#EXTM3U url-tvg=\"http://g/late.xml\"\n").epgUrls);
    }

    @Test public void entriesTakeTheirAttributesOptionsAndFallbacks() throws Exception {
        // The entries are: full attributes with commas inside the name and group; an empty name
        // with tvg-name and an #EXTGRP after #EXTINF; an #EXTGRP before #EXTINF with an empty
        // name; metadata followed by an ftp URL; a "Gringos" group entry; and bare URLs with no
        // #EXTINF.
        List<Channel> c = parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"g.br\" tvg-name=\"Outro\" tvg-logo=\"http://l/g.png\" group-title=\"Canais | A, B\",Globo, HD\n"
                + "#EXTVLCOPT:http-user-agent=UA/1=2\n#EXTVLCOPT:http-referrer= http://ref/ \n#EXTVLCOPT:=x\n"
                + "http://s/globo\n"
                + "#EXTINF:-1 tvg-name=\"Só TVG\" group-title=\"X\",\n#EXTGRP:Canais | Grupo\nhttp://s/a\n"
                + "#EXTGRP:Antes\n#EXTINF:-1,\nhttp://s/path/file.ts?token=1\n"
                + "#EXTINF:-1 tvg-logo=\"http://l/p.png\",Perdido\nftp://s/x\nhttp://s/sem-meta\n"
                + "#EXTINF:-1 group-title=\"Gringos | USA\",CNN\nhttp://s/cnn\nhttp://s/depois\n").channels;
        // Five channels: the ftp entry and the "Gringos" entry are absent, and neither one's
        // metadata carries over to the bare URL after it.
        assertEquals(5, c.size());
        Channel globo = c.get(0);
        assertEquals("Globo, HD", globo.name);
        assertEquals("Canais | A, B", globo.group);
        assertEquals("g.br", globo.tvgId);
        assertEquals("http://l/g.png", globo.logo);
        // The user-agent keeps its inner "=", so only the first "=" separates key from value. The
        // referrer is trimmed.
        assertEquals("UA/1=2", globo.userAgent);
        assertEquals("http://ref/", globo.referrer);
        // An empty display name falls back to tvg-name, and an #EXTGRP after #EXTINF replaces
        // group-title.
        assertEquals("Só TVG", c.get(1).name);
        assertEquals("Canais | Grupo", c.get(1).group);
        assertNull(c.get(1).userAgent);
        // With no name and no tvg-name, the last path segment without its query becomes the name.
        // An #EXTGRP before #EXTINF is not kept, which leaves Prefs.UNGROUPED.
        assertEquals("file.ts", c.get(2).name);
        assertEquals(Prefs.UNGROUPED, c.get(2).group);
        // Bare URLs take their last path segment as the name and get no logo.
        assertEquals("sem-meta", c.get(3).name);
        assertNull(c.get(3).logo);
        assertEquals("depois", c.get(4).name);
    }

    @Test public void classifyFollowsItsOrder() {
        // Earlier checks win: a radio group returns 5 even with an .mp4 URL, and a group naming
        // both doramas and anime returns 3, not the 4 of a plain anime group.
        assertEquals(5, M3UParser.classify("Dorama FM", "Rádio Doramas", "http://x/a.mp4"));
        assertEquals(3, M3UParser.classify("Ep 1", "Doramas Anime", "http://x"));
        assertEquals(4, M3UParser.classify("Naruto", "Animes", "http://x"));
        // An SxxEyy name gives 2 even in a movie group. "Filme Ep2" in Filmes gives 1, and a bare
        // "Ep5" in Séries gives 0.
        assertEquals(2, M3UParser.classify("Paixão S01E02", "Filmes", "http://x/a.mp4"));
        assertEquals(2, M3UParser.classify("Paixão Ep5", "Séries", "http://x"));
        assertEquals(1, M3UParser.classify("Filme Ep2", "Filmes", "http://x"));
        assertEquals(0, M3UParser.classify("Ep5", "Séries", "http://x"));
        assertEquals(2, M3UParser.classify("#12", "Novela S02", "http://x"));
        // The video extension matches regardless of case, but the two channel-style groups below
        // stay 0 even with an .mp4 URL.
        assertEquals(1, M3UParser.classify("Canal", "Outros", "http://x/a.MKV"));
        assertEquals(0, M3UParser.classify("Canal", "Canais | Filmes", "http://x/a.mp4"));
        assertEquals(0, M3UParser.classify("Canal", "Pluto TV Filmes", "http://x/a.mp4"));
        assertEquals(0, M3UParser.classify("Canal", "Outros", "http://x/live"));
    }

    @Test public void seriesInfoCases() {
        // Results are {show, season, episode}. Season digits keep their leading zeros, and missing
        // parts come back as "-1".
        assertArrayEquals(new String[] {"Paixão", "02", "05"}, M3UParser.seriesInfo("Paixão S02E05", "Séries", 2));
        // When the name holds only season and episode, the show and season are taken from the
        // group's last segment.
        assertArrayEquals(new String[] {"Amor", "01", "3"}, M3UParser.seriesInfo("S01 EP3", "Séries | Amor S01", 2));
        assertArrayEquals(new String[] {"Amor", "3", "5"}, M3UParser.seriesInfo("Amor Ep5", "Novela S03", 2));
        // "#12" is read as episode 12, with show and season from the group.
        assertArrayEquals(new String[] {"Paixão", "2", "12"}, M3UParser.seriesInfo("#12", "Séries | Paixão S02", 2));
        assertArrayEquals(new String[] {"Especial", "1", "-1"}, M3UParser.seriesInfo("Especial", "Séries", 2));
        // Kind 1 yields no series info even for an SxxEyy name.
        assertArrayEquals(new String[] {null, "-1", "-1"}, M3UParser.seriesInfo("Paixão S02E05", "Filmes", 1));
    }

    @Test public void foreignAndAdultRules() {
        // The foreign test depends on the group: a "Gringos" prefix or "Espanha" counts, while a
        // "Canais" group or a radio group does not, and a null group is never foreign.
        assertTrue(M3UParser.isGringo("CNN", "Gringos | USA"));
        assertTrue(M3UParser.isGringo("TVE", "Espanha"));
        assertFalse(M3UParser.isGringo("CNN", "Canais | USA"));
        assertFalse(M3UParser.isGringo("Rádio", "Rádios Portugal"));
        assertFalse(M3UParser.isGringo("X", null));
        // Adult detection reads both the name and the group, and accepts a null group.
        assertTrue(M3UParser.isAdult("Canal", "XXX"));
        assertTrue(M3UParser.isAdult("Hentai Show", "Animes"));
        assertTrue(M3UParser.isAdult("Erótico", null));
        assertFalse(M3UParser.isAdult("Canal", "Filmes"));
    }
}
