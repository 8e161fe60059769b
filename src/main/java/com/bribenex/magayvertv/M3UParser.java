/*
 * Reads an M3U/M3U8 playlist as UTF-8, one trimmed line at a time. It collects guide URLs from the
 * first header line and builds one Channel for each accepted stream URL line. Directive lines such
 * as #EXTINF, #EXTGRP and #EXTVLCOPT fill pending fields, and the next non-directive line uses
 * them and then clears them, so the attributes of one entry never carry over to a later one. For
 * each URL, isGringo may drop the entry, classify picks its section, isAdult flags it and
 * seriesInfo derives series title, season and episode from the name and group.
 */
package com.bribenex.magayvertv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser M3U/M3U8 simples, tolerante, suficiente para listas IPTV comuns. */
public final class M3UParser {

    /**
     * Matches key="value" pairs, where the value may contain backslash-escaped characters such as
     * \" that are kept as written. For example, tvg-id="a\"b" yields key tvg-id and value a\"b.
     */
    private static final Pattern ATTR =
            Pattern.compile("([A-Za-z0-9_-]+)=\"((?:[^\"\\\\]|\\\\.)*)\"");

    private M3UParser() {}

    /** Resultado completo do parse: canais + URLs de guia (XMLTV) declaradas no cabeçalho. */
    public static class Result {
        public final List<Channel> channels = new ArrayList<>();
        public final List<String> epgUrls = new ArrayList<>();
    }

    /**
     * Convenience form that drops the guide URLs and returns only the channels.
     */
    public static List<Channel> parse(InputStream in) throws IOException {
        return parseEx(in).channels;
    }

