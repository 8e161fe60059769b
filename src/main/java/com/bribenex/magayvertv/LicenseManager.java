/*
 * Checks activation codes bound to this device and stores the resulting expiry in private
 * SharedPreferences. validate splits a code into four dash-separated fields and checks three of
 * them. The day count must be positive, the device field must equal deviceId, and the checksum
 * must equal the first three MD5 digest bytes as six uppercase hex digits. activate then saves now
 * plus that many days together with the device id, and isActivated requires both an unexpired time
 * and a matching device.
 */
package com.bribenex.magayvertv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * Validação do código de ativação:
 *   formato: DIAS-TIPO-DEVICE-CHECKSUM
 *   checksum = MD5("DIAS-TIPO-DEVICE-SECRET_KEY") dos 3 primeiros bytes, em MAIÚSCULO
 * O DEVICE é o ANDROID_ID do aparelho, em maiúsculo.
 */
public final class LicenseManager {

    private static final String SECRET_KEY = "YOUR_SECRET_KEY";

    private static final String FILE = "license_prefs";
    private static final String KEY_EXPIRY = "expiry";
    private static final String KEY_DEVICE = "device";

    private LicenseManager() {}

    /** ANDROID_ID do aparelho, em maiúsculo. */
    public static String deviceId(Context ctx) {
        String android = null;
        try {
            android = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        // Used when ANDROID_ID is unavailable, so every such device shares this id; uppercasing
        // keeps it comparable with validate's uppercased input.
        if (android == null || android.isEmpty()) android = "BRIBENEX";
        return android.toUpperCase();
    }

    /**
     * Valida o código digitado. Retorna a duração em dias (>0) se válido, senão -1.
     * Espera formato: DIAS-TIPO-DEVICE-CHECKSUM
     */
    public static int validate(String code, String deviceId) {
        if (code == null) return -1;
        String[] parts = code.trim().toUpperCase().split("-");
        if (parts.length != 4) return -1;

        int duration;
        try {
            // Non-numeric or out-of-range day counts make the code invalid.
            duration = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
        if (duration <= 0) return -1;

        String provided = parts[3];
        String expectedDevice = parts[2];

        // 1) o código precisa ser deste aparelho
        if (!expectedDevice.equalsIgnoreCase(deviceId)) return -1;

        // 2) checksum MD5(dias-tipo-device-KEY) primeiros 3 bytes em maiúsculo
        String checkSrc = duration + "-" + parts[1] + "-" + parts[2] + "-" + SECRET_KEY;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(checkSrc.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Three digest bytes give six hex characters, matching the checksum field.
            for (int i = 0; i < 3; i++) {
                sb.append(String.format("%02X", digest[i]));
            }
            if (provided.equalsIgnoreCase(sb.toString())) return duration;
        } catch (Exception ignored) {}
        return -1;
    }

    public static void activate(Context ctx, int days) {
        // Long arithmetic keeps large values exact: 30 days is 2,592,000,000 ms, which exceeds the
        // int range.
        long expiry = System.currentTimeMillis() + ((long) days) * 24L * 3600L * 1000L;
        prefs(ctx).edit()
                .putLong(KEY_EXPIRY, expiry)
                .putString(KEY_DEVICE, deviceId(ctx))
                .apply();
    }

    public static boolean isActivated(Context ctx) {
        SharedPreferences p = prefs(ctx);
        long expiry = p.getLong(KEY_EXPIRY, 0);
        String saved = p.getString(KEY_DEVICE, null);
        // A missing expiry reads as 0, so a never-activated install counts as expired.
        if (expiry <= System.currentTimeMillis()) return false;
        return saved != null && saved.equalsIgnoreCase(deviceId(ctx));
    }

    public static long expiry(Context ctx) {
        // Returns the stored expiry in epoch milliseconds, or 0 if activate was never called.
        return prefs(ctx).getLong(KEY_EXPIRY, 0);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
