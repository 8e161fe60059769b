/*
 * Loads the channel playlist from a saved copy in the app's files directory and from the
 * configured URL, and reports results through Callback on the main thread. load and refresh queue
 * their work on one shared single-thread executor, so the requests run one at a time in the order
 * they were submitted. Downloaded bytes are parsed by M3UParser, and they are written back as the
 * cache only when they yield channels. epgUrls is replaced by whichever list was parsed last,
 * whether it came from the cache or a download.
 */
package com.bribenex.magayvertv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlaylistRepo {

    /**
     * Results always arrive on the main looper, and load can call onLoaded twice: first with the
     * cached list (fromCache true), then with the downloaded one. In load, hadCache means the
     * cache parsed to at least one channel, while in refresh it only means the cache file exists.
     */
    public interface Callback {
        void onLoaded(List<Channel> channels, boolean fromCache);
        void onError(Exception e, boolean hadCache);
    }

    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final Object LOCK = new Object();
    /**
     * A single worker thread runs the tasks one after another, so two loads never download or
     * write the cache at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted through this handler so they can update views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Últimas URLs EPG lidas da lista. */
    public static volatile List<String> epgUrls = new ArrayList<>();

    private PlaylistRepo() {}

    private static File cacheFile(Context c) {
        return new File(c.getFilesDir(), "playlist.m3u");
    }

    /**
     * Mostra o cache na hora (se houver) e, em segundo plano, atualiza
     * da internet — a não ser que o auto-update esteja desligado e já
     * exista cache.
     */
    public static void load(Context context, Callback cb) {
        // The background task keeps only the application context, not the caller's.
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            final File cache = cacheFile(app);
            boolean hadCache = false;

            if (cache.exists()) {
                try {
                    List<Channel> ch = readCache(cache);
                    // An unreadable or empty cache leaves hadCache false, so a download follows
                    // even when auto-update is off.
                    if (ch != null && !ch.isEmpty()) {
                        hadCache = true;
                        MAIN.post(() -> cb.onLoaded(ch, true));
                    }
                } catch (Exception ignored) {
                    // cache ilegível — segue para um novo download
                }
            }

            // The download is skipped only when both conditions hold; with auto-update off and no
            // usable cache, it still downloads.
            if (!Prefs.autoUpdate(app) && hadCache) {
                return;
            }

            try {
                byte[] data = download(Prefs.playlistUrl(app));
                List<Channel> channels;
                try (InputStream in = new ByteArrayInputStream(data)) {
                    M3UParser.Result res = M3UParser.parseEx(in);
                    epgUrls = res.epgUrls;
                    channels = res.channels;
                }
                // Only a body that parses to channels replaces the cache, so a broken one leaves
                // the previous list for the next start.
                if (!channels.isEmpty()) writeCache(cache, data);
                MAIN.post(() -> cb.onLoaded(channels, false));
            } catch (Exception e) {
                // The flag is copied into a final local so the posted lambda can capture it.
                final boolean hc = hadCache;
                MAIN.post(() -> cb.onError(e, hc));
            }
        });
    }

    /** Baixa agora, mesmo com o auto-update desligado. */
    public static void refresh(Context context, Callback cb) {
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                byte[] data = download(Prefs.playlistUrl(app));
                List<Channel> channels;
                try (InputStream in = new ByteArrayInputStream(data)) {
                    M3UParser.Result res = M3UParser.parseEx(in);
                    epgUrls = res.epgUrls;
                    channels = res.channels;
                }
                // As in load, an empty parse leaves the existing cache untouched.
                if (!channels.isEmpty()) writeCache(cacheFile(app), data);
                MAIN.post(() -> cb.onLoaded(channels, false));
            } catch (Exception e) {
                // This checks only whether the file is present, not whether it holds channels.
                final boolean hc = cacheFile(app).exists();
                MAIN.post(() -> cb.onError(e, hc));
            }
        });
    }

    /** Apaga o cache local. */
    public static void clearCache(Context context) {
        synchronized (LOCK) {
            File f = cacheFile(context);
            if (f.exists()) f.delete();
        }
    }

    /**
     * Reading the cache also replaces epgUrls with the cached list's EPG URLs.
     */
    private static List<Channel> readCache(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            M3UParser.Result res = M3UParser.parseEx(in);
            epgUrls = res.epgUrls;
            return res.channels;
        }
    }

    /** Grava em arquivo temporário e renomeia — evita cache pela metade. */
    private static void writeCache(File f, byte[] data) throws IOException {
        synchronized (LOCK) {
            // The data is written to a sibling temporary file first, so the real file is only
            // replaced by a complete copy.
            File tmp = new File(f.getAbsolutePath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            }
            // If the rename fails, the data is written straight over the cache file.
            if (!tmp.renameTo(f)) {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(data);
                }
            }
        }
    }

    /**
     * Returns the whole response body in memory; any status outside 200–299 throws an IOException
     * that carries the code, and the connection is closed in every case.
     */
    static byte[] download(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "BribenexTV/1.0 (Android)");
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " ao baixar a lista");
            }
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                return buf.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String utf8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
