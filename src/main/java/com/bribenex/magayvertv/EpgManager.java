/*
 * Downloads XMLTV program guides from the playlist's EPG URLs on a worker thread and answers what
 * a channel is showing now and next. downloadAsync gathers the wanted tvg-ids and normalized names
 * from the channel list, then reads up to four sources in order. Each source goes through open,
 * plus a GZIPInputStream for .gz names, and then into parseXmltv, which fills one pair of fresh
 * maps. Once the loop ends, that pair is published into the volatile BY_ID/BY_NAME fields, which
 * the query methods only read. Progress and the final result reach the Status callback through the
 * main-thread Handler.
 */
package com.bribenex.magayvertv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Guia de programação (EPG) no formato XMLTV (.xml), baixado das URLs de EPG da playlist.
 * Aceita também arquivo .gz. Casa canais pelo tvg-id e, em segunda instância, pelo nome.
 */
public final class EpgManager {

    /**
     * One programme; start and end are epoch milliseconds as produced by parseTime, and either is
     * 0 when its attribute could not be parsed.
     */
    public static class Program {
        public long start, end;
        public String title = "", desc = "";
        public String timeText() {
            // Uses the device's default locale and time zone, so a programme running from 20:00 to
            // 21:30 local time yields "20:00 - 21:30".
            SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return f.format(new Date(start)) + " - " + f.format(new Date(end));
        }
    }

    /**
     * Bound to the main looper so every Status callback runs on the UI thread even though parsing
     * happens on the worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Checked and set inside the synchronized downloadAsync, and cleared by the worker only after
     * the new maps are published.
     */
    private static volatile boolean busy = false;
    // programas por tvg-id e por nome normalizado; cada download monta mapas novos e troca os dois
    // de uma vez, então a tela só lê mapas que ninguém mais altera
    private static volatile Map<String, List<Program>> BY_ID = new HashMap<>();
    private static volatile Map<String, List<Program>> BY_NAME = new HashMap<>();

    private EpgManager() {}

    public static boolean hasData() {
        return !BY_ID.isEmpty() || !BY_NAME.isEmpty();
    }

    public static int channelCount() {
        // Sum of entries in both maps, reported in the completion message.
        return BY_ID.size() + BY_NAME.size();
    }

    /**
     * onStatus gets one progress line per source; onDone is called once, with true when at least
     * one source parsed, plus a summary.
     */
    public interface Status {
        void onStatus(String msg);
        void onDone(boolean ok, String msg);
    }

    // ===== download + parse em background =====

    public static synchronized void downloadAsync(Context ctx, List<Channel> channels, Status cb) {
        // A second request during a download only gets this status line; onDone is not called for
        // it.
        if (busy) {
            if (cb != null) post(cb, "EPG já está sendo atualizado…");
            return;
        }
        // The worker thread keeps only the application context, not the caller's Context.
        final Context app = ctx.getApplicationContext();
        final Set<String> wantIds = new HashSet<>();
        final Set<String> wantNames = new HashSet<>();
        for (Channel c : channels) {
            // Blank tvg-ids are skipped; ids are trimmed so they compare equal to the trimmed
            // channel attribute values in the file.
            if (c.tvgId != null && !c.tvgId.trim().isEmpty()) wantIds.add(c.tvgId.trim());
            // Names use the same normalize as parseXmltv, so "Globo HD" and "globo-hd" both become
            // "globohd".
            if (c.name != null) wantNames.add(normalize(c.name));
        }
        final List<String> sources = new ArrayList<>();
        // The LinkedHashSet drops repeated URLs while keeping first-seen order.
        for (String u : new LinkedHashSet<>(PlaylistRepo.epgUrls)) sources.add(u.trim());

        busy = true;
        new Thread(() -> {
            final Map<String, List<Program>> byId = new HashMap<>();
            final Map<String, List<Program>> byName = new HashMap<>();
            boolean anyOk = false;
            int loaded = 0;
            String lastErr = null;
            final int MAX = 4; // no máximo 4 fontes carregadas
            // Only successful parses count toward MAX; with six sources where the second fails,
            // the loop can read up to the fifth.
            for (int i = 0; i < sources.size() && loaded < MAX; i++) {
                String url = sources.get(i);
                post(cb, "EPG (" + (i + 1) + "/" + sources.size() + "): " + shortName(url));
                // Skipped after its status line without counting as loaded or as an error.
                if (url.toLowerCase().endsWith(".xz")) continue; // .xz é ignorado
                InputStream in = null;
                try {
                    in = open(url);
                    InputStream src = url.toLowerCase().endsWith(".gz") ? new GZIPInputStream(in, 65536) : in;
                    // Every source writes into the same byId/byName, so a channel's list collects
                    // programmes from all loaded sources.
                    parseXmltv(src, wantIds, wantNames, byId, byName);
                    anyOk = true;
                    loaded++;
                } catch (Exception e) {
                    // Only the last error text is kept, and it is shown only when no source
                    // succeeded.
                    lastErr = e.getMessage();
                } finally {
                    if (in != null) try { in.close(); } catch (Exception ignored) {}
                }
            }
            // Assigned even when every source failed, so a failed refresh leaves empty maps and
            // hasData returns false; the update time is recorded either way.
            BY_NAME = byName;
            BY_ID = byId;
            Prefs.setEpgLastUpdate(app, System.currentTimeMillis());
            busy = false;
            final boolean ok = anyOk;
            final String msg = ok ? ("EPG carregado (" + loaded + " fonte(s), " + channelCount() + " canais)")
                    : ("Não foi possível carregar o EPG" + (lastErr != null ? ": " + lastErr : ""));
            if (cb != null) MAIN.post(() -> cb.onDone(ok, msg));
        }).start();
    }

