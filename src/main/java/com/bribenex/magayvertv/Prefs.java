/*
 * Keeps the app's settings in one private SharedPreferences file, with static getters and setters
 * that each read or write one key. Each getter falls back to a default when its key is absent.
 * Setters use apply(), so the in-memory value changes at once and the disk write happens
 * asynchronously. Besides the list URL, auto-update and favourites, the file also holds
 * parental-control state, a PIN hash, start-on-boot and EPG settings.
 */
package com.bribenex.magayvertv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Configurações persistidas do app: URL da lista, atualização automática
 * e favoritos.
 */
public final class Prefs {

    /**
     * playlistUrl returns this value until the user saves a URL of their own.
     */
    public static final String DEFAULT_PLAYLIST_URL =
            "https://lists.example/iptv/playlist.m3u";

    public static final String UNGROUPED = "Sem categoria";
    public static final String FAVORITES_GROUP = "\u2605 Favoritos";

    private static final String FILE = "magayvertv_prefs";
    private static final String KEY_URL = "playlist_url";
    private static final String KEY_AUTO_UPDATE = "auto_update";
    private static final String KEY_FAVS = "favorites";

    private Prefs() {}

    /**
     * Going through the application context maps every caller to the same preferences file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String playlistUrl(Context c) {
        return sp(c).getString(KEY_URL, DEFAULT_PLAYLIST_URL);
    }

    public static void setPlaylistUrl(Context c, String url) {
        sp(c).edit().putString(KEY_URL, url).apply();
    }

    public static boolean autoUpdate(Context c) {
        // Auto-update is on until the user turns it off.
        return sp(c).getBoolean(KEY_AUTO_UPDATE, true);
    }

    public static void setAutoUpdate(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_AUTO_UPDATE, on).apply();
    }

    // ---------- Controle parental ----------
    private static final String KEY_PARENT_ON = "parental_on";
    /**
     * Only the hash is stored here; it is computed by the caller before setPinHash is called.
     */
    private static final String KEY_PIN_HASH = "pin_hash";

    public static boolean parentalOn(Context c) {
        return sp(c).getBoolean(KEY_PARENT_ON, false);
    }

    public static void setParentalOn(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_PARENT_ON, on).apply();
    }

    /** Hash do PIN salvo; vazio se não houver. */
    public static String pinHash(Context c) {
        return sp(c).getString(KEY_PIN_HASH, "");
    }

    public static void setPinHash(Context c, String hash) {
        sp(c).edit().putString(KEY_PIN_HASH, hash).apply();
    }

    // ---------- Iniciar ao ligar a TV ----------
    private static final String KEY_BOOT_START = "boot_start";

    public static boolean bootStart(Context c) {
        return sp(c).getBoolean(KEY_BOOT_START, false);
    }

    public static void setBootStart(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_BOOT_START, on).apply();
    }

    // ---------- EPG ----------
    private static final String KEY_EPG_AUTO = "epg_auto";
    /**
     * The time is stored in milliseconds; 0 means no update has been recorded yet.
     */
    private static final String KEY_EPG_LAST = "epg_last_update";

    /** Liga por padrão. */
    public static boolean epgAuto(Context c) {
        return sp(c).getBoolean(KEY_EPG_AUTO, true);
    }

    public static void setEpgAuto(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_EPG_AUTO, on).apply();
    }

    public static long epgLastUpdate(Context c) {
        return sp(c).getLong(KEY_EPG_LAST, 0);
    }

    public static void setEpgLastUpdate(Context c, long millis) {
        sp(c).edit().putLong(KEY_EPG_LAST, millis).apply();
    }

    public static Set<String> favorites(Context c) {
        // A copy is returned because Android does not allow changes to the set returned by
        // getStringSet; callers may edit the copy freely.
        return new HashSet<>(sp(c).getStringSet(KEY_FAVS, new HashSet<>()));
    }

    public static boolean isFavorite(Context c, String url) {
        // Favourites are keyed by channel URL, so two channels with the same URL share one
        // favourite state.
        return sp(c).getStringSet(KEY_FAVS, new HashSet<>()).contains(url);
    }

    /** Alterna o favorito; devolve o novo estado (true = virou favorito). */
    public static boolean toggleFavorite(Context c, String url) {
        // Works on the copy and stores it as a new set; for example, with favourites {a} toggling
        // a saves {} and returns false.
        Set<String> favs = favorites(c);
        boolean added;
        if (favs.contains(url)) {
            favs.remove(url);
            added = false;
        } else {
            favs.add(url);
            added = true;
        }
        sp(c).edit().putStringSet(KEY_FAVS, favs).apply();
        return added;
    }
}
