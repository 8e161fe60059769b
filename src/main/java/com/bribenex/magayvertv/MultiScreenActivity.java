/*
 * Plays two live channels side by side, each with its own ExoPlayer. A pick button opens a
 * category dialog and then a channel dialog, and the chosen channel starts on that side. Channels
 * come from the main screen's shared list, so nothing can be picked until that screen has loaded.
 * Picking again for a side builds a new player and releases the old one, and onDestroy releases
 * both.
 */
package com.bribenex.magayvertv;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

/** Duas telas lado a lado, cada uma com seu canal ao vivo. */
public class MultiScreenActivity extends AppCompatActivity {

    private PlayerView pvLeft, pvRight;
    /**
     * Players owned by this activity, replaced on each pick for their side; live is re-read from
     * the shared list on every pick.
     */
    private ExoPlayer left, right;
    private List<Channel> live;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_multiscreen);
        pvLeft = findViewById(R.id.playerLeft);
        pvRight = findViewById(R.id.playerRight);
        Button bl = findViewById(R.id.btnPickLeft);
        Button br = findViewById(R.id.btnPickRight);
        bl.setOnClickListener(x -> pickCategory(0));
        br.setOnClickListener(x -> pickCategory(1));
    }

    private List<Channel> liveList() {
        List<Channel> full = MainActivity.FULL_LIST;
        // Keeps only the live channels from the shared list; a null list gives an empty one.
        return full != null
                ? SeriesCatalog.bySection(full, Channel.SECTION_LIVE)
                : new ArrayList<>();
    }

    private void pickCategory(int side) {
        live = liveList();
        if (live.isEmpty()) {
            Toast.makeText(this, R.string.multi_need_main_list, Toast.LENGTH_LONG).show();
            return;
        }
        List<String> cats = SeriesCatalog.categories(live, Channel.SECTION_LIVE);
        // Index 0 of the dialog is the inserted all entry, so index 0 uses the whole live list and
        // any other index maps straight to its category name.
        cats.add(0, getString(R.string.all_channels));
        new AlertDialog.Builder(this)
                .setTitle(R.string.multi_pick_category)
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cats),
                        (d, which) -> {
                            List<Channel> sub = which == 0 ? live : new ArrayList<>();
                            if (which != 0) {
                                String sel = cats.get(which);
                                // The group match is exact and case-sensitive.
                                for (Channel c : live) if (sel.equals(c.group)) sub.add(c);
                            }
                            pickChannel(side, sub);
                        })
                .setNegativeButton(R.string.no, null).show();
    }

    private void pickChannel(int side, List<Channel> sub) {
        List<String> names = new ArrayList<>();
        // names lines up with sub by index, so the tapped position selects the channel directly.
        for (Channel c : sub) names.add(c.name);
        new AlertDialog.Builder(this)
                .setTitle(side == 0 ? R.string.multi_pick_left : R.string.multi_pick_right)
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names),
                        (d, w) -> playSide(side, sub.get(w)))
                .setNegativeButton(R.string.no, null).show();
    }

    private void playSide(int side, Channel ch) {
        // Uses the channel's own user agent when one is set and non-empty, otherwise a fixed
        // default; cross-protocol redirects are allowed, and connect and read time out after 15 s
        // and 25 s.
        DefaultHttpDataSource.Factory ds =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(ch.userAgent != null && !ch.userAgent.isEmpty()
                                ? ch.userAgent : "VLC/3.0.20 LibVLC/3.0.20")
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(15000).setReadTimeoutMs(25000);

        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);

        // Buffers at least 30 s and at most 120 s, starts after 2.5 s is buffered and resumes
        // after 5 s following a rebuffer; 60 s already played is kept, counted from a keyframe.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30000, 120000, 2500, 5000)
                .setBackBuffer(60000, true).build();

        ExoPlayer p = new ExoPlayer.Builder(this, rf)
                .setLoadControl(lc)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(ds)).build();
        p.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // Errors only show a toast; the player stays attached to its side.
                Toast.makeText(MultiScreenActivity.this, getString(R.string.play_error, ch.name),
                        Toast.LENGTH_SHORT).show();
            }
        });
        p.setMediaItem(MediaItem.fromUri(Uri.parse(ch.url)));
        // Neither side takes audio focus, so starting one side does not pause the other.
        p.setAudioAttributes(AudioAttributes.DEFAULT, false);
        // Keeps the CPU and Wi-Fi awake while streaming.
        p.setWakeMode(C.WAKE_MODE_NETWORK);
        p.prepare();
        p.play();
        // The new player is already started before the old one on that side is released.
        if (side == 0) {
            if (left != null) left.release();
            left = p; pvLeft.setPlayer(p);
        } else {
            if (right != null) right.release();
            right = p; pvRight.setPlayer(p);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Either side may never have been picked, so each release is guarded.
        if (left != null) left.release();
        if (right != null) right.release();
        if (pvLeft != null) pvLeft.setPlayer(null);
        if (pvRight != null) pvRight.setPlayer(null);
    }
}
