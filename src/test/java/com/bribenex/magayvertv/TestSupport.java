package com.bribenex.magayvertv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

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

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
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
        final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

        Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                requests.add(new Request(ex.getRequestURI().toString(),
                        ex.getRequestHeaders().getFirst("User-Agent"),
                        ex.getRequestHeaders().getFirst("Referer")));
                byte[] body = bodies.get(ex.getRequestURI().getPath());
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
                ex.close();
            });
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            redirectHttps(http.getAddress().getPort());
        }

        Server serve(String path, byte[] body) { bodies.put(path, body); return this; }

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
