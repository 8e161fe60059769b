/*
 * Drives PlayerActivity under Robolectric against a local TestSupport.Server. It checks how a
 * tapped channel becomes the playing stream, how a failing stream is retried with different
 * declared types before the error box shows, how zapping, the channel panel and swipes move
 * through PlaybackQueue, how the SuperFlix lookup opens, fails or is ignored, and when cast and
 * picture-in-picture apply. PlaybackQueue is static shared state: each test fills it, directly or
 * by tapping a row, before building the activity, and later assertions read it back after clicks.
 * TestSupport.waitFor polls because stream loading and lookups complete asynchronously.
 */
package com.bribenex.magayvertv;

import static com.bribenex.magayvertv.TestSupport.row;
import static com.bribenex.magayvertv.TestSupport.startMain;
import static com.bribenex.magayvertv.TestSupport.text;
import static com.bribenex.magayvertv.TestSupport.toast;
import static com.bribenex.magayvertv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs 7 to 10: playing, zapping and the channel panel, the SuperFlix overlay, cast and PiP. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Builds a live-style channel whose URL is its name with spaces removed plus ".wav" on the
     * test server, so a name like "X Y" maps to "/XY.wav", the path the tests serve with
     * TestSupport.wav(). The trailing false, null, -1, -1 fill the slots that the episode helper
     * in RulesTest uses for title, season and episode, so this channel belongs to no series.
     */
    private static Channel channel(TestSupport.Server server, String name, int section) {
        return new Channel(name, server.url("/" + name.replace(" ", "") + ".wav"), null, "Grupo", null, null, null,
                section, false, null, -1, -1);
    }

    /**
     * The queue is set first because the activity is built here without an intent, so the queue is
     * all it has to decide what to play; setup() runs it through create, start and resume.
     */
    private static ActivityController<PlayerActivity> play(List<Channel> queue, int index) {
        PlaybackQueue.set(queue, index, "Grupo");
        return Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    /**
     * The player is read back through the PlayerView and is null when the activity created none,
     * which the SuperFlix and destroyed-screen checks rely on.
     */
    private static Player player(PlayerActivity p) {
        return ((PlayerView) p.findViewById(R.id.playerView)).getPlayer();
    }

    /** Without decoders under Robolectric, a prepared stream runs straight to its end. */
    private static void waitPlayed(PlayerActivity p) {
        // Player.STATE_READY is 3 and STATE_ENDED is 4, so the >= check also accepts a stream that
        // has already run to its end; a player error keeps the wait from passing.
        waitFor(() -> player(p) != null && player(p).getPlayerError() == null
                && player(p).getPlaybackState() >= Player.STATE_READY);
    }

    @Test public void tapPlaysThroughTheQueueAndFailingStreamsRetryThenShowTheError() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The first channel carries playlist option lines for user agent and referrer, and
            // neither URL has anything served, so every request to them fails with an HTTP error.
            MainActivity main = startMain(server, "#EXTM3U\n"
                    + "#EXTINF:-1 group-title=\"Canais | Abertos\",Canal Um\n"
                    + "#EXTVLCOPT:http-user-agent=TestAgent/2\n#EXTVLCOPT:http-referrer=http://ref.test/\n"
                    + server.url("/um") + "\n"
                    + "#EXTINF:-1 group-title=\"Canais | Abertos\",Canal Dois\n" + server.url("/dois") + "\n");
            // Tapping this row leaves the queue at index 1 of the group's two channels, labelled
            // with the TV section name, and starts PlayerActivity with an intent.
            row(main.findViewById(R.id.list), 1).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, PlaybackQueue.index());
            assertEquals(main.getString(R.string.section_tv), PlaybackQueue.label());
            assertEquals(2, PlaybackQueue.list().size());

            // Moves the queue back to the first channel so the activity plays the stream that
            // carries the custom headers.
            PlaybackQueue.setIndex(0);
            PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
            assertEquals("Canal Um", text(p, R.id.overlayTitle));
            assertEquals(p.getString(R.string.channels_of, p.getString(R.string.section_tv)),
                    text(p, R.id.overlayCategory));
            List<String> modes = new ArrayList<>();
            View errorBox = p.findViewById(R.id.errorBox);
            // Polls until the error box shows, logging each change in the current item's declared
            // MIME type along the way.
            waitFor(() -> {
                MediaItem item = player(p) == null ? null : player(p).getCurrentMediaItem();
                // A missing item maps to "-", but that value is never logged because the next line
                // needs a non-null item; a null MIME type becomes the string "null".
                String mode = String.valueOf(item == null ? "-" : item.localConfiguration.mimeType);
                // Appends only when the type differs from the last entry, so repeated polls of the
                // same attempt add nothing.
                if (item != null && (modes.isEmpty() || !modes.get(modes.size() - 1).equals(mode))) modes.add(mode);
                return errorBox.getVisibility() == View.VISIBLE;
            });
            // The stream is tried first with no declared type, then as HLS, then as MPEG-TS, and
            // the item is back to no declared type once the error shows.
            assertEquals(Arrays.asList("null", "application/x-mpegURL", "video/mp2t", "null"), modes);
            // The playlist's per-channel options reach the request headers.
            assertEquals("TestAgent/2", server.requestsTo("/um").get(0).userAgent);
            assertEquals("http://ref.test/", server.requestsTo("/um").get(0).referer);
            // A retry notice toast appears during the attempts, and the final message wraps the
            // HTTP error text.
            assertEquals(p.getString(R.string.retrying), toast());
            assertEquals(p.getString(R.string.play_error, p.getString(R.string.err_http)), text(p, R.id.overlayError));

            // Counts the requests so far, so the wait below proves that Retry really fetches
            // again.
            int asked = server.requestsTo("/um").size();
            // Retry hides the error box at once and restarts from the undeclared type.
            p.findViewById(R.id.btnRetry).performClick();
            assertEquals(View.GONE, errorBox.getVisibility());
            assertEquals(null, player(p).getCurrentMediaItem().localConfiguration.mimeType);
            waitFor(() -> server.requestsTo("/um").size() > asked);
        }
    }

    @Test public void unreachableStreamEndsInTheNetworkMessageAndAnEmptyQueueCloses() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Port 1 on the loopback address delivers no stream, so the failure is reported as a
            // network error rather than an HTTP one; this uses the seven-argument Channel
            // constructor.
            Channel dead = new Channel("Fora", "http://127.0.0.1:1/fora", null, "G", null, null, null);
            PlayerActivity p = play(Arrays.asList(dead), 0).get();
            waitFor(() -> p.findViewById(R.id.errorBox).getVisibility() == View.VISIBLE);
            assertEquals(p.getString(R.string.play_error, p.getString(R.string.err_network)), text(p, R.id.overlayError));

            // An empty queue makes the activity finish during setup.
            assertTrue(play(new ArrayList<>(), 0).get().isFinishing());
        }
    }

    @Test public void zapButtonsPanelAndSwipe() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            List<Channel> queue = new ArrayList<>();
            for (String n : new String[] {"A", "B", "C"}) {
                // Each channel gets a WAV body so that waitPlayed can reach READY or ENDED.
                server.serve("/" + n + ".wav", TestSupport.wav());
                queue.add(channel(server, n, Channel.SECTION_LIVE));
            }
            ActivityController<PlayerActivity> c = play(queue, 0);
            PlayerActivity p = c.get();
            waitPlayed(p);
            assertEquals(queue.get(0).url, player(p).getCurrentMediaItem().localConfiguration.uri.toString());
            // With no user agent on the channel, requests carry a default agent string.
            assertEquals("VLC/3.0.20 LibVLC/3.0.20", server.requestsTo("/A.wav").get(0).userAgent);
            // Previous at index 0 stays at 0, and three Next clicks from 0 stop at 2, so neither
            // end of the queue wraps.
            p.findViewById(R.id.btnPrev).performClick();
            assertEquals(0, PlaybackQueue.index());
            p.findViewById(R.id.btnNext).performClick();
            p.findViewById(R.id.btnNext).performClick();
            p.findViewById(R.id.btnNext).performClick();
            assertEquals(2, PlaybackQueue.index());
            // The title overlay updates at once, while playback of the new URL is awaited
            // separately.
            assertEquals("C", text(p, R.id.overlayTitle));
            waitPlayed(p);
            assertEquals(queue.get(2).url, player(p).getCurrentMediaItem().localConfiguration.uri.toString());

            View panel = p.findViewById(R.id.switcherPanel);
            RecyclerView rows = p.findViewById(R.id.switcherList);
            p.findViewById(R.id.btnSwitcher).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(3, rows.getAdapter().getItemCount());
            // The panel row for the current channel (index 2) shows the expected highlight colour
            // and other rows do not.
            assertEquals(0xFFF5B70A, ((TextView) row(rows, 2).findViewById(R.id.name)).getCurrentTextColor());
            assertNotEquals(0xFFF5B70A, ((TextView) row(rows, 0).findViewById(R.id.name)).getCurrentTextColor());

            // Long-pressing a panel row saves that channel as a favourite, keyed by its URL.
            row(rows, 1).performLongClick();
            assertTrue(Prefs.isFavorite(p, queue.get(1).url));
            // Tapping a row zaps to that channel, and the panel then hides as INVISIBLE, not GONE.
            row(rows, 0).performClick();
            assertEquals(0, PlaybackQueue.index());
            waitFor(() -> panel.getVisibility() == View.INVISIBLE);
            waitPlayed(p);
            assertEquals("A", text(p, R.id.overlayTitle));

            PlayerView view = p.findViewById(R.id.playerView);
            // Fakes a drag of one DOWN, three MOVE and one UP event, 10 ms apart, with x going 10,
            // 70, 130, 190, 250 at a fixed y of 100: a 240-pixel rightward swipe that opens the
            // panel.
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= 4; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 10 + i * 60, 100, 0));
            }
            waitFor(() -> panel.getVisibility() == View.VISIBLE);
            // The first Back closes the open panel without finishing; only a second Back finishes
            // the activity.
            p.onBackPressed();
            assertFalse(p.isFinishing());
            waitFor(() -> panel.getVisibility() == View.INVISIBLE);
            p.onBackPressed();
            assertTrue(p.isFinishing());
        }
    }

    @Test public void superFlixOverlayFailsThenOpensAndCloses() throws Exception {
        // The latch holds the lookup response until it is counted down, so the first screen can be
        // destroyed while its request is still in flight.
        CountDownLatch gate = new CountDownLatch(1);
        try (TestSupport.Server server = new TestSupport.Server().serve("/GloboNews.wav", TestSupport.wav())
                .hold("/superflixapi.fun/lista", gate)) {
            // A lookup that ends after the player screen is gone starts nothing.
            ActivityController<PlayerActivity> gone = play(Arrays.asList(channel(server, "Globo News", Channel.SECTION_LIVE)), 0);
            gone.get().findViewById(R.id.btnSF).performClick();
            // The first lookup request has reached the server and is now blocked.
            waitFor(() -> server.requestsTo("/superflixapi.fun").size() == 1);
            gone.pause().stop().destroy();
            gate.countDown();
            // The sleep lets the released response arrive, and idling the main looper runs any
            // callback it posted; the destroyed screen has no player afterwards, so the late
            // result started no playback.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(player(gone.get()));

            PlayerActivity p = play(Arrays.asList(channel(server, "Globo News", Channel.SECTION_LIVE)), 0).get();
            waitPlayed(p);
            View overlay = p.findViewById(R.id.sfOverlay);
            p.findViewById(R.id.btnSF).performClick();
            // With the hold released but nothing served for that path, the server answers 404,
            // which reaches the user as a toast; the overlay stays hidden and playback carries on.
            waitFor(() -> toast().startsWith("SuperFlix: "));
            assertEquals("SuperFlix: SuperFlix HTTP 404", toast());
            assertEquals(View.GONE, overlay.getVisibility());
            waitPlayed(p);

            // The lookup now returns a list, and the second entry, whose name normalises to the
            // channel's name, is the one chosen.
            server.serve("/superflixapi.fun/lista", "{\"data\":[{\"name\":\"Band\",\"embed_url\":\"http://embed.test/band\"},"
                    + "{\"name\":\"Globo News HD (720p)\",\"embed_url\":\"http://embed.test/globo?a=1&b=2\"}]}");
            p.findViewById(R.id.btnSF).performClick();
            waitFor(() -> overlay.getVisibility() == View.VISIBLE);
            // Request 2 is the third lookup, after the abandoned one and the 404; it asks for the
            // channels category as JSON.
            assertEquals("/superflixapi.fun/lista?category=canais&format=json",
                    server.requestsTo("/superflixapi.fun").get(2).uri);
            assertEquals("Globo News", text(p, R.id.sfTitle));
            // The embed URL is written into the loaded HTML with & escaped as &amp;.
            assertTrue(shadowOf((android.webkit.WebView) p.findViewById(R.id.sfWebView))
                    .getLastLoadDataWithBaseURL().data.contains("src=\"http://embed.test/globo?a=1&amp;b=2\""));
            // Playback pauses while the overlay shows and resumes when it is closed.
            assertFalse(player(p).getPlayWhenReady());

            p.findViewById(R.id.btnSfClose).performClick();
            assertEquals(View.GONE, overlay.getVisibility());
            assertTrue(player(p).getPlayWhenReady());

            // A channel whose own URL is on the lookup host opens the overlay directly and never
            // creates a player.
            Channel embed = new Channel("Filme", "https://superflixapi.fun/filme/1", null, "G", null, null, null);
            PlayerActivity direct = play(Arrays.asList(embed), 0).get();
            assertEquals(View.VISIBLE, direct.findViewById(R.id.sfOverlay).getVisibility());
            assertEquals(null, player(direct));

            // Zapping from a playing channel to an embed leaves no old channel to resume on close.
            PlayerActivity zap = play(Arrays.asList(channel(server, "Globo News", Channel.SECTION_LIVE), embed), 0).get();
            waitPlayed(zap);
            // Next moves onto the embed channel; closing its overlay then leaves the player absent
            // or idle.
            zap.findViewById(R.id.btnNext).performClick();
            assertEquals(View.VISIBLE, zap.findViewById(R.id.sfOverlay).getVisibility());
            zap.findViewById(R.id.btnSfClose).performClick();
            assertTrue(player(zap) == null || player(zap).getPlaybackState() == Player.STATE_IDLE);
        }
    }

    @Test public void castAndPictureInPictureExceptRadio() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            ActivityController<PlayerActivity> tv = play(Arrays.asList(channel(server, "TV", Channel.SECTION_LIVE)), 0);
            // Cast opens the system cast settings screen through its intent action.
            tv.get().findViewById(R.id.btnCast).performClick();
            assertEquals("android.settings.CAST_SETTINGS", shadowOf(tv.get()).getNextStartedActivity().getAction());
            // Leaving the screen puts a TV channel into picture-in-picture, while a channel in the
            // radio section stays out of it.
            tv.userLeaving();
            assertTrue(tv.get().isInPictureInPictureMode());

            ActivityController<PlayerActivity> radio = play(Arrays.asList(channel(server, "Radio", Channel.SECTION_RADIO)), 0);
            radio.userLeaving();
            assertFalse(radio.get().isInPictureInPictureMode());
        }
    }
}
