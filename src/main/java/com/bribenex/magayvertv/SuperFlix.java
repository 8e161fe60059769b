/*
 * Fetches a JSON channel list over HTTP and matches channel names against it to find a playback
 * URL. canais() downloads the list and parses it into [name, embed_url] pairs, then keeps it in a
 * static cache that is reused for one hour. It is synchronized, so concurrent callers wait and
 * share one fetch. norm() reduces a name to lowercase letters, digits and single spaces, and
 * match() scores the normalized names to pick the best entry.
 */
package com.bribenex.magayvertv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Resolve nomes de canais do SuperFlix para a URL de reprodução. */
public final class SuperFlix {
    private static List<String[]> cache;
    private static long cacheTime;

    private SuperFlix() { }

    public static synchronized List<String[]> canais() throws IOException {
        // 3,600,000 ms is one hour; within that time the same list object is returned without any
        // network access.
        if (cache != null && (System.currentTimeMillis() - cacheTime) < 3_600_000L) return cache;

        HttpURLConnection connection = (HttpURLConnection) new URL("https://superflixapi.fun/lista?category=canais&format=json").openConnection();
        connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
        int responseCode = connection.getResponseCode();
        // Any status other than 200 fails before the body is read, and the cache is left
        // unchanged.
        if (responseCode != 200) { connection.disconnect(); throw new IOException("SuperFlix HTTP " + responseCode); }
        StringBuilder responseBody = new StringBuilder();
        // Lines are joined without separators; JSON tolerates this because raw newlines can only
        // be whitespace between tokens.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) { String nextLine; while ((nextLine = reader.readLine()) != null) responseBody.append(nextLine); }
        finally { connection.disconnect(); }

        List<String[]> channels = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(responseBody.toString()).optJSONArray("data");
            // A missing "data" array yields an empty list, which is still cached for the hour.
            if (data != null) for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.optJSONObject(i); if (c == null) continue;
                String u = c.optString("embed_url", ""), n = c.optString("name", "");
                // Entries that lack a name or an embed_url are skipped; each kept pair holds the
                // name at index 0 and the URL at index 1.
                if (!u.isEmpty() && !n.isEmpty()) channels.add(new String[]{n, u});
            }
        } catch (JSONException e) { throw new IOException("Resposta inválida do SuperFlix", e); }
        cache = channels; cacheTime = System.currentTimeMillis(); return channels;
    }

    public static String norm(String s) {
        // NFD splits accented letters into a base letter plus marks, and the marks are then
        // removed, so "São" becomes "sao".
        s = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase();
        // Trace for "Globo HD (1080p)": lowercase, the "(1080p)" group is removed, then the word
        // "hd", and the spaces collapse, leaving "globo".
        return s.replaceAll("\\((?:\\d{3,4}p|not 24/7|geo-blocked)[^)]*\\)", "").replaceAll("\\b(hd|fhd|sd|uhd|4k|full ?hd)\\b", "").replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    public static String match(List<String[]> channels, String nome) {
        String n = norm(nome); String best = null; int score = 0;
        for (String[] c : channels) { String m = norm(c[0]); int s = 0;
            // An exact match scores 100, containment scores 60 plus the shorter length ("espn" vs
            // "espn 2" gives 64), and anything else scores 0. The strict > keeps the first entry
            // on ties.
            if (!n.isEmpty() && !m.isEmpty()) s = n.equals(m) ? 100 : ((n.contains(m) || m.contains(n)) ? 60 + Math.min(n.length(), m.length()) : 0);
            if (s > score) { score = s; best = c[1]; }
        }
        // A nonzero score is always at least 61, so this threshold accepts any exact or
        // containment match.
        return score >= 45 ? best : null;
    }
}
