/*
 * Measures download speed by streaming a large test file from a public server on a background
 * thread. start() sets running and disables the button. The worker reads in 64 KiB chunks, updates
 * the Mbps figure after each chunk, and stops at end of stream or after 12 seconds. A final block
 * on the UI thread clears running, restores the button, and shows either the error text or a
 * quality label chosen from the last computed rate.
 */
package com.bribenex.magayvertv;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** Teste de velocidade: baixa um arquivo real (Cloudflare) e mede a vazão. */
public class SpeedTestActivity extends AppCompatActivity {

    /**
     * Requests 25,000,000 bytes, more than most connections finish within the 12-second limit.
     */
    private static final String TEST_URL = "https://speed.cloudflare.com/__down?bytes=25000000";
    private TextView value, info;
    private ProgressBar progress;
    private Button btn;
    /**
     * Checked by the click handler so a second test cannot start while one is still running.
     */
    private volatile boolean running = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_speedtest);
        value = findViewById(R.id.speedValue);
        info = findViewById(R.id.speedInfo);
        progress = findViewById(R.id.speedProgress);
        btn = findViewById(R.id.btnSpeed);
        btn.setOnClickListener(v -> { if (!running) start(); });
    }

    /** A stalled connection or read ends in an error instead of blocking the test forever. */
    private static InputStream open(String url) throws IOException {
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        return c.getInputStream();
    }

    private void start() {
        running = true;
        btn.setEnabled(false);
        btn.setText(R.string.speed_testing);
        progress.setVisibility(View.VISIBLE);
        value.setText("0.0");
        info.setText("Servidor: speed.cloudflare.com");

        new Thread(() -> {
            double mbps = 0;
            long bytes = 0, start = System.currentTimeMillis();
            String error = null;
            try (InputStream in = open(TEST_URL)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    bytes += n;
                    long ms = System.currentTimeMillis() - start;
                    // The limit is checked before the rate is computed, so the chunk that crosses
                    // 12 s is added to bytes but does not change the displayed rate.
                    if (ms > 12_000) break;                       // limite 12s
                    // Converts bytes to megabits per second: 5,000,000 bytes after 2,000 ms gives
                    // 40 megabits / 2.0 s = 20.0 Mbps.
                    mbps = (bytes * 8.0 / 1_000_000) / (ms / 1000.0);
                    // A separate final copy is needed because the lambda cannot capture mbps,
                    // which keeps changing.
                    double cur = mbps;
                    runOnUiThread(() -> value.setText(String.format("%.1f", cur)));
                }
            } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            double fin = mbps;
            String err = error;
            runOnUiThread(() -> {
                running = false;
                btn.setEnabled(true);
                btn.setText(R.string.speed_start);
                progress.setVisibility(View.GONE);
                if (err != null) {
                    Toast.makeText(this, "Falha: " + err, Toast.LENGTH_LONG).show();
                } else {
                    String q;
                    // Thresholds are strict: 20.0 Mbps gives the HD label, and exactly 10.0 gives
                    // the SD label.
                    if (fin > 25) q = getString(R.string.speed_quality_4k);
                    else if (fin > 10) q = getString(R.string.speed_quality_hd);
                    else if (fin > 4) q = getString(R.string.speed_quality_sd);
                    else q = getString(R.string.speed_quality_weak);
                    info.setText(q);
                }
            });
        }).start();
    }
}
