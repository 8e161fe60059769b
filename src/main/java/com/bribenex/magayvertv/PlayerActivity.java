/*
 * Plays the channel at the current position of the shared PlaybackQueue, either in a native
 * ExoPlayer or, for web embed links, in a WebView overlay that wraps the link in an iframe. The
 * side panel, the previous/next buttons and the swipe gesture all move the queue's index and then
 * call playCurrent, which reads PlaybackQueue.current() fresh each time and picks the native or
 * web path. Native playback errors step attemptMode through forced MIME types, with autoRetries as
 * the counter, and both are reset to auto and zero before every user-started channel change. The
 * player field is owned here, so releasePlayer must run before a new player is built and on
 * destroy.
 */
package com.bribenex.magayvertv;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Rational;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.Collections;

/**
 * Player da fila da categoria.
 *
 *  • Fonte única: PlaybackQueue (lista da categoria).
 *  • Em erro, tenta de novo alternando os formatos (HLS → TS → auto).
 *  • Parental respeitado ao trocar de canal pelo painel.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Null whenever no native playback exists: before the first playCurrent, after releasePlayer,
     * and while a web channel is shown.
     */
    private ExoPlayer player;
    private SwipePlayerView playerView;
    private TextView overlayTitle;
    private TextView overlayError;
    private TextView overlayCategory;
    private View errorBox;
    private View panel;
    private TextView panelCategory;
    private RecyclerView panelList;
    private ChannelAdapter panelAdapter;

    /**
     * Base URL the generated iframe page is loaded under, which gives that page this origin.
     */
    private static final String SF_SITE_BASE = "https://sf-base.example/";
    private WebView sfWebView;
    /**
     * Latest popup WebView made by onCreateWindow, kept only so it can be destroyed when replaced
     * or on destroy.
     */
    private WebView sfPopup;
    private View sfOverlay;
    private TextView sfTitle;

    /**
     * One of MODE_AUTO, MODE_HLS or MODE_TS, choosing which MIME type mediaItemFor forces;
     * advanced modulo MODE_COUNT on each retry.
     */
    private int attemptMode = 0;
    /**
     * Retries spent on the current channel; once it reaches MODE_COUNT, the next error shows the
     * error box instead of retrying.
     */
    private int autoRetries = 0;
    private static final int MODE_AUTO = 0;
    private static final int MODE_HLS = 1;
    private static final int MODE_TS = 2;
    /**
     * Used both as the modulo for attemptMode and as the retry cap, so one error cycle tries each
     * mode once: starting from auto, the retries go HLS, TS, then auto again.
     */
    private static final int MODE_COUNT = 3;
    /**
     * Default user agent, used only when the channel has no non-empty user agent of its own.
     */
    private static final String USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        playerView = findViewById(R.id.playerView);
        overlayTitle = findViewById(R.id.overlayTitle);
        overlayError = findViewById(R.id.overlayError);
        overlayCategory = findViewById(R.id.overlayCategory);
        errorBox = findViewById(R.id.errorBox);

        // Sem fila → nada a reproduzir.
        if (PlaybackQueue.current() == null) {
            finish();
            return;
        }

        overlayCategory.setText(getString(R.string.channels_of, PlaybackQueue.label()));
        overlayCategory.setVisibility(View.VISIBLE);

        // ===== Painel lateral — fonte: a fila da categoria =====
        panel = findViewById(R.id.switcherPanel);
        panelCategory = findViewById(R.id.panelCategory);
        panelList = findViewById(R.id.switcherList);
        panelList.setLayoutManager(new LinearLayoutManager(this));
        // Panel taps: a locked channel is handed to Parental.gate with the queue list supplier,
        // the position and the label, and nothing is played here; otherwise the queue index moves,
        // retry state resets and playback restarts.
        panelAdapter = new ChannelAdapter(new ChannelAdapter.Listener() {
            @Override public void onChannelClick(Channel c, int position) {
                if (Parental.locked(PlayerActivity.this, c)) {
                    Parental.gate(PlayerActivity.this, c,
                            PlaybackQueue::list, position, PlaybackQueue.label());
                    return;
                }
                PlaybackQueue.setIndex(position);
                closePanel();
                autoRetries = 0;
                attemptMode = MODE_AUTO;
                playCurrent();
            }
            @Override public void onChannelLongClick(Channel c, int position) {
                // Long press toggles the favorite keyed by the channel URL, and the whole adapter
                // is redrawn so the mark updates.
                boolean fav = Prefs.toggleFavorite(PlayerActivity.this, c.url);
                Toast.makeText(PlayerActivity.this,
                        fav ? R.string.added_favorites : R.string.removed_favorites,
                        Toast.LENGTH_SHORT).show();
                panelAdapter.notifyDataSetChanged();
            }
        });
        panelList.setAdapter(panelAdapter);
        panelCategory.setText(getString(R.string.channels_of, PlaybackQueue.label()));

        // Prev and next step through the queue by one; see switchChannel for what happens at a
        // boundary.
        findViewById(R.id.btnPrev).setOnClickListener(v -> switchChannel(-1));
        findViewById(R.id.btnNext).setOnClickListener(v -> switchChannel(+1));
        findViewById(R.id.btnSwitcher).setOnClickListener(v -> togglePanel());
        findViewById(R.id.btnSF).setOnClickListener(v -> openSuperFlix());
        findViewById(R.id.btnCast).setOnClickListener(v -> castScreen());

        sfOverlay = findViewById(R.id.sfOverlay);
        sfTitle = findViewById(R.id.sfTitle);
        sfWebView = findViewById(R.id.sfWebView);
        // The embedded player needs JavaScript and DOM storage, and media may start without a tap.
        WebSettings wss = sfWebView.getSettings();
        wss.setJavaScriptEnabled(true);
        wss.setDomStorageEnabled(true);
        wss.setMediaPlaybackRequiresUserGesture(false);
        wss.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        sfWebView.setWebViewClient(new WebViewClient() {
            // Every navigation is cancelled by returning true and reloaded by hand only when it is
            // http or https, so other schemes go nowhere. Both overloads are kept because older
            // WebView versions call only the String one.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                if (isWebUrl(target)) view.loadUrl(target);
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isWebUrl(url)) view.loadUrl(url);
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Lower-cased so all the substring checks below ignore letter case.
                String reqUrl = request.getUrl().toString().toLowerCase();
                if (reqUrl.matches(".*\\bads\\b.*") || reqUrl.contains("banner") || reqUrl.contains("popunder") || 
                    reqUrl.contains("tracker") || reqUrl.contains("analytics") || reqUrl.contains("exoclick") || 
                    reqUrl.contains("adsterra") || reqUrl.contains("monetag")) {
                    // Any request URL containing "ads" as a word, or one of the other substrings,
                    // gets an empty local response and never reaches the network.
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, request);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Injected at page start: adds a style tag hiding elements whose class, id or
                // iframe source contains the given substring, plus a few fixed class names.
                String css = "div[class*=\"ad\"], div[id*=\"ad\"], .adsbygoogle, iframe[src*=\"ad\"], " +
                             ".countdown-timer, .skip-ad-container { " +
                             "display: none !important; opacity: 0 !important; pointer-events: none !important; }";
                view.loadUrl("javascript:(function() {" +
                             "  var style = document.createElement('style');" +
                             "  style.innerHTML = '" + css + "';" +
                             "  document.head.appendChild(style);" +
                             "})();");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After load, a 200 ms timer runs for the life of the page: it clicks any button,
                // div, span or link whose text contains one of four words, and moves any video
                // with a known duration under 25 seconds to its end.
                String js = "(function() {" +
                            "  setInterval(function() {" +
                            "    var btns = document.querySelectorAll('button, div, span, a');" +
                            "    for (var i = 0; i < btns.length; i++) {" +
                            "      var t = (btns[i].innerText || '').toLowerCase();" +
                            "      if (t.includes('pular') || t.includes('skip') || t.includes('fechar') || t.includes('continuar')) {" +
                            "        btns[i].click();" +
                            "      }" +
                            "    }" +
                            "    var videos = document.querySelectorAll('video');" +
                            "    for (var v = 0; v < videos.length; v++) {" +
                            "      if (videos[v].duration && !isNaN(videos[v].duration) && videos[v].currentTime < videos[v].duration) {" +
                            "        if (videos[v].duration < 25) {" +
                            "          videos[v].currentTime = videos[v].duration;" +
                            "        }" +
                            "      }" +
                            "    }" +
                            "  }, 200);" +
                            "})();";
                view.evaluateJavascript(js, null);
            }
        });
        sfWebView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
                // Popup windows get a throwaway WebView. Its navigations load into the original
                // view, so nothing ever shows in the popup itself. The previous one is destroyed.
                WebView newWebView = new WebView(view.getContext());
                if (sfPopup != null) sfPopup.destroy();
                sfPopup = newWebView;
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        String target = r.getUrl().toString();
                        if (isWebUrl(target)) view.loadUrl(target);
                        return true;
                    }
                    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        if (isWebUrl(url)) view.loadUrl(url);
                        return true;
                    }
                });
                // Handing the new view back through the message's transport is what completes the
                // page's window.open; the message must be sent before returning true.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
                transport.setWebView(newWebView);
                msg.sendToTarget();
                return true;
            }
        });
        findViewById(R.id.btnSfClose).setOnClickListener(v -> closeSuperFlix());
        // Manual retry restarts the mode cycle from auto with a full retry budget.
        findViewById(R.id.btnRetry).setOnClickListener(v -> {
            errorBox.setVisibility(View.GONE);
            autoRetries = 0;
            attemptMode = MODE_AUTO;
            playCurrent();
        });

        // A swipe on the video opens the channel panel.
        playerView.setSwipeListener(this::openPanel);
        playerView.setControllerShowTimeoutMs(4000); // esconde os controles ao assistir

        playCurrent();
    }

    // ---------------- Painel ----------------

    private void openPanel() {
        // Reloads the list from the queue on every open, so queue changes since the last open show
        // up, then slides the panel in to translation zero.
        panelAdapter.submit(PlaybackQueue.list());
        panelAdapter.setHighlightPosition(PlaybackQueue.index());
        panel.setVisibility(View.VISIBLE);
        panel.animate().translationX(0f).setDuration(220)
                .withStartAction(() -> panel.setAlpha(1f)).start();
    }

    private void closePanel() {
        // Slides left by the panel's own width and hides it only when the animation ends, so
        // openPanel can reverse it by animating back to zero.
        panel.animate().translationX(-panel.getWidth()).setDuration(200)
                .withEndAction(() -> panel.setVisibility(View.INVISIBLE)).start();
    }

    private void togglePanel() {
        // Counts the panel as open only when visible and more than half on screen; e.g. with width
        // 300, translationX -100 closes it, while -200 (mid-slide out) reopens it.
        if (panel.getVisibility() == View.VISIBLE && panel.getTranslationX() > -panel.getWidth() / 2f) closePanel();
        else openPanel();
    }

    private void refreshPanelHighlight() {
        panelAdapter.setHighlightPosition(PlaybackQueue.index());
        panelAdapter.notifyDataSetChanged();
    }

    // delta: +1 = próximo, -1 = anterior (na fila da categoria)
    private void switchChannel(int delta) {
        // When advance returns null, nothing is reset or replayed and the current channel keeps
        // playing.
        if (PlaybackQueue.advance(delta) == null) return;
        errorBox.setVisibility(View.GONE);
        autoRetries = 0;
        attemptMode = MODE_AUTO;
        refreshPanelHighlight();
        playCurrent();
    }

    // ---------------- Player ----------------

    private DataSource.Factory httpFactory(Channel ch) {
        // A new factory per player, carrying the channel's own user agent and Referer when set,
        // redirects allowed between http and https, and 15 s connect and 25 s read timeouts.
        DefaultHttpDataSource.Factory f = new DefaultHttpDataSource.Factory()
                .setUserAgent((ch.userAgent != null && !ch.userAgent.isEmpty()) ? ch.userAgent : USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000);
        if (ch.referrer != null && !ch.referrer.isEmpty()) {
            f.setDefaultRequestProperties(Collections.singletonMap("Referer", ch.referrer));
        }
        return f;
    }

    private MediaItem mediaItemFor(Channel ch, int mode) {
        // In auto mode no MIME type is set, so the media source factory infers the format from the
        // URI; HLS and TS modes force the type for links whose extension does not reveal it.
        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(ch.url));
        if (mode == MODE_HLS) b.setMimeType("application/x-mpegURL");
        else if (mode == MODE_TS) b.setMimeType("video/mp2t");
        return b.build();
    }

    private void playCurrent() {
        Channel ch = PlaybackQueue.current();
        // A queue with no current channel ends the screen.
        if (ch == null) { finish(); return; }
        overlayTitle.setText(ch.name);
        // Adult channels get a lock prefix, replacing the plain title set just above.
        if (ch.adult) overlayTitle.setText("🔒 " + ch.name);
        String catLabel = getString(R.string.channels_of, PlaybackQueue.label());
        // Now/next text is appended only for live channels when EPG data is loaded and the
        // lookup returns non-null.
        if (ch.section == Channel.SECTION_LIVE && EpgManager.hasData()) {
            String nn = EpgManager.nowNextText(ch);
            if (nn != null) catLabel += "  •  " + nn;
        }
        overlayCategory.setText(catLabel);
        overlayCategory.setVisibility(View.VISIBLE);

        // Channels whose URL points at that embed host open in the web overlay, and the previous
        // channel's player is released so closing the overlay cannot resume it; everything else
        // goes to the native player.
        if (isWebUrl(ch.url) && ch.url.contains("superflixapi.fun")) {
            releasePlayer();
            showSf(ch.url, ch.name);
        } else {
            playNativeCurrent(ch);
        }
    }

    private void playNativeCurrent(Channel ch) {
        // Each attempt builds a fresh player because the headers, timeouts and extractors are
        // fixed at build time; the old one is released first so two never play at once.
        releasePlayer();
        // Decoder fallback lets a failing decoder be swapped for another; extension renderers are
        // off, so only platform decoders are used.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        // Buffers at least 30 s and at most 120 s, starts once 2.5 s is buffered and resumes after
        // a stall at 5 s; 60 s already played is kept for seeking back, cut at a keyframe.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30000, 120000, 2500, 5000)
                .setBackBuffer(60000, true)
                .build();
        // Constant bitrate seeking allows seeking in streams without an index, and the larger byte
        // window widens the TS timestamp search used for duration.
        DefaultExtractorsFactory ef = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorTimestampSearchBytes(
                        1500000);
        player = new ExoPlayer.Builder(this, rf)
                .setLoadControl(lc)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory(ch), ef))
                .build();
        player.addListener(listener);
        playerView.setPlayer(player);
        // Keeps the last frame on screen while the player is swapped during a retry.
        playerView.setKeepContentOnPlayerReset(true);
        player.setMediaItem(mediaItemFor(ch, attemptMode));
        // Passing true makes the player take audio focus and react when another app claims it.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        // Holds wake and Wi-Fi locks while streaming over the network.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    // ---------------- SuperFlix ----------------

    private void openSuperFlix() {
        // Looks up the current channel's name in the embed catalogue off the UI thread and handles
        // the result back on it; any exception becomes a toast.
        Channel ch = PlaybackQueue.current();
        if (ch == null) return;
        Toast.makeText(this, "Buscando no SuperFlix…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String url = null; Exception err = null;
            try { url = SuperFlix.match(SuperFlix.canais(), ch.name); }
            catch (Exception e) { err = e; }
            final String finalUrl = url; final Exception finalErr = err;
            runOnUiThread(() -> {
                // A screen already destroyed has no overlay and must not build a new player.
                if (isDestroyed()) return;
                if (isWebUrl(finalUrl)) showSf(finalUrl, ch.name);
                else {
                    if (finalErr != null)
                        Toast.makeText(this, "SuperFlix: " + finalErr.getMessage(), Toast.LENGTH_LONG).show();
                    // With no usable URL, the current channel is rebuilt from scratch through
                    // playCurrent.
                    playCurrent();
                }
            });
        }).start();
    }

    private static boolean isWebUrl(String url) {
        // True only for http or https in any letter case; null, relative strings and schemes such
        // as about: give false.
        if (url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void showSf(String embedUrl, String title) {
        if (!isWebUrl(embedUrl)) return;
        // Pauses rather than releases the native player, so closeSuperFlix can resume it.
        if (player != null) player.pause();
        errorBox.setVisibility(View.GONE);
        sfTitle.setText(title);
        // The URL is spliced into a double-quoted src attribute, so characters that could end the
        // attribute or open a tag are escaped; e.g. a&b becomes a&amp;b, which the HTML parser
        // reads back as a&b.
        String safe = embedUrl.replace("&", "&amp;").replace("'", "%27").replace("\"", "%22")
                .replace("<", "%3C").replace(">", "%3E");
        String html = "<!doctype html><html lang='pt-br'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>html,body{margin:0;padding:0;height:100%;width:100%;background:#000;overflow:hidden}"
                + "iframe{position:fixed;inset:0;width:100%;height:100%;border:0;display:block}</style>"
                + "</head><body>"
                + "<iframe src=\"" + safe + "\""
                + " allow='autoplay *; encrypted-media *; picture-in-picture *; fullscreen *; clipboard-write *; accelerometer *; gyroscope *'"
                + " allowfullscreen webkitallowfullscreen mozallowfullscreen></iframe>"
                + "</body></html>";
        // Blanking first stops the previous embed before the new page loads.
        sfWebView.loadUrl("about:blank");
        sfWebView.loadDataWithBaseURL(SF_SITE_BASE, html, "text/html", "utf-8", null);
        sfOverlay.setVisibility(View.VISIBLE);
    }

    private void closeSuperFlix() {
        // Resumes a paused native player; if there is none, playCurrent chooses again from the
        // current channel.
        sfOverlay.setVisibility(View.GONE);
        sfWebView.loadUrl("about:blank");
        if (player != null) player.setPlayWhenReady(true); else playCurrent();
    }

    private void castScreen() {
        // Opens the system cast settings, falls back to wireless display settings, and shows a
        // toast when neither can be started.
        try { startActivity(new Intent("android.settings.CAST_SETTINGS")); }
        catch (Exception e) {
            try { startActivity(new Intent("android.settings.WIRELESS_DISPLAY_SETTINGS")); }
            catch (Exception e2) {
                Toast.makeText(this,
                        "Espelhamento não suportado neste dispositivo", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlayerError(PlaybackException error) {
            // Falling behind the live window is not a format problem, so it jumps back to the live
            // edge and re-prepares the same player without using a retry.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                    && player != null) {
                player.seekToDefaultPosition();
                player.prepare();
                player.setPlayWhenReady(true);
                return;
            }
            // Each retry moves to the next mode and rebuilds after 1.2 s; the null check skips the
            // rebuild if the player was released in the meantime.
            if (autoRetries < MODE_COUNT) {
                autoRetries++;
                attemptMode = (attemptMode + 1) % MODE_COUNT;
                Toast.makeText(PlayerActivity.this, R.string.retrying,
                        Toast.LENGTH_SHORT).show();
                playerView.postDelayed(() -> { if (player != null) playCurrent(); }, 1200);
                return;
            }
            // After MODE_COUNT retries the error box stays up until Retry or a channel change.
            overlayError.setText(getString(R.string.play_error, friendlyError(error)));
            errorBox.setVisibility(View.VISIBLE);
        }
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Keeps the screen on only while video is actually playing.
            playerView.setKeepScreenOn(isPlaying);
        }
    };

    private String friendlyError(PlaybackException e) {
        // Maps codes by group: network, HTTP status, unusable link, format, decoder, timeout;
        // every other code gets the generic text.
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return getString(R.string.err_network);
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                return getString(R.string.err_http);
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return getString(R.string.err_link_invalid);
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                return getString(R.string.err_format);
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                return getString(R.string.err_decoder);
            case PlaybackException.ERROR_CODE_TIMEOUT:
                return getString(R.string.err_timeout);
            default: return getString(R.string.err_generic);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The listener is removed before release so errors from the released player cannot
            // start a retry; the view is detached even when there was no player.
            player.removeListener(listener);
            player.release();
            player = null;
        }
        playerView.setPlayer(null);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first; only a press with the panel hidden leaves the screen.
        if (panel.getVisibility() == View.VISIBLE) {
            closePanel();
            return;
        }
        super.onBackPressed();
    }

    // Entra em PiP ao sair pelo botão casa.
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // PiP needs API 26. It is skipped while finishing and for radio channels, and a
        // refusal from the system is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isFinishing()) {
            Channel ch = PlaybackQueue.current();
            if (ch != null && ch.section != Channel.SECTION_RADIO) {
                try {
                    enterPictureInPictureMode(new PictureInPictureParams.Builder()
                            .setAspectRatio(new Rational(16, 9))
                            .build());
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Pauses but keeps the player when the screen stops being visible; nothing here resumes it
     * automatically.
     */
    @Override protected void onStop() { super.onStop(); if (player != null) player.pause(); }
    /**
     * Releases the player and both WebViews, blanking the overlay view first so its page stops
     * before the view is destroyed.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        if (sfWebView != null) { sfWebView.loadUrl("about:blank"); sfWebView.destroy(); sfWebView = null; }
        if (sfPopup != null) { sfPopup.destroy(); sfPopup = null; }
    }
}
