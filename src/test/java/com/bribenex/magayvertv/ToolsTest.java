/*
 * Robolectric tests for the speed test screen, the two-screen player and the boot receiver. Each
 * test drives the real activities and checks what they show, play or start. TestSupport.Server
 * stands in for the network: it also answers the app's fixed https addresses as /HOST/PATH.
 * TestSupport.waitFor runs the main looper until the background work shows up on screen.
 */
package com.bribenex.magayvertv;

import static com.bribenex.magayvertv.TestSupport.pick;
import static com.bribenex.magayvertv.TestSupport.startMain;
import static com.bribenex.magayvertv.TestSupport.text;
import static com.bribenex.magayvertv.TestSupport.toast;
import static com.bribenex.magayvertv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 16 to 18: the speed test, the two screens and the start with the TV. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * With nothing served, the first click gets a 404 and must end in a "Falha: " toast. After
     * 3,000,000 bytes are served, the second click's request is the server's second one (index 1).
     * The test waits for the button to be enabled again as the sign that measuring has finished.
     */
    @Test public void speedTestFailsThenMeasures() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            SpeedTestActivity s = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
            s.findViewById(R.id.btnSpeed).performClick();
            waitFor(() -> toast() != null);
            assertTrue(toast(), toast().startsWith("Falha: "));

            server.serve("/speed.cloudflare.com/__down", new byte[3_000_000]);
            s.findViewById(R.id.btnSpeed).performClick();
            waitFor(() -> s.findViewById(R.id.btnSpeed).isEnabled());
            // The app asks for 25000000 bytes but receives only the 3,000,000 served, so the
            // measurement must cope with a short body.
            assertEquals("/speed.cloudflare.com/__down?bytes=25000000", server.requests.get(1).uri);
            assertTrue(Arrays.asList(s.getString(R.string.speed_quality_4k), s.getString(R.string.speed_quality_hd),
                    s.getString(R.string.speed_quality_sd), s.getString(R.string.speed_quality_weak))
                    .contains(text(s, R.id.speedInfo)));
            // Swapping a decimal comma for a point lets a value such as "12,5" parse. If the field
            // holds anything other than a number, the test fails with NumberFormatException.
            Double.parseDouble(text(s, R.id.speedValue).replace(',', '.'));
        }
    }

    /**
     * The player that the PlayerView with this id currently holds; it changes when a side gets a
     * new channel.
     */
    private static Player side(MultiScreenActivity m, int id) {
        return ((PlayerView) m.findViewById(id)).getPlayer();
    }

    @Test public void twoScreensPickACategoryThenAChannelPerSide() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // An empty main list makes picking a side end in the multi_need_main_list toast
            // instead of a dialog.
            MainActivity.FULL_LIST = new ArrayList<>();
            MultiScreenActivity m = Robolectric.buildActivity(MultiScreenActivity.class).setup().get();
            m.findViewById(R.id.btnPickLeft).performClick();
            assertEquals(m.getString(R.string.multi_need_main_list), toast());

            // Each channel serves the minute-long WAV so that both players can reach READY.
            for (String n : new String[] {"a1", "a2", "b1"}) server.serve("/" + n, TestSupport.wav());
            startMain(server, "#EXTM3U\n"
                    + "#EXTINF:-1 group-title=\"Canais | B\",B1\n" + server.url("/b1") + "\n"
                    + "#EXTINF:-1 group-title=\"Canais | A\",A1\n" + server.url("/a1") + "\n"
                    + "#EXTINF:-1 group-title=\"Canais | A\",A2\n" + server.url("/a2") + "\n");
            // Each side takes two picks, a category and then a channel. The assertions fix the
            // result: 1 then 0 gives a1 on the left, and 2 then 0 gives b1 on the right.
            m.findViewById(R.id.btnPickLeft).performClick();
            pick(1);
            pick(0);
            AudioManager audio = (AudioManager) m.getSystemService(android.content.Context.AUDIO_SERVICE);
            // The left side's focus request is captured before the right side asks, so the two
            // requests can be told apart.
            ShadowAudioManager.AudioFocusRequest leftFocus = shadowOf(audio).getLastAudioFocusRequest();
            m.findViewById(R.id.btnPickRight).performClick();
            pick(2);
            pick(0);
            // The system takes audio focus from the left player once the right one asks for it.
            if (leftFocus != null && shadowOf(audio).getLastAudioFocusRequest() != leftFocus) {
                // The loss is delivered by hand and the looper is run, so the check that the left
                // player still wants to play happens after the loss.
                leftFocus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Player left = side(m, R.id.playerLeft);
            assertTrue(left.getPlayWhenReady());
            assertEquals(server.url("/a1"), left.getCurrentMediaItem().localConfiguration.uri.toString());
            assertEquals(server.url("/b1"), side(m, R.id.playerRight).getCurrentMediaItem().localConfiguration.uri.toString());
            // STATE_READY is 3 and STATE_ENDED is 4, so ">=" also accepts a stream that has
            // already ended.
            waitFor(() -> left.getPlaybackState() >= Player.STATE_READY
                    && side(m, R.id.playerRight).getPlaybackState() >= Player.STATE_READY);

            m.findViewById(R.id.btnPickLeft).performClick();
            pick(0);
            pick(2);
            // A new pick replaces the left player object rather than reusing it; 0 then 2 gives
            // a2.
            assertNotSame(left, side(m, R.id.playerLeft));
            assertEquals(server.url("/a2"), side(m, R.id.playerLeft).getCurrentMediaItem().localConfiguration.uri.toString());
            waitFor(() -> server.requestsTo("/a2").size() == 1);
        }
    }

    @Test public void bootOpensTheAppOnlyWhenTheSettingIsOn() {
        android.app.Application app = (android.app.Application) TestSupport.context();
        Prefs.setBootStart(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so the looper must run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Prefs.setBootStart(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes what it returns, so null here means that no start
        // happened with the setting off.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
