package com.bribenex.magayvertv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * Controle parental: canais adultos pedem o PIN quando o controle está ligado, e a pasta
 * "Proibidão" abre nesta sessão com o mesmo PIN (Prefs.pinHash).
 */
public final class Parental {

    public interface ListSupplier { List<Channel> get(); }

    private static Context app;
    private static boolean pastaAberta = false;

    private Parental() {}

    /** Guarda o contexto da aplicação para ler o PIN salvo. */
    public static void init(Context c) {
        app = c.getApplicationContext();
    }

    /** SHA-256 do PIN, em hexadecimal. */
    public static String hash(String pin) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Confere o PIN digitado com o salvo; sem PIN salvo, nada confere. */
    public static boolean pinOk(Context c, String pin) {
        String saved = Prefs.pinHash(c);
        return !saved.isEmpty() && saved.equals(hash(pin));
    }

    /** Bloqueado = controle ligado, PIN salvo e canal adulto. */
    public static boolean locked(Context c, Channel ch) {
        return ch.adult && Prefs.parentalOn(c) && !Prefs.pinHash(c).isEmpty();
    }

    /** Abre o canal na fila da categoria; canais bloqueados pedem o PIN antes. */
    public static void gate(Activity a, Channel ch, ListSupplier list, int position, String label) {
        if (!locked(a, ch)) {
            play(a, list, position, label);
            return;
        }
        EditText pin = new EditText(a);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint(R.string.pin_enter);
        new AlertDialog.Builder(a)
                .setTitle(R.string.locked_title)
                .setMessage(R.string.locked_msg)
                .setView(pin)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    if (pinOk(a, pin.getText().toString().trim())) play(a, list, position, label);
                    else Toast.makeText(a, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private static void play(Activity a, ListSupplier list, int position, String label) {
        PlaybackQueue.set(list.get(), position, label);
        a.startActivity(new Intent(a, PlayerActivity.class));
    }

    /** Abre a pasta Proibidão nesta sessão se o PIN conferir. */
    public static boolean desbloquearPasta(String pin) {
        if (app == null || !pinOk(app, pin)) return false;
        pastaAberta = true;
        return true;
    }

    public static boolean pastaDesbloqueada() {
        return pastaAberta;
    }

    /** O grupo é da pasta Proibidão e ela ainda não foi aberta nesta sessão. */
    public static boolean pastaProibidaoBloqueada(String group) {
        return group != null && group.contains("Proibidão") && !pastaAberta;
    }
}
