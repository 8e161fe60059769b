/*
 * Checks what a start from the launcher does: a fresh install hands over to ActivationActivity and
 * finishes, and an activated install downloads the playlist from the test server (or from a URL
 * given as a system property) and lists it. A last test checks that every layout resource
 * inflates. launch() resolves the package's launcher intent first, so a missing launcher entry
 * fails before any activity is built.
 */
package com.bribenex.magayvertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Two channels in different groups; the status check below expects 2 for both of its counts.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Canais | Notícias\",Globo News\nhttp://127.0.0.1:1/globo.m3u8\n"
            + "#EXTINF:-1 group-title=\"Canais | Esportes\",SporTV\nhttp://127.0.0.1:1/sportv.m3u8\n";

    private static Activity launch() {
        Intent launcher = TestSupport.context().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.context().getPackageName());
        assertNotNull(launcher);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test public void freshInstallOpensActivation() {
        Activity main = launch();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** With -Dplaylist=URL (README) the start lists that playlist instead of the test's own. */
    @Test public void activatedStartShowsServedPlaylist() throws Exception {
        // When the property is set, it replaces the test's own playlist and the count checks are
        // skipped because the listed channels are unknown; the status and channels are printed
        // either way.
        String given = System.getProperty("playlist");
        try (TestSupport.Server server = new TestSupport.Server().serve("/list.m3u", PLAYLIST)) {
            TestSupport.activate();
            Prefs.setPlaylistUrl(TestSupport.context(), given != null ? given : server.url("/list.m3u"));
            Activity main = launch();
            RecyclerView list = main.findViewById(R.id.list);
            View progress = main.findViewById(R.id.progress);
            // The progress view going GONE marks the end of loading.
            TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
            String status = ((TextView) main.findViewById(R.id.status)).getText().toString();
            System.out.println(status);
            for (Channel c : MainActivity.FULL_LIST) System.out.println(c.group + " | " + c.name);
            if (given == null) {
                assertEquals(2, list.getAdapter().getItemCount());
                assertEquals(TestSupport.context().getString(R.string.status_counts, 2, 2), status);
            }
        }
    }

    @Test public void everyLayoutInflates() throws Exception {
        Activity host = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        // Reads every R.layout field by reflection and inflates each layout with the activation
        // screen as context, so a broken layout fails under its field name.
        for (Field f : R.layout.class.getFields()) {
            assertNotNull(f.getName(), LayoutInflater.from(host).inflate(f.getInt(null), null));
        }
    }
}
