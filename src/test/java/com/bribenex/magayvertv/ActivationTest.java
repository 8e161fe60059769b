/*
 * Robolectric tests of the activation screen. One test drives the copy, send and activate buttons
 * and then back. The other activates with a term of -2, starts the main screen, checks that it
 * hands off to activation, and checks that activation shows the expiry date.
 */
package com.bribenex.magayvertv;

import static com.bribenex.magayvertv.TestSupport.text;
import static com.bribenex.magayvertv.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Job 1: the activation screen. No key is made: the valid-key branch is reached in no test. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Test public void activationScreenCopiesSendsAndRejects() {
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        String id = LicenseManager.deviceId(a);
        // The displayed id must equal LicenseManager.deviceId for the same context.
        assertEquals(id, text(a, R.id.deviceId));

        a.findViewById(R.id.btnCopyId).performClick();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.id_copied), toast());

        a.findViewById(R.id.btnWhatsapp).performClick();
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        // The message is the id-filled string, encoded with Uri.encode and appended as the link's
        // text parameter.
        assertEquals("https://wa.me/10000000000?text=" + Uri.encode(a.getString(R.string.whatsapp_msg, id)),
                wa.getDataString());
        // checkActivities(true) makes Robolectric refuse activities with no resolver. The second
        // tap therefore takes the missing-app branch and toasts instead.
        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(R.id.btnWhatsapp).performClick();
        assertEquals(a.getString(R.string.whatsapp_missing), toast());

        // Three keys that must all fail: one built with this device's id and a zero last field,
        // one for another device, and an empty one. errorMsg is hidden first, so each VISIBLE
        // result comes from that attempt.
        for (String key : new String[] {"30-PRO-" + id + "-000000", "30-PRO-OTHERDEVICE-000000", ""}) {
            a.findViewById(R.id.errorMsg).setVisibility(View.GONE);
            ((EditText) a.findViewById(R.id.licenseKey)).setText(key);
            a.findViewById(R.id.btnActivate).performClick();
            assertEquals(key, View.VISIBLE, a.findViewById(R.id.errorMsg).getVisibility());
        }
        assertFalse(a.isFinishing());
        // Failed attempts must not leave a stored activation behind.
        assertFalse(LicenseManager.isActivated(a));

        // Back on this screen finishes it.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void pastExpiryIsShownAfterTheLauncherSendsItBack() {
        LicenseManager.activate(TestSupport.context(), -2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // With the term already past, the launcher goes to activation instead of showing channels.
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());

        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        // The expected text uses dd/MM/yyyy in the default locale, from LicenseManager.expiry, and
        // must match what the screen shows.
        String day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                .format(new Date(LicenseManager.expiry(a)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.expiredInfo).getVisibility());
        assertEquals(a.getString(R.string.expired_on, day), text(a, R.id.expiredInfo));
    }
}