    public static Result parseEx(InputStream in) throws IOException {
        Result res = new Result();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        // These pending fields live across loop iterations and describe the entry currently being
        // built.
        String pendingName = null, pendingLogo = null, pendingGroup = null, pendingId = null;
        String pendingUa = null, pendingRef = null;
        // Only the first header line is read for guide URLs, and any later #EXTM3U or
        // #EXT-X-STREAM-INF line is ignored.
        boolean headerDone = false;

        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("#EXTM3U") || line.startsWith("#EXT-X-STREAM-INF")) {
                if (!headerDone) {
                    // extrai url-tvg / x-tvg-url (pode conter uma ou várias URLs separadas por vírgula)
                    Matcher hm = ATTR.matcher(line);
                    StringBuilder epg = new StringBuilder();
                    while (hm.find()) {
                        String key = hm.group(1).toLowerCase();
                        if ("url-tvg".equals(key) || "x-tvg-url".equals(key)) {
                            if (epg.length() > 0) epg.append(",");
                            epg.append(hm.group(2));
                        }
                    }
                    // url-tvg="a.xml,b.xml" x-tvg-url="c.xml" joins to "a.xml,b.xml,c.xml", which
                    // gives three entries; empty pieces are skipped.
                    for (String u : epg.toString().split(",")) {
                        u = u.trim();
                        if (!u.isEmpty()) res.epgUrls.add(u);
                    }
                    headerDone = true;
                }
            } else if (line.startsWith("#EXTINF")) {
                // Ex.: #EXTINF:-1 tvg-id="x" tvg-logo="url" group-title="Esportes",Nome do Canal
                int comma = commaOutsideQuotes(line);
                // The split uses the first comma outside quotes, so group-title="A, B" stays
                // whole. With no comma, the whole line is metadata and the name is empty.
                String meta = comma >= 0 ? line.substring(0, comma) : line;
                pendingName = comma >= 0 ? line.substring(comma + 1).trim() : "";
                // Every field is reset here, including user agent and referrer, so an #EXTVLCOPT
                // line only takes effect when it comes after its #EXTINF.
                pendingLogo = null; pendingGroup = null; pendingId = null;
                pendingUa = null; pendingRef = null;
                String tvgName = null;

                Matcher m = ATTR.matcher(meta);
                while (m.find()) {
                    // Keys are lowercased, so TVG-LOGO also matches; when a key repeats, the last
                    // value wins.
                    String key = m.group(1).toLowerCase();
                    String val = m.group(2);
                    if ("tvg-logo".equals(key)) pendingLogo = val;
                    else if ("group-title".equals(key)) pendingGroup = val;
                    else if ("tvg-id".equals(key)) pendingId = val;
                    else if ("tvg-name".equals(key)) tvgName = val;
                }
                // tvg-name só é usado quando não há nome após a vírgula
                if ((pendingName == null || pendingName.isEmpty()) && tvgName != null)
                    pendingName = tvgName;
            } else if (line.startsWith("#EXTGRP:")) {
                // This overrides group-title when it follows #EXTINF; when it comes before, the
                // next #EXTINF clears it.
                pendingGroup = line.substring("#EXTGRP:".length()).trim();
            } else if (line.startsWith("#EXTVLCOPT:")) {
                String opt = line.substring("#EXTVLCOPT:".length());
                int eq = opt.indexOf('=');
                // eq > 0 requires a non-empty key; lines without '=' are ignored.
                if (eq > 0) {
                    String k = opt.substring(0, eq).trim().toLowerCase();
                    String v = opt.substring(eq + 1).trim();
                    if ("http-user-agent".equals(k)) pendingUa = v;
                    else if ("http-referrer".equals(k)) pendingRef = v;
                }
            } else if (line.startsWith("#")) {
                // outras diretivas ignoradas
            } else {
                // Linha de URL
                String url = line;
                // Only these schemes produce a channel; any other non-directive line is skipped
                // but still clears the pending entry below.
                if (url.startsWith("http://") || url.startsWith("https://")
                        || url.startsWith("rtmp://") || url.startsWith("rtsp://")
                        || url.startsWith("udp://")) {
                    // Without a name, the last path segment of the URL is used, for example
                    // "a.ts".
                    String name = (pendingName != null && !pendingName.isEmpty())
                            ? pendingName : fileNameFromUrl(url);
                    String group = pendingGroup;
                    // Entries judged foreign are dropped completely and never reach the result.
                    if (!isGringo(name, group)) {
                        int type = classify(name, group, url);
                        boolean adult = isAdult(name, group);
                        String[] si = seriesInfo(name, group, type);
                        // si[1] and si[2] become -1 for non-series entries, because seriesInfo
                        // returns "-1" for them.
                        outAdd(res, new Channel(name, url, pendingLogo, group, pendingId,
                                pendingUa, pendingRef, type, adult, si[0], parseInt(si[1]), parseInt(si[2])));
                    }
                }
                // qualquer linha que não é diretiva encerra a entrada pendente
                pendingName = null; pendingLogo = null; pendingGroup = null;
                pendingId = null; pendingUa = null; pendingRef = null;
            }
        }
        return res;
    }

    private static void outAdd(Result res, Channel ch) {
        res.channels.add(ch);
    }

    private static int parseInt(String s) {
        // Any failure, including null or non-numeric input, gives -1.
        try { return Integer.parseInt(s); } catch (Exception e) { return -1; }
    }

    // canais "gringos": grupos de países estrangeiros
    static boolean isGringo(String name, String group) {
        // The test is a lowercase substring check on the group title only.
        String g = group != null ? group.toLowerCase() : "";
        String n = name != null ? name.toLowerCase() : "";
        // Grupos brasileiros (ou de rádio) são sempre mantidos
        if (g.contains("rádio") || g.contains("radio") || g.contains("brasil") || g.contains("br") ||
            g.contains("canais |") || g.contains("ao vivo |") || g.contains("globo") ||
            g.contains("sbt") || g.contains("record") || g.contains("band") || g.contains("esportes")) {
            // The keep list is checked first, so it wins. For example, "Canais | USA" contains
            // "canais |" and is kept, while "Filmes USA" matches nothing here and then matches
            // "usa", so it is dropped.
            return false;
        }
        return g.contains("gringos") || g.contains("latino") || g.contains("espanha") ||
               g.contains("portugal") || g.contains("usa") || g.contains("uk");
    }

    /**
     * Case-insensitive, and it matches anywhere inside the text.
     */
    private static final Pattern P_ADULT =
            Pattern.compile("(?i)(18\\+|xxx|adult|porn|er[oó]tic|hentai|proibid)");

    // canais adultos: grupo ou nome sugerem conteúdo "18 anos"
    static boolean isAdult(String name, String group) {
        // A null group or name counts as no match.
        return containsAny(P_ADULT, group) || containsAny(P_ADULT, name);
    }

    private static boolean containsAny(Pattern p, String s) {
        return s != null && p.matcher(s).find();
    }

    // Regex pré-compiladas (evita recompilar por linha no parser)
    private static final Pattern P_SxxEyy =
            Pattern.compile("(?i)(.*?)[\\s\\-_]*\\b[Ss](\\d{1,2})[\\s\\-_]*[Ee][Pp]?\\s?(\\d{1,3})\\b\\s*(.*)");
    /**
     * Matches a name that ends in EP or Ep plus 1–3 digits; group 1 is the title before it and
     * group 2 the episode.
     */
    private static final Pattern P_EP =
            Pattern.compile("(?i)(.*?)\\s*\\b[Ee][Pp]\\s?(\\d{1,3})\\b\\s*$");
    /**
     * Used both to recognize series groups and to strip the category word in seriesFromGroup.
     */
    private static final Pattern P_GROUP_SERIES =
            Pattern.compile("(?i)(dorama|novela|s[ée]ries?|anime)");
    /**
     * A trailing S plus 1–2 digits in the group gives the season, as in "Paixão S02" → 2.
     */
    private static final Pattern P_GROUP_SEASON =
            Pattern.compile("(?i)\\b[Ss](\\d{1,2})\\s*$");
    private static final Pattern P_VOD =
            Pattern.compile("(?i)(filme|movie|pel[ií]cula|vod|cinema|lan[çc]ament)");
    private static final Pattern P_RADIO =
            Pattern.compile("(?i)(r[áa]dio)");
    // nome composto apenas por número (ex.: "12")
    private static final Pattern P_ONLY_NUM =
            Pattern.compile("^\\s*#?\\d{1,3}\\s*$");

    // Heurística de classificação: ordem importa (radio > dorama/anime > padrão de episódio > vod ext)
    // Tipos: 0 ao vivo, 1 vod, 2 série, 3 dorama, 4 anime, 5 rádio
    static int classify(String name, String group, String url) {
        String g = group != null ? group.toLowerCase() : "";
        String u = url != null ? url.toLowerCase() : "";
        // Radio is tested first, so a radio group never becomes a series or VOD.
        if (g.contains("rádio") || g.contains("radio")) return Channel.SECTION_RADIO;
        if (g.contains("dorama")) return Channel.SECTION_DORAMAS;
        if (g.contains("anime")) return Channel.SECTION_ANIMES;

        // P_SxxEyy matches names like "Show S03 E11" or "Show S1EP2" whatever the group is.
        if (P_SxxEyy.matcher(name != null ? name : "").find())
            return Channel.SECTION_SERIES;

        Matcher ep = P_EP.matcher(name != null ? name : "");
        // An Ep suffix counts only with a title longer than one character and a series-like group.
        // "Paixão Ep5" in "Novelas" becomes a series, but in "Filmes" it does not.
        if (ep.find() && ep.group(1).trim().length() > 1 && containsAny(P_GROUP_SERIES, g))
            return Channel.SECTION_SERIES;

        String cleanName = name != null ? name : "";
        if (containsAny(P_GROUP_SERIES, g) && P_ONLY_NUM.matcher(cleanName).find()) {
            return Channel.SECTION_SERIES;
        }

        // Groups starting with "canais" or "pluto tv" are never VOD, so "Canais | Filmes" stays
        // live even with a .mp4 URL.
        if (!g.startsWith("canais") && !g.startsWith("pluto tv")) {
            if (containsAny(P_VOD, g) || u.endsWith(".mp4") || u.endsWith(".mkv") ||
                    u.endsWith(".avi") || u.endsWith(".mov") || u.endsWith(".webm") ||
                    g.contains("filmes") || g.contains("vod")) {
                return Channel.SECTION_VOD;
            }
        }

        // Padrão: IPTV ao vivo
        return Channel.SECTION_LIVE;
    }

    /**
     * Retorna [seriesKey, season, episode] para séries. Para outros tipos retorna
     * [null, -1, -1]. Estratégia:
     *  - "Nome Série S03 E11" → série=Nome Série, season=3, episode=11
     *  - "Nome Série Ep5"     → série=Nome Série, season=temporada do group-title (ou 1), episode=5
     *  - "12"                 → série=group-title (limpo), season=temporada do group-title (ou 1), episode=12
     *  - demais nomes         → série=nome, season=temporada do group-title (ou 1), episode=-1
     */
    static String[] seriesInfo(String name, String group, int type) {
        // Null inputs become empty strings so the matchers below never receive null.
        if (group == null) group = "";
        if (name == null) name = "";
        // This must agree with classify, because only SECTION_SERIES gets series data.
        if (type != Channel.SECTION_SERIES) {
            return new String[]{ null, "-1", "-1" };
        }
        // S01E02
        Matcher m = P_SxxEyy.matcher(name);
        if (m.find()) {
            // The title is the longer text on either side of the marker. "S01E02 Nome" gives
            // "Nome" and "Nome Série S03 E11" gives "Nome Série".
            String a = m.group(1).trim(), b = m.group(4).trim();
            String title = a.length() > b.length() ? a : b;
            title = title.replaceAll("[\\-_.]+$", "").trim();
            // Titles of two characters or fewer fall back to the name derived from the group.
            if (title.length() <= 2) title = seriesFromGroup(group);
            // Season and episode stay as the matched digit text, for example "03", which parseInt
            // later turns into 3.
            return new String[]{ title, m.group(2), m.group(3) };
        }
        // EP/Ep
        Matcher m2 = P_EP.matcher(name);
        if (m2.find() && m2.group(1).trim().length() > 1) {
            return new String[]{ m2.group(1).replaceAll("[\\-_.]+$","").trim(),
                                 String.valueOf(seasonFromGroup(group)),
                                 m2.group(2) };
        }
        // Nome = número puro, ex.: "12" com group-title="Novela S02"
        if (P_ONLY_NUM.matcher(name).find()) {
            // "#12" becomes "12", so the episode is 12.
            String n = name.replaceAll("\\D","");
            int ep = !n.isEmpty() ? Integer.parseInt(n) : 1;
            return new String[]{ seriesFromGroup(group), String.valueOf(seasonFromGroup(group)), String.valueOf(ep) };
        }
        // Sem padrão conhecido: o nome é o título, episódio -1
        return new String[]{ name, String.valueOf(seasonFromGroup(group)), "-1" };
    }

    // Deriva o nome da série a partir do group-title.
    private static String seriesFromGroup(String group) {
        // Descarta o que vem antes do "|"
        String g = group;
        // Trace: "Novelas | Paixão S02" → " Paixão S02" → "Paixão", which has no category word
        // left to remove.
        int pipe = g.indexOf('|');
        if (pipe >= 0) g = g.substring(pipe + 1);
        // Tira temporada do final (ex.: "Paixão S02" -> "Paixão")
        g = P_GROUP_SEASON.matcher(g).replaceFirst("").trim();
        // Remove palavras de categoria comuns do provedor
        g = P_GROUP_SERIES.matcher(g).replaceFirst("");
        // Only the first category word is removed, and leftover pipes turn into spaces.
        g = g.replaceAll("\\|+", " ").trim();
        // If nothing remains, the whole original group is returned.
        return g.isEmpty() ? group : g;
    }

    private static int seasonFromGroup(String group) {
        Matcher gs = P_GROUP_SEASON.matcher(group);
        // Defaults to season 1 when the group has no trailing Sxx.
        if (gs.find()) return Integer.parseInt(gs.group(1));
        return 1;
    }

    private static int commaOutsideQuotes(String s) {
        boolean inQ = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each double quote toggles the in-quote state, and only a comma seen while outside
            // quotes is returned.
            if (c == '"') inQ = !inQ;
            else if (c == ',' && !inQ) return i;
        }
        return -1;
    }

    private static String fileNameFromUrl(String url) {
        int slash = url.lastIndexOf('/');
        String tail = (slash >= 0 && slash < url.length() - 1) ? url.substring(slash + 1) : url;
        int q = tail.indexOf('?');
        // q > 0 keeps a tail that begins with '?' unchanged.
        if (q > 0) tail = tail.substring(0, q);
        return tail.isEmpty() ? url : tail;
    }
}
