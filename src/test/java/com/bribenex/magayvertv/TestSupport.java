package com.bribenex.magayvertv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/**
 * Test helpers: a local HTTP server that also answers the app's fixed https addresses, the
 * licence stored as LicenseManager.activate stores it, and a wait that runs the main looper.
 */
final class TestSupport {

    private TestSupport() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Behind the licence check, as the activation screen leaves a device after a valid key. */
    static void activate() {
        LicenseManager.activate(context(), 30);
    }

    /** Points the app at the server's /list.m3u serving PLAYLIST and starts it behind the licence. */
    static MainActivity startMain(Server server, String playlist) {
        server.serve("/list.m3u", playlist);
        activate();
        Prefs.setPlaylistUrl(context(), server.url("/list.m3u"));
        return startMain();
    }

    /** Starts MainActivity and waits for its first list (cached or downloaded) or its error. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progress = main.findViewById(R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return main;
    }

    static List<String> names(RecyclerView list) {
        ChannelAdapter adapter = (ChannelAdapter) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) out.add(adapter.get(i).name);
        return out;
    }

    /** The row's view once the list has laid it out. */
    static View row(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(((TextView) group.getChildAt(i)).getText().toString());
        return out;
    }

    /** The child of GROUP whose text starts with PREFIX. */
    static View child(ViewGroup group, String prefix) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i)).getText().toString().startsWith(prefix)) return group.getChildAt(i);
        }
        throw new AssertionError("no " + prefix + " in " + texts(group));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's fields, in order, and presses BUTTON. */
    static void answer(int button, String... fields) {
        List<EditText> edits = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), edits);
        for (int i = 0; i < fields.length; i++) edits.get(i).setText(fields[i]);
        press(button);
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps item POSITION of the latest dialog's list. */
    static void pick(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A minute of 8 kHz 8-bit mono PCM as a WAV file: a stream ExoPlayer prepares and plays. */
    static byte[] wav() {
        int n = 480_000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        return b.array();
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) { z.write(data); }
        return out.toByteArray();
    }

    /** One request as the server saw it. */
    static final class Request {
        final String uri, userAgent, referer;
        Request(String uri, String userAgent, String referer) {
            this.uri = uri; this.userAgent = userAgent; this.referer = referer;
        }
    }

    /**
     * Serves fixed bodies by path on 127.0.0.1; other paths answer 404. An https address the app
     * names (SuperFlix, the speed test) reaches this server as /HOST/PATH.
     */
    static final class Server implements AutoCloseable {
        private final HttpServer http;
        private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
        private final Set<String> gzipped = ConcurrentHashMap.newKeySet();
        final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

        Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                requests.add(new Request(ex.getRequestURI().toString(),
                        ex.getRequestHeaders().getFirst("User-Agent"),
                        ex.getRequestHeaders().getFirst("Referer")));
                String path = ex.getRequestURI().getPath();
                CountDownLatch hold = holds.get(path);
                if (hold != null) try { hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
                byte[] body = bodies.get(path);
                if (body != null && gzipped.contains(path)
                        && String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                    body = gzip(body);
                }
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
                ex.close();
            });
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            redirectHttps(http.getAddress().getPort());
        }

        Server serve(String path, byte[] body) { bodies.put(path, body); return this; }

        Server remove(String path) { bodies.remove(path); return this; }

        /** Requests to PATH wait until GATE opens. */
        Server hold(String path, CountDownLatch gate) { holds.put(path, gate); return this; }

        /** PATH is sent gzip-encoded to a client that accepts it. */
        Server gzipped(String path) { gzipped.add(path); return this; }

        Server serve(String path, String body) { return serve(path, body.getBytes(StandardCharsets.UTF_8)); }

        String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

        List<Request> requestsTo(String path) {
            List<Request> out = new ArrayList<>();
            synchronized (requests) {
                for (Request r : requests) if (r.uri.startsWith(path)) out.add(r);
            }
            return out;
        }

        @Override public void close() { http.stop(0); }

        private static synchronized void redirectHttps(int port) {
            // The factory can be set once a JVM; the port it reads is this server's.
            if (System.getProperty("test.https.port") == null) {
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                        : new URLStreamHandler() {
                            @Override protected URLConnection openConnection(URL u) throws IOException {
                                return new URL("http://127.0.0.1:" + System.getProperty("test.https.port")
                                        + "/" + u.getHost() + u.getFile()).openConnection();
                            }
                        });
            }
            System.setProperty("test.https.port", String.valueOf(port));
        }
    }
}
