/*
 * Shows the device identifier that a license key is tied to, lets the user copy it or send it over
 * WhatsApp, and accepts a typed key. The key and device id go to LicenseManager.validate, which
 * returns a day count. A positive count is stored with LicenseManager.activate, then MainActivity
 * is started and this screen closes. When LicenseManager.expiry reports an earlier expiry, that
 * date is shown above the form.
 */
package com.bribenex.magayvertv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivationActivity extends AppCompatActivity {

    private static final String WHATSAPP_NUMBER = "10000000000";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_activation);

        // Read once and held as final, so the copy, WhatsApp and activate listeners all use the
        // same value.
        final String deviceId = LicenseManager.deviceId(this);
        ((TextView) findViewById(R.id.deviceId)).setText(deviceId);

        findViewById(R.id.btnCopyId).setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable, the copy is skipped silently and no toast
            // appears.
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("BribenexTV ID", deviceId));
                Toast.makeText(this, R.string.id_copied, Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btnWhatsapp).setOnClickListener(v -> {
            String msg = getString(R.string.whatsapp_msg, deviceId);
            // The message is URL-encoded so its spaces and the embedded id survive as the text
            // query parameter.
            Uri uri = Uri.parse("https://wa.me/" + WHATSAPP_NUMBER
                    + "?text=" + Uri.encode(msg));
            // ACTION_VIEW throws when no installed app can open the link; catching it shows a long
            // toast instead of crashing.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Toast.makeText(this, R.string.whatsapp_missing, Toast.LENGTH_LONG).show();
            }
        });

        final EditText key = findViewById(R.id.licenseKey);
        // Texto libre sin sugerencias, siempre en mayúsculas.
        key.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // AllCaps upper-cases pasted text too, since the CAP_CHARACTERS input flag is only a hint
        // to the keyboard.
        key.setFilters(new InputFilter[]{ new InputFilter.AllCaps() });
        final TextView error = findViewById(R.id.errorMsg);

        // Si la licencia ya tuvo vencimiento, muestra la fecha en que venció.
        final TextView expired = findViewById(R.id.expiredInfo);
        long expiry = LicenseManager.expiry(this);
        // An expiry of 0 or less means no earlier license was recorded, so the notice keeps the
        // visibility the layout gives it.
        if (expiry > 0) {
            expired.setVisibility(View.VISIBLE);
            expired.setText(getString(R.string.expired_on,
                    new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expiry))));
        }

        findViewById(R.id.btnActivate).setOnClickListener(v -> {
            // Hidden before each attempt so the message only reflects the latest key tried.
            error.setVisibility(View.GONE);
            int days = LicenseManager.validate(key.getText().toString(), deviceId);
            // Any result of 0 or less counts as rejection; a result of 30, for example, activates
            // 30 days and that number appears in the toast.
            if (days > 0) {
                LicenseManager.activate(this, days);
                Toast.makeText(this, getString(R.string.key_ok, days),
                        Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, MainActivity.class));
                // Removes the activation screen so Back from MainActivity does not return here.
                finish();
            } else {
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Al volver desde la activación se cierra toda la app.
        super.onBackPressed();
        // Also closes every activity below this one in the task, so the app exits instead of
        // showing an earlier screen.
        finishAffinity();
    }
}
