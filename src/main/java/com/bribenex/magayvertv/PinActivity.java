/*
 * Runs a four-digit PIN pad. Each tap fills the typed buffer, and once four digits are in, done()
 * acts on the current step and on the intent's mode and then extras. With mode=set and no saved
 * PIN, it starts at entering a new PIN. Otherwise it first checks the saved PIN, and after a match
 * it toggles parental control, clears the PIN, or moves on to setting a new one. The steps share
 * typed and first, and each setStep call empties the buffer.
 */
package com.bribenex.magayvertv;

import android.os.Bundle;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Teclado de PIN de 4 dígitos.
 *   mode=set: cria o PIN (novo + confirmação); se já existe um, pede o atual antes.
 *   mode=unlock: pede o PIN e então faz then=toggle (liga/desliga o controle) ou then=remove.
 */
public class PinActivity extends AppCompatActivity {

    private static final int LENGTH = 4;
    private static final int STEP_CHECK = 0, STEP_NEW = 1, STEP_CONFIRM = 2;

    private TextView title, digits;
    private final StringBuilder typed = new StringBuilder();
    private int step;
    private String first;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_pin);
        title = findViewById(R.id.pinTitle);
        digits = findViewById(R.id.pinDigits);
        GridLayout grid = findViewById(R.id.pinGrid);
        // Eleven keys in this order; press() recognises backspace by this exact ⌫ character, so
        // both places must change together.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0"};
        for (String k : keys) {
            Button key = new Button(this);
            key.setText(k);
            key.setOnClickListener(v -> press(k));
            grid.addView(key);
        }
        boolean hasPin = !Prefs.pinHash(this).isEmpty();
        // Only mode=set with no saved PIN skips the check. mode=set with a PIN, and every other
        // mode, asks for the current PIN first.
        setStep("set".equals(getIntent().getStringExtra("mode")) && !hasPin ? STEP_NEW : STEP_CHECK);
    }

    private void setStep(int s) {
        step = s;
        // Clearing here means digits from a wrong or finished entry never carry into the next
        // step.
        typed.setLength(0);
        digits.setText("");
        title.setText(s == STEP_CHECK ? R.string.pin_enter : s == STEP_NEW ? R.string.pin_new : R.string.pin_confirm);
    }

    private void press(String k) {
        if ("⌫".equals(k)) {
            if (typed.length() > 0) typed.setLength(typed.length() - 1);
        } else if (typed.length() < LENGTH) {
            typed.append(k);
        }
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < typed.length(); i++) dots.append('●');
        digits.setText(dots);
        // Reaching four digits submits at once, with no confirm key. done() then resets the buffer
        // through setStep or closes the activity.
        if (typed.length() == LENGTH) done(typed.toString());
    }

    private void done(String pin) {
        if (step == STEP_NEW) {
            first = pin;
            setStep(STEP_CONFIRM);
        } else if (step == STEP_CONFIRM) {
            // On a mismatch the user goes back to typing the new PIN, not just the confirmation.
            if (pin.equals(first)) {
                Prefs.setPinHash(this, Parental.hash(pin));
                toast(R.string.pin_ok);
                finish();
            } else {
                toast(R.string.pin_wrong);
                setStep(STEP_NEW);
            }
        } else if (!Parental.pinOk(this, pin)) {
            toast(R.string.pin_wrong);
            setStep(STEP_CHECK);
        } else if ("toggle".equals(getIntent().getStringExtra("then"))) {
            boolean on = !Prefs.parentalOn(this);
            Prefs.setParentalOn(this, on);
            toast(on ? R.string.parental_enabled : R.string.parental_disabled);
            finish();
        } else if ("remove".equals(getIntent().getStringExtra("then"))) {
            // Callers read an empty hash as no PIN, so this also makes Parental.locked return
            // false.
            Prefs.setPinHash(this, "");
            toast(R.string.pin_removed);
            finish();
        } else {
            // A correct PIN with no toggle or remove action leads on to choosing a new PIN.
            setStep(STEP_NEW);
        }
    }

    private void toast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }
}
