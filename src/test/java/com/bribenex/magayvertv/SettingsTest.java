/*
 * Exercises SettingsActivity and PinActivity against values stored through Prefs. Fields start
 * from saved values, Save validates and persists them, Reset only refills the form, the Xtream
 * dialog composes a playlist URL from its three answers, and the parental button steps through
 * setting, toggling, changing and removing a PIN. The PIN test runs in order, each step depending
 * on the last, and opens MainActivity to check that the adult group asks for that PIN. Dialog
 * answers and toasts go through TestSupport helpers.
 */
package com.bribenex.magayvertv;

import static com.bribenex.magayvertv.TestSupport.answer;
import static com.bribenex.magayvertv.TestSupport.row;
import static com.bribenex.magayvertv.TestSupport.startMain;
import static com.bribenex.magayvertv.TestSupport.text;
import static com.bribenex.magayvertv.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Jobs 12 to 14: the settings screen, the Xtream account and the parental PIN. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static CheckBox box(SettingsActivity s, int id) {
        return s.findViewById(id);
    }

    @Test public void settingsShowSaveAndReset() throws Exception {
        // Activates the app so the licence line shows an expiry date rather than the no-licence
        // text seen in the Xtream test.
        TestSupport.activate();
        android.content.Context c = TestSupport.context();
        Prefs.setPlaylistUrl(c, "http://saved.test/list.m3u");
        Prefs.setAutoUpdate(c, false);
        Prefs.setBootStart(c, true);
        // Creates a cached playlist file so the test can see Save delete it.
        File cache = new File(c.getFilesDir(), "playlist.m3u");
        assertTrue(cache.createNewFile());

        SettingsActivity s = settings();
        EditText url = s.findViewById(R.id.playlistUrl);
        assertEquals("http://saved.test/list.m3u", url.getText().toString());
        assertFalse(box(s, R.id.autoUpdate).isChecked());
        assertTrue(box(s, R.id.bootStart).isChecked());
        // EPG auto-update was never set and starts checked.
        assertTrue(box(s, R.id.epgAuto).isChecked());
        // The expected date is formatted from LicenseManager.expiry as dd/MM/yyyy in the default
        // locale.
        String day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(LicenseManager.expiry(c)));
        assertEquals(s.getString(R.string.license_until, day), text(s, R.id.licenseInfo));

        // Reset puts the default URL in the field but saves nothing.
        s.findViewById(R.id.btnReset).performClick();
        assertEquals("https://playlist.example/superflix.m3u", url.getText().toString());
        assertEquals("http://saved.test/list.m3u", Prefs.playlistUrl(c));

        // A blank URL is refused: a toast shows, the changed box is not saved and the screen stays
        // open.
        url.setText("   ");
        box(s, R.id.autoUpdate).setChecked(true);
        s.findViewById(R.id.btnSave).performClick();
        assertEquals(s.getString(R.string.url_required), toast());
        assertFalse(Prefs.autoUpdate(c));
        assertFalse(s.isFinishing());

        url.setText("http://new.test/x.m3u");
        box(s, R.id.bootStart).setChecked(false);
        box(s, R.id.epgAuto).setChecked(false);
        // A valid Save stores the URL and all three boxes, deletes the cached playlist and closes
        // the screen.
        s.findViewById(R.id.btnSave).performClick();
        assertEquals("http://new.test/x.m3u", Prefs.playlistUrl(c));
        assertTrue(Prefs.autoUpdate(c));
        assertFalse(Prefs.bootStart(c));
        assertFalse(Prefs.epgAuto(c));
        assertFalse(cache.exists());
        assertTrue(s.isFinishing());
    }

    @Test public void xtreamDialogBuildsTheGetPhpUrl() {
        SettingsActivity s = settings();
        assertEquals(s.getString(R.string.license_none), text(s, R.id.licenseInfo));
        EditText url = s.findViewById(R.id.playlistUrl);
        s.findViewById(R.id.btnXtream).performClick();
        // Answers server, user and password, in that order.
        answer(DialogInterface.BUTTON_POSITIVE, "http://srv.test:8080/", "joão silva", "p&ss=1");
        // The trailing slash is not doubled, and user and password are percent-encoded as UTF-8,
        // with a space as %20 rather than +, and & and = escaped.
        assertEquals("http://srv.test:8080/get.php?username=jo%C3%A3o%20silva&password=p%26ss%3D1"
                + "&type=m3u_plus&output=ts", url.getText().toString());
        assertEquals(s.getString(R.string.xtream_added), toast());

        s.findViewById(R.id.btnXtream).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, "http://", "a", "b");
        assertEquals(s.getString(R.string.url_required), toast());
        assertTrue(url.getText().toString().startsWith("http://srv.test:8080/get.php"));
    }

    private static PinActivity pin(Intent intent) {
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    /**
     * Presses the keypad button whose text is each digit in turn; a PIN entry is taken after four
     * digits, so "12341234" is entry and confirmation in one call.
     */
    private static void type(PinActivity p, String digits) {
        ViewGroup grid = p.findViewById(R.id.pinGrid);
        for (char d : digits.toCharArray()) TestSupport.child(grid, String.valueOf(d)).performClick();
    }

    @Test public void parentalPinIsSetCheckedAndGuardsAdultChannels() throws Exception {
        SettingsActivity s = settings();
        // With no PIN stored, the button shows a hint and opens PinActivity to create one.
        s.findViewById(R.id.btnParental).performClick();
        assertEquals(s.getString(R.string.parental_setup_hint), toast());
        PinActivity set = pin(shadowOf(s).getNextStartedActivity());
        assertEquals(s.getString(R.string.pin_new), text(set, R.id.pinTitle));
        type(set, "1234");
        assertEquals(s.getString(R.string.pin_confirm), text(set, R.id.pinTitle));
        // A mismatched confirmation shows an error and starts over at the new-PIN step.
        type(set, "1235");
        assertEquals(s.getString(R.string.pin_wrong), toast());
        assertEquals(s.getString(R.string.pin_new), text(set, R.id.pinTitle));
        type(set, "12341234");
        assertEquals(s.getString(R.string.pin_ok), toast());
        assertTrue(set.isFinishing());

        // With a PIN set, the button opens a dialog whose message shows parental control as off;
        // positive toggles it after a correct PIN.
        s.findViewById(R.id.btnParental).performClick();
        assertEquals(s.getString(R.string.parental_state, s.getString(R.string.parental_off)),
                ((TextView) TestSupport.dialog().findViewById(android.R.id.message)).getText().toString());
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        PinActivity toggle = pin(shadowOf(s).getNextStartedActivity());
        // A wrong PIN leaves parental control off, and the same screen accepts another try.
        type(toggle, "9999");
        assertEquals(s.getString(R.string.pin_wrong), toast());
        assertFalse(Prefs.parentalOn(s));
        type(toggle, "1234");
        assertEquals(s.getString(R.string.parental_enabled), toast());
        assertTrue(Prefs.parentalOn(s));

        s.findViewById(R.id.btnParental).performClick();
        // Neutral changes the PIN: the current PIN first, then the new PIN and its confirmation.
        TestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        PinActivity change = pin(shadowOf(s).getNextStartedActivity());
        assertEquals(s.getString(R.string.pin_enter), text(change, R.id.pinTitle));
        type(change, "1234");
        type(change, "56785678");
        assertTrue(Parental.pinOk(s, "5678"));
        assertFalse(Parental.pinOk(s, "1234"));

        try (TestSupport.Server server = new TestSupport.Server()) {
            // Parental control is now on, so the adult group needs the PIN while the open channel
            // starts at once.
            MainActivity main = startMain(server, "#EXTM3U\n"
                    + "#EXTINF:-1 group-title=\"Canais | Abertos\",Canal Livre\nhttp://127.0.0.1:1/livre\n"
                    + "#EXTINF:-1 group-title=\"Adultos XXX\",Canal X\nhttp://127.0.0.1:1/x\n");
            row(main.findViewById(R.id.list), 0).performClick();
            assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            row(main.findViewById(R.id.list), 1).performClick();
            assertEquals(s.getString(R.string.locked_title),
                    ((TextView) TestSupport.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // The old PIN no longer works: the error toast shows and no player starts.
            answer(DialogInterface.BUTTON_POSITIVE, "1234");
            assertEquals(s.getString(R.string.pin_wrong), toast());
            assertNull(shadowOf(main).getNextStartedActivity());
            row(main.findViewById(R.id.list), 1).performClick();
            // The new PIN unlocks the channel and puts it in the queue.
            answer(DialogInterface.BUTTON_POSITIVE, "5678");
            assertEquals("Canal X", PlaybackQueue.current().name);
            assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        s.findViewById(R.id.btnParental).performClick();
        // Negative removes the PIN once it is entered; the stored hash is then empty, and the
        // adult channel still in the queue is no longer locked.
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        type(pin(shadowOf(s).getNextStartedActivity()), "5678");
        assertEquals(s.getString(R.string.pin_removed), toast());
        assertEquals("", Prefs.pinHash(s));
        assertFalse(Parental.locked(s, PlaybackQueue.current()));
    }
}
