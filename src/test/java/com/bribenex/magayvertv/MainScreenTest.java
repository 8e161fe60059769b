/*
 * Robolectric tests of MainActivity against a local server serving PLAYLIST. They cover
 * downloading and caching the list, the error shown when the first load fails, section and group
 * chips with search, favourites by long press, opening the adult folder with the parental PIN, and
 * refresh with the exit dialog. The @After hook closes the adult folder, since Parental keeps it
 * open in a static field for the whole process.
 */
package com.bribenex.magayvertv;

import static com.bribenex.magayvertv.TestSupport.child;
import static com.bribenex.magayvertv.TestSupport.names;
import static com.bribenex.magayvertv.TestSupport.row;
import static com.bribenex.magayvertv.TestSupport.startMain;
import static com.bribenex.magayvertv.TestSupport.text;
import static com.bribenex.magayvertv.TestSupport.texts;
import static com.bribenex.magayvertv.TestSupport.toast;
import static com.bribenex.magayvertv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Jobs 2 to 6: the main screen's playlist, chips, search, favourites, adult folder, refresh and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Seven entries across the sections: four live groups including the adult one, one movie, one
     * series episode and one radio.
     */
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Outros Canais\",Canal Livre\nhttp://127.0.0.1:1/livre\n"
            + "#EXTINF:-1 group-title=\"Canais | Notícias\",Globo News\nhttp://127.0.0.1:1/globo\n"
            + "#EXTINF:-1 group-title=\"Pluto TV Internacional\",Pluto Cine\nhttp://127.0.0.1:1/pluto\n"
            + "#EXTINF:-1 group-title=\"Proibidão 18+\",Canal Adulto\nhttp://127.0.0.1:1/adulto\n"
            + "#EXTINF:-1 group-title=\"Filmes\",Filme A\nhttp://127.0.0.1:1/filme.mp4\n"
            + "#EXTINF:-1 group-title=\"Séries | Paixão\",Paixão S01E01\nhttp://127.0.0.1:1/p1.mp4\n"
            + "#EXTINF:-1 group-title=\"Rádios\",Rádio X\nhttp://127.0.0.1:1/radio\n";

    @Test public void playlistIsDownloadedCachedAndReadFromTheCache() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            MainActivity first = startMain(server, PLAYLIST);
            // Both counts are 7, but the list shows only three live rows because the adult group
            // stays locked.
            String counts = first.getString(R.string.status_counts, 7, 7);
            assertEquals(counts, text(first, R.id.status));
            assertEquals(3, names(first.findViewById(R.id.list)).size());

            // A body that is no playlist leaves the cache as it was.
            server.serve("/list.m3u", "<html>Manutenção</html>");
            MainActivity broken = startMain();
            waitFor(() -> names(broken.findViewById(R.id.list)).isEmpty());
            // With the file gone the download fails, so the screen falls back to the cache and
            // adds the cached mark to the status.
            server.remove("/list.m3u");
            MainActivity second = startMain();
            waitFor(() -> second.getString(R.string.update_failed_using_cache).equals(toast()));
            assertEquals(counts + "  •  " + second.getString(R.string.cached), text(second, R.id.status));
            assertEquals(3, names(second.findViewById(R.id.list)).size());

            // With auto update off the screen reads only the cache. The sleep and the unchanged
            // request count show that no download started.
            Prefs.setAutoUpdate(second, false);
            int asked = server.requestsTo("/list.m3u").size();
            MainActivity third = startMain();
            assertEquals(counts + "  •  " + third.getString(R.string.cached), text(third, R.id.status));
            Thread.sleep(200);
            assertEquals(asked, server.requestsTo("/list.m3u").size());
        }
    }

    @Test public void failedFirstLoadShowsTheError() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            TestSupport.activate();
            // A 404 on the first load, with nothing cached, puts the HTTP error in the empty view.
            Prefs.setPlaylistUrl(TestSupport.context(), server.url("/missing.m3u"));
            MainActivity main = startMain();
            assertEquals(main.getString(R.string.load_error, "HTTP 404 ao baixar a lista"), text(main, R.id.empty));
            assertEquals(main.getString(R.string.no_channels), text(main, R.id.status));
        }
    }

    @Test public void sectionsGenresAndSearch() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            MainActivity main = startMain(server, PLAYLIST);
            RecyclerView list = main.findViewById(R.id.list);
            LinearLayout sections = main.findViewById(R.id.sectionChips);
            LinearLayout chips = main.findViewById(R.id.chips);
            // Section chips list every kind with its count, even kinds with zero entries.
            assertEquals(Arrays.asList("🔴 TV ao vivo  (4)", "🎬 Filmes  (1)", "📺 Séries  (1)",
                    "🌸 Doramas  (0)", "⚡ Animes  (0)", "📻 Rádios  (1)"), texts(sections));
            assertEquals(Arrays.asList("Todos  (4)", "Canais | Notícias  (1)", "Pluto TV Internacional  (1)",
                    "Outros Canais  (1)", "🔒 Proibidão 18+  (1)"), texts(chips));
            // Rows follow the same group order, and the adult channel is absent.
            assertEquals(Arrays.asList("Globo News", "Pluto Cine", "Canal Livre"), names(list));

            // child picks the chip by part of its text. Clicking it filters the list to that group
            // and leaves the chip selected.
            child(chips, "Pluto").performClick();
            assertEquals(Arrays.asList("Pluto Cine"), names(list));
            assertTrue(child(chips, "Pluto").isSelected());

            child(chips, "Todos").performClick();
            ((EditText) main.findViewById(R.id.search)).setText("noticias");
            assertEquals(Arrays.asList("Globo News"), names(list));
            ((EditText) main.findViewById(R.id.search)).setText("zzz");
            assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
            // With no matches, the empty view shows the no-results text instead of a load error.
            assertEquals(main.getString(R.string.no_results), text(main, R.id.empty));
            ((EditText) main.findViewById(R.id.search)).setText("");

            child(sections, "🎬").performClick();
            assertEquals(Arrays.asList("Filme A"), names(list));
            // The series section opens its own list screen instead of filtering rows.
            child(sections, "📺").performClick();
            assertEquals(SeriesListActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void longPressTogglesAFavourite() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            MainActivity main = startMain(server, PLAYLIST);
            RecyclerView list = main.findViewById(R.id.list);
            // Long-pressing the second live row adds it to favourites, and only that row shows a
            // star.
            row(list, 1).performLongClick();
            assertEquals(main.getString(R.string.added_favorites), toast());
            assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.star).getVisibility());
            assertEquals(View.GONE, row(list, 0).findViewById(R.id.star).getVisibility());

            LinearLayout chips = main.findViewById(R.id.chips);
            // A favourites chip with its count appears once a favourite exists.
            child(chips, "★ Favoritos  (1)").performClick();
            assertEquals(Arrays.asList("Pluto Cine"), names(list));

            // Inside the favourites filter, row 0 is that same channel, so a second long press
            // removes it.
            row(list, 0).performLongClick();
            assertEquals(main.getString(R.string.removed_favorites), toast());
            assertTrue(Prefs.favorites(main).isEmpty());
        }
    }

    /** The folder stays open for the rest of the process; each test starts a new session. */
    @After public void closeAdultFolder() throws Exception {
        // Reflection resets the private static flag, since Parental has no method that closes the
        // folder.
        java.lang.reflect.Field open = Parental.class.getDeclaredField("pastaAberta");
        open.setAccessible(true);
        open.setBoolean(null, false);
    }

    @Test public void adultFolderOpensWithTheParentalPin() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // desbloquearPasta compares against this saved hash; parental control itself is never
            // switched on here.
            Prefs.setPinHash(TestSupport.context(), Parental.hash("4321"));
            MainActivity main = startMain(server, PLAYLIST);
            RecyclerView list = main.findViewById(R.id.list);
            LinearLayout chips = main.findViewById(R.id.chips);

            child(chips, "🔒").performClick();
            // A wrong PIN toasts the error and keeps the folder closed.
            TestSupport.answer(DialogInterface.BUTTON_POSITIVE, "1111");
            assertEquals("Senha incorreta!", toast());
            assertFalse(names(list).contains("Canal Adulto"));

            child(chips, "🔒").performClick();
            // The right PIN opens the folder for the session, filters the list to its channel and
            // removes the lock from every chip label.
            TestSupport.answer(DialogInterface.BUTTON_POSITIVE, "4321");
            assertEquals(Arrays.asList("Canal Adulto"), names(list));
            assertFalse(texts(chips).toString().contains("🔒"));
        }
    }

    @Test public void refreshReloadsAndBackAsksBeforeLeaving() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            MainActivity main = startMain(server, PLAYLIST);
            RecyclerView list = main.findViewById(R.id.list);
            // The new body adds a channel that only appears after the refresh button reloads the
            // list.
            server.serve("/list.m3u", PLAYLIST + "#EXTINF:-1 group-title=\"Outros Canais\",Canal Novo\nhttp://127.0.0.1:1/novo\n");
            main.findViewById(R.id.btnRefresh).performClick();
            waitFor(() -> names(list).contains("Canal Novo"));

            // Back asks before leaving: the negative button keeps the activity, and the positive
            // one finishes it.
            main.onBackPressed();
            assertEquals(main.getString(R.string.exit_confirm),
                    ((android.widget.TextView) TestSupport.dialog().findViewById(android.R.id.message)).getText().toString());
            TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(main.isFinishing());
            main.onBackPressed();
            TestSupport.press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(main.isFinishing());
        }
    }
}
