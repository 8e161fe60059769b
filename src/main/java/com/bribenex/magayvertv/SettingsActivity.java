/*
 * Edits stored settings: onCreate copies the playlist URL and three switches from Prefs into the
 * form, then shows the license expiry and the EPG status. Nothing is written until Save, which
 * rejects an empty URL, writes all four values, clears the playlist cache and closes the screen.
 * The Reset button and the Xtream dialog only change the URL field, so their result takes effect
 * only after Save. The parental button opens PinActivity in different modes, and the EPG button
 * starts a background download that reports progress into epgStatus on the UI thread.
 */
package com.bribenex.magayvertv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    private EditText urlField;
    private CheckBox autoUpdate, bootStart, epgAuto;
    private TextView epgStatus;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_settings);
        urlField = findViewById(R.id.playlistUrl);
        autoUpdate = findViewById(R.id.autoUpdate);
        bootStart = findViewById(R.id.bootStart);
        epgAuto = findViewById(R.id.epgAuto);
        epgStatus = findViewById(R.id.epgStatus);

        urlField.setText(Prefs.playlistUrl(this));
        autoUpdate.setChecked(Prefs.autoUpdate(this));
        bootStart.setChecked(Prefs.bootStart(this));
        epgAuto.setChecked(Prefs.epgAuto(this));
        updateEpgStatus();

        // licença
        TextView lic = findViewById(R.id.licenseInfo);
        // An expiry of 0 or less shows the no-license text; any other value is a millisecond
        // timestamp formatted as day/month/year.
        long exp = LicenseManager.expiry(this);
        if (exp > 0) {
            String d = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(exp));
            lic.setText(getString(R.string.license_until, d));
        } else lic.setText(R.string.license_none);

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // The URL is trimmed, so input made only of spaces counts as empty and is rejected.
            String u = urlField.getText().toString().trim();
            if (u.isEmpty()) { Toast.makeText(this, R.string.url_required, Toast.LENGTH_SHORT).show(); return; }
            Prefs.setPlaylistUrl(this, u);
            Prefs.setAutoUpdate(this, autoUpdate.isChecked());
            Prefs.setBootStart(this, bootStart.isChecked());
            Prefs.setEpgAuto(this, epgAuto.isChecked());
            PlaylistRepo.clearCache(this); // força recarregar a nova lista
            Toast.makeText(this, R.string.saved_reload, Toast.LENGTH_SHORT).show();
            finish();
        });
        // Reset only refills the field; the default URL is stored only if Save is pressed
        // afterwards.
        findViewById(R.id.btnReset).setOnClickListener(v ->
                urlField.setText("https://playlist.example/superflix.m3u"));

        findViewById(R.id.btnXtream).setOnClickListener(v -> dialogXtream());
        findViewById(R.id.btnParental).setOnClickListener(v -> dialogParental());
        findViewById(R.id.btnEpg).setOnClickListener(v -> downloadEpg());
        findViewById(R.id.btnSpeed).setOnClickListener(v -> startActivity(new Intent(this, SpeedTestActivity.class)));
        findViewById(R.id.btnMulti).setOnClickListener(v -> startActivity(new Intent(this, MultiScreenActivity.class)));
    }

    /**
     * Refreshing here shows an update time that was written while another screen was on top.
     */
    @Override protected void onResume() { super.onResume(); updateEpgStatus(); }

    private void updateEpgStatus() {
        // A stored time of 0 means the guide was never loaded.
        long t = Prefs.epgLastUpdate(this);
        epgStatus.setText(t == 0 ? getString(R.string.epg_not_loaded)
                : getString(R.string.epg_updated_at,
                new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(t))));
    }

    /** Cadastro guiado de servidor Xtream Codes: monta a URL get.php. */
    private void dialogXtream() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(24, 8, 24, 0);
        EditText server = styledEdit("http://servidor:porta");
        EditText user = styledEdit(getString(R.string.xtream_user));
        EditText pass = styledEdit(getString(R.string.xtream_pass));
        p.addView(server); p.addView(user); p.addView(pass);
        new AlertDialog.Builder(this)
                .setTitle(R.string.xtream_title)
                .setView(p)
                .setPositiveButton(R.string.add, (d, w) -> {
                    String srv = server.getText().toString().trim();
                    // Input shorter than 8 characters is rejected by length alone; the URL field
                    // keeps its old value.
                    if (srv.length() < 8) { Toast.makeText(this, R.string.url_required, Toast.LENGTH_SHORT).show(); return; }
                    if (srv.endsWith("/")) srv = srv.substring(0, srv.length() - 1);
                    // Uri.encode percent-encodes reserved characters, so a user name or password
                    // containing "&" or "=" cannot split the query string; "a&b" becomes "a%26b".
                    String u = Uri.encode(user.getText().toString().trim());
                    String ps = Uri.encode(pass.getText().toString().trim());
                    String playlist = srv + "/get.php?username=" + u + "&password=" + ps + "&type=m3u_plus&output=ts";
                    // Only the form field is filled here; Save must still be pressed to store it.
                    urlField.setText(playlist);
                    Toast.makeText(this, R.string.xtream_added, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Builds a full-width text field in the screen's styling, with a 12-pixel top margin to
     * separate the stacked fields.
     */
    private EditText styledEdit(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setBackgroundResource(R.drawable.search_bg);
        e.setTextColor(getResources().getColor(R.color.red_text));
        e.setHintTextColor(getResources().getColor(R.color.red_text));
        e.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 12, 0, 0);
        e.setLayoutParams(lp);
        return e;
    }

    private void dialogParental() {
        // With no stored PIN hash, the user is sent to set a PIN first, and the toggle dialog is
        // not shown.
        if (Prefs.pinHash(this).isEmpty()) {
            startActivity(new Intent(this, PinActivity.class).putExtra("mode", "set"));
            Toast.makeText(this, R.string.parental_setup_hint, Toast.LENGTH_LONG).show();
            return;
        }
        // The positive button's label follows the current parental state. Toggling and removing
        // open PinActivity in mode "unlock" with a "then" extra that names the follow-up action,
        // while changing the PIN opens mode "set" directly.
        new AlertDialog.Builder(this)
                .setTitle(R.string.parental_title)
                .setMessage(getString(R.string.parental_state,
                        Prefs.parentalOn(this) ? getString(R.string.parental_on) : getString(R.string.parental_off)))
                .setPositiveButton(Prefs.parentalOn(this) ? R.string.parental_disable : R.string.parental_enable,
                        (d, w) -> startActivity(new Intent(this, PinActivity.class)
                                .putExtra("mode", "unlock").putExtra("then", "toggle")))
                .setNeutralButton(R.string.parental_change_pin, (d, w) ->
                        startActivity(new Intent(this, PinActivity.class).putExtra("mode", "set")))
                .setNegativeButton(R.string.parental_remove_pin, (d, w) ->
                        startActivity(new Intent(this, PinActivity.class)
                                .putExtra("mode", "unlock").putExtra("then", "remove")))
                .show();
    }

    private void downloadEpg() {
        List<String> urls = PlaylistRepo.epgUrls;
        // If the loaded playlist supplied no EPG sources, nothing is downloaded.
        if (urls.isEmpty()) {
            Toast.makeText(this, R.string.epg_no_sources, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.epg_downloading, urls.size()), Toast.LENGTH_SHORT).show();
        epgStatus.setText(R.string.epg_downloading_short);
        // Every callback updates views through runOnUiThread, so the views are touched only on the
        // main thread, whichever thread EpgManager reports from.
        EpgManager.downloadAsync(this, MainActivity.FULL_LIST, new EpgManager.Status() {
            @Override public void onStatus(String line) { runOnUiThread(() -> epgStatus.setText(line)); }
            @Override public void onDone(boolean ok, String summary) {
                runOnUiThread(() -> { epgStatus.setText(summary); Toast.makeText(SettingsActivity.this, summary, Toast.LENGTH_LONG).show(); });
            }
        });
    }
}
