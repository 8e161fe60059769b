/*
 * Robolectric tests of the XMLTV guide. A local server serves the guide files named in the
 * playlist header. The tests check what EpgManager loads through the list rows, the settings
 * status line and the player overlay, and they cover the refresh interval and time parsing.
 * Programme times come from the current clock, so every guide is built relative to when the test
 * runs.
 */
package com.bribenex.magayvertv;

import static com.bribenex.magayvertv.TestSupport.row;
import static com.bribenex.magayvertv.TestSupport.startMain;
import static com.bribenex.magayvertv.TestSupport.text;
import static com.bribenex.magayvertv.TestSupport.toast;
import static com.bribenex.magayvertv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/** Job 15: the XMLTV guide from the playlist's sources, on live rows, in settings and in the player. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {

    /**
     * One hour in milliseconds, the unit for every offset below.
     */
    private static final long HOUR = 3600_000L;

    /** NOW + offset as XMLTV writes it, in UTC with "+0000", or in ZONE's local time with its offset. */
    private static String at(long offset, String zone) {
        // With a zone, the pattern ends in a space so the zone text can be appended, giving the
        // XMLTV form such as "20240101140000 +02:00". Without a zone, the time has no offset and
        // is written in the default zone.
        SimpleDateFormat f = new SimpleDateFormat(zone == null ? "yyyyMMddHHmmss" : "yyyyMMddHHmmss ", Locale.US);
        // The GMT prefix turns both "+02:00" and "-0300" into custom zones, so the digits agree
        // with the offset written after them. For example, 12:00 UTC with "+02:00" is written as
        // 14:00 followed by +02:00.
        f.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT" + zone));
        return f.format(new Date(System.currentTimeMillis() + offset)) + (zone == null ? "" : zone);
    }

    /**
     * Every programme gets the same desc, so only channel, times and title vary between cases.
     */
    private static String programme(String channel, long start, long stop, String title, String zone) {
        return "<programme start=\"" + at(start, zone) + "\" stop=\"" + at(stop, zone) + "\" channel=\""
                + channel + "\"><title>" + title + "</title><desc>d</desc></programme>\n";
    }

    private static byte[] gzip(String s) throws Exception {
        return TestSupport.gzip(s.getBytes("UTF-8"));
    }

    /**
     * Two live channels in one group. The first carries a tvg-id; the second has none and can only
     * match a guide channel by its display name.
     */
    private static final String LIVE = "#EXTINF:-1 tvg-id=\"globo.br\" group-title=\"Canais | Abertos\",Globo News\n"
            + "http://127.0.0.1:1/globo\n#EXTINF:-1 group-title=\"Canais | Abertos\",Canal Livre\nhttp://127.0.0.1:1/livre\n";

    @Test public void guideFromThePlaylistShowsOnRowsSettingsAndPlayer() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The plain .xml source is sent gzip-encoded, as servers do for a client that accepts it.
            server.gzipped("/guide.xml").serve("/guide.xml", "<tv><channel id=\"globo.br\"><display-name>Globo</display-name></channel>\n"
                    + programme("globo.br", -HOUR, HOUR, "Jornal", "+0000")
                    + programme("globo.br", HOUR, 2 * HOUR, "Esporte", "+0000") + "</tv>");
            server.serve("/guide.xml.gz", gzip("<tv><channel id=\"x1\"><display-name>Canal Livre</display-name></channel>\n"
                    + programme("x1", -HOUR, HOUR, "Show", "+0000") + "</tv>"));
            // Both sources sit in one url-tvg attribute separated by a comma, so both must be
            // split out and fetched.
            MainActivity main = startMain(server, "#EXTM3U url-tvg=\"" + server.url("/guide.xml") + ", "
                    + server.url("/guide.xml.gz") + "\"\n" + LIVE);
            RecyclerView list = main.findViewById(R.id.list);
            // Waiting on row 1 covers the channel matched by display name, whose programme is only
            // in the .gz source.
            waitFor(() -> row(list, 1).findViewById(R.id.epg).getVisibility() == View.VISIBLE);
            String globo = text(row(list, 0), R.id.epg);
            // Row text is "▶ ", the current title, "  •  ⟳ ", then the next title.
            assertTrue(globo, globo.startsWith("▶ ") && globo.contains(" Jornal  •  ⟳ ") && globo.endsWith(" Esporte"));
            assertTrue(text(row(list, 1), R.id.epg).endsWith(" Show"));
            assertTrue(Prefs.epgLastUpdate(main) > 0);

            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            s.findViewById(R.id.btnEpg).performClick();
            // The toast carries the number of sources to fetch, here 2.
            assertEquals(s.getString(R.string.epg_downloading, 2), toast());
            List<String> lines = new ArrayList<>();
            // A status line is recorded each time it changes, so progress lines can still be
            // checked after loading ends.
            waitFor(() -> {
                String line = text(s, R.id.epgStatus);
                if (lines.isEmpty() || !lines.get(lines.size() - 1).equals(line)) lines.add(line);
                return line.startsWith("EPG carregado");
            });
            assertTrue(lines.toString(), lines.contains("EPG (2/2): guide.xml.gz"));
            // The final line reports the source count and the guide channel count.
            assertEquals("EPG carregado (2 fonte(s), 3 canais)", lines.get(lines.size() - 1));

            // The player takes its channel from PlaybackQueue, so the queue is filled from
            // FULL_LIST first. The overlay then ends with the next programme.
            PlaybackQueue.set(MainActivity.FULL_LIST, 0, "Canais | Abertos");
            PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
            assertTrue(text(p, R.id.overlayCategory).endsWith(" Esporte"));
        }
    }

    @Test public void noSourcesAndTheSixHourRule() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server().serve("/guide.xml", "<tv></tv>")) {
            startMain(server, "#EXTM3U\n" + LIVE);
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            s.findViewById(R.id.btnEpg).performClick();
            // A header with no guide attribute gives no sources, so the button only toasts.
            assertEquals(s.getString(R.string.epg_no_sources), toast());

            // Five hours since the last update is inside the six-hour interval, so starting the
            // main screen fetches nothing. The sleep gives any stray request time to arrive.
            Prefs.setEpgLastUpdate(s, System.currentTimeMillis() - 5 * HOUR);
            MainActivity main = startMain(server, "#EXTM3U x-tvg-url=\"" + server.url("/guide.xml") + "\"\n" + LIVE);
            Thread.sleep(300);
            assertEquals(0, server.requestsTo("/guide.xml").size());

            // Seven hours is past the interval, so a manual refresh makes exactly one guide
            // request.
            Prefs.setEpgLastUpdate(s, System.currentTimeMillis() - 7 * HOUR);
            main.findViewById(R.id.btnRefresh).performClick();
            waitFor(() -> server.requestsTo("/guide.xml").size() == 1);
        }
    }

    /** Offsets with and without a colon, local times, the 6 h / 30 h window and the next programme. */
    @Test public void xmltvTimesWindowAndNowNext() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // "Agora" spans now with a colon offset, "Depois" uses a negative offset without a
            // colon, and "Logo" has no offset and is read in local time. Channel old ended seven
            // hours ago and far starts in 31 hours.
            server.serve("/t.xml", "<tv>\n"
                    + programme("t", -HOUR / 2, HOUR / 2, "Agora", "+02:00")
                    + programme("t", 3 * HOUR, 4 * HOUR, "Depois", "-0300")
                    + programme("t", HOUR, 2 * HOUR, "Logo", null)
                    + programme("old", -8 * HOUR, -7 * HOUR, "Velho", "+0000")
                    + programme("far", 31 * HOUR, 32 * HOUR, "Longe", "+0000") + "</tv>");
            // Sets the guide sources directly, so no playlist is needed.
            PlaylistRepo.epgUrls = Arrays.asList(server.url("/t.xml"));
            List<Channel> channels = new ArrayList<>();
            for (String id : new String[] {"t", "old", "far"}) channels.add(new Channel(id, "", null, "G", id, null, null));
            boolean[] done = {false};
            EpgManager.Status status = new EpgManager.Status() {
                @Override public void onStatus(String m) {}
                @Override public void onDone(boolean ok, String m) { done[0] = ok; }
            };
            EpgManager.downloadAsync(TestSupport.context(), channels, status);
            waitFor(() -> done[0]);
            long now = System.currentTimeMillis();
            EpgManager.Program current = EpgManager.now(channels.get(0));
            assertEquals("Agora", current.title);
            // Both bounds must come out right whatever the offset form; 2 s of slack covers the
            // gap between building the guide and reading the clock.
            assertEquals(now - HOUR / 2, current.start, 2000);
            assertEquals(now + HOUR / 2, current.end, 2000);
            // "Logo" starts in one hour, before "Depois" at three hours, so it is the next
            // programme even though it is listed after "Depois".
            assertEquals("Logo", EpgManager.next(channels.get(0)).title);
            assertEquals(now + HOUR, EpgManager.next(channels.get(0)).start, 2000);
            // The far programme starts past the 30 h window, so it is dropped and far has no next
            // programme.
            assertNull(EpgManager.next(channels.get(2)));
            // Only channel t keeps programmes: old ended before the 6 h window and far starts
            // after the 30 h one.
            assertEquals(1, EpgManager.channelCount());

            // While a refresh reads the source, the guide already loaded stays readable.
            CountDownLatch gate = new CountDownLatch(1);
            // Holding the response until the latch opens keeps the second download mid-read while
            // the loaded guide is queried.
            server.hold("/t.xml", gate);
            done[0] = false;
            EpgManager.downloadAsync(TestSupport.context(), channels, status);
            // Two requests mean the refresh has reached the server and is now blocked.
            waitFor(() -> server.requestsTo("/t.xml").size() == 2);
            assertEquals("Agora", EpgManager.now(channels.get(0)).title);
            gate.countDown();
            waitFor(() -> done[0]);
        }
    }
}