    private static String shortName(String url) {
        int s = url.lastIndexOf('/');
        // A URL ending in "/guide.xml.gz" gives "guide.xml.gz".
        return s >= 0 ? url.substring(s + 1) : url;
    }

    private static void post(Status cb, String msg) {
        if (cb == null) return;
        MAIN.post(() -> cb.onStatus(msg));
    }

    private static InputStream open(String urlStr) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(45000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "BribenexTV/1.0 (Android)");
        c.setRequestProperty("Accept-Encoding", "gzip");
        int code = c.getResponseCode();
        // Any non-2xx status disconnects and throws, e.g. "HTTP 404", which becomes lastErr in the
        // caller.
        if (code < 200 || code >= 300) { c.disconnect(); throw new IOException("HTTP " + code); }
        // Com o Accept-Encoding explícito, a resposta gzip chega comprimida e é aberta aqui.
        if ("gzip".equalsIgnoreCase(c.getContentEncoding())) return new GZIPInputStream(c.getInputStream(), 65536);
        return c.getInputStream();
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // NFD splits accented letters into base letter plus combining mark; the loop then drops
        // marks and anything not a letter or digit, e.g. "São Paulo HD" becomes "saopaulohd".
        String n = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder();
        for (char ch : n.toCharArray()) {
            if (Character.getType(ch) != Character.NON_SPACING_MARK
                    && Character.isLetterOrDigit(ch)) sb.append(ch);
        }
        return sb.toString();
    }

    // ===== parser XMLTV =====

    private static void parseXmltv(InputStream in, Set<String> wantIds, Set<String> wantNames,
                                   Map<String, List<Program>> byId, Map<String, List<Program>> byName) throws Exception {
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(in, null);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        // Programmes are kept only if they end after now minus 6 hours and start before now plus
        // 30 hours.
        long cutoff = System.currentTimeMillis() - 6L * 3600 * 1000;
        long horizon = System.currentTimeMillis() + 30L * 3600 * 1000;

        // estado do canal atual
        String chId = null, chDisplay = null;
        // estado do programa atual
        String progChannel = null, title = null, desc = null;
        long start = 0, stop = 0;

        int e = p.getEventType();
        while (e != XmlPullParser.END_DOCUMENT) {
            if (e == XmlPullParser.START_TAG) {
                String tag = p.getName();
                if ("channel".equals(tag)) {
                    chId = p.getAttributeValue(null, "id");
                } else if ("display-name".equals(tag) && chId != null && chDisplay == null) {
                    chDisplay = p.nextText();
                } else if ("programme".equals(tag)) {
                    progChannel = p.getAttributeValue(null, "channel");
                    start = parseTime(p.getAttributeValue(null, "start"), fmt);
                    stop = parseTime(p.getAttributeValue(null, "stop"), fmt);
                } else if ("title".equals(tag) && progChannel != null) {
                    title = p.nextText();
                } else if ("desc".equals(tag) && progChannel != null) {
                    desc = p.nextText();
                }
            } else if (e == XmlPullParser.END_TAG) {
                String tag = p.getName();
                if ("channel".equals(tag)) {
                    // When the first display name normalizes to a wanted name not yet mapped, the
                    // channel's id is added to wantIds. byName then points at the same list object
                    // as byId for that id, so programmes stored later under the id also appear
                    // under the name. wantIds is the caller's set, so the id stays wanted for
                    // later sources too.
                    if (chId != null && chDisplay != null) {
                        String nk = normalize(chDisplay);
                        if (wantNames.contains(nk) && !byName.containsKey(nk)) {
                            List<Program> alias = byId.get(chId);
                            if (alias == null) { alias = new ArrayList<>(); byId.put(chId, alias); }
                            // Os programas deste id passam a ser guardados também.
                            wantIds.add(chId);
                            byName.put(nk, alias);
                        }
                    }
                    chId = null;
                    chDisplay = null;
                } else if ("programme".equals(tag)) {
                    // A programme with an unparsed stop (0) fails stop > cutoff and is dropped; an
                    // unparsed start (0) still passes start < horizon.
                    if (title != null && progChannel != null && wantIds.contains(progChannel)
                            && stop > cutoff && start < horizon) {
                        Program pr = new Program();
                        pr.start = start;
                        pr.end = stop;
                        pr.title = title;
                        pr.desc = desc == null ? "" : desc;
                        List<Program> list = byId.get(progChannel);
                        if (list == null) { list = new ArrayList<>(); byId.put(progChannel, list); }
                        list.add(pr);
                    }
                    // Cleared per programme so a title or desc cannot carry into the next one;
                    // start and stop are overwritten at every programme start tag instead.
                    title = null;
                    progChannel = null;
                    desc = null;
                }
            }
            e = p.next();
        }
    }

    private static long parseTime(String s, SimpleDateFormat fmt) {
        if (s == null) return 0;
        try {
            s = s.trim();
            // formato típico: yyyyMMddHHmmss +0000
            if (s.length() > 14) {
                String core = s.substring(0, 14) + " " + s.substring(14).replace(":", "");
                return fmt.parse(core).getTime();
            }
            // Without an offset, the 14 digits are read in the device's default time zone; any
            // parse failure returns 0.
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(s).getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    // ===== consultas =====

    private static List<Program> programs(Channel c) {
        List<Program> l = null;
        // Looks up by tvg-id first and falls back to the normalized name when the id is missing or
        // its list is empty.
        if (c.tvgId != null && !c.tvgId.isEmpty()) l = BY_ID.get(c.tvgId);
        if (l == null || l.isEmpty()) l = BY_NAME.get(normalize(c.name));
        return l;
    }

    public static Program now(Channel c) {
        List<Program> l = programs(c);
        if (l == null) return null;
        long now = System.currentTimeMillis();
        // Lists keep file order and are not sorted, so this returns the first programme in that
        // order whose range contains the current time.
        for (Program p : l) if (p.start <= now && now < p.end) return p;
        return null;
    }

    public static Program next(Channel c) {
        List<Program> l = programs(c);
        if (l == null) return null;
        long now = System.currentTimeMillis();
        Program best = null;
        // Scans the whole list for the smallest start at or after now, since the list is not
        // sorted.
        for (Program p : l) if (p.start >= now && (best == null || p.start < best.start)) best = p;
        return best;
    }

    public static String nowNextText(Channel c) {
        Program n = now(c), nx = next(c);
        // Returns null when neither a current nor an upcoming programme is known, so callers can
        // hide the line.
        if (n == null && nx == null) return null;
        StringBuilder sb = new StringBuilder();
        if (n != null) sb.append("▶ ").append(n.timeText()).append(" ").append(n.title);
        if (nx != null) {
            if (sb.length() > 0) sb.append("  •  ");
            sb.append("⟳ ").append(nx.timeText()).append(" ").append(nx.title);
        }
        return sb.toString();
    }
}
