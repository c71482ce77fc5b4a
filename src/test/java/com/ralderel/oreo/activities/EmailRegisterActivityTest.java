/*
 * Drives the email registration screen, reached from the settings screen's register row, against
 * the server rule. form builds a fresh activity from the captured intent and fills the three text
 * fields, register taps the button and returns the toast it raised, and token reads the stored
 * auth token. One test walks the form's checks in turn and confirms nothing is stored. The other
 * registers a valid form, checks that the token lands in both the preferences and the current
 * user, then repeats the email to see the server's error toast.
 */
package com.ralderel.oreo.activities;

import static com.ralderel.oreo.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.users.UserDirector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EmailRegisterActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        // The intent is captured once per test so every form call starts an activity the same way
        // the settings row does.
        SettingActivity settings = StickerManageActivityTest.settings();
        settings.findViewById(R.id.setting_register_email).performClick();
        intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(EmailRegisterActivity.class.getName(), intent.getComponent().getClassName());
    }

    private EmailRegisterActivity form(String email, String password1, String password2) {
        // Each call builds and sets up a new activity, so input or a chosen gender never carries
        // over from one form call to another.
        EmailRegisterActivity a = Robolectric.buildActivity(EmailRegisterActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.email_register_email)).setText(email);
        ((EditText) a.findViewById(R.id.email_register_password_1)).setText(password1);
        ((EditText) a.findViewById(R.id.email_register_password_2)).setText(password2);
        return a;
    }

    /** Taps the register button; the toast it shows, if any. */
    private static String register(EmailRegisterActivity a) {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its label text rather than an id; found.get(0) throws if no view
        // carries that text.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.txt_register), View.FIND_VIEWS_WITH_TEXT);
        // Resetting first makes a null result mean this tap raised no toast, rather than returning
        // one left by an earlier tap.
        ShadowToast.reset();
        found.get(0).performClick();
        // Idling the main looper runs anything the click posted before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String token(EmailRegisterActivity a) {
        // The "" default makes an empty string mean no token has been stored.
        return a.getSharedPreferences(UserDirector.PREF, 0).getString(UserDirector.PREF_AUTH_TOKEN, "");
    }

    @Test
    public void eachCheckShowsItsMessageAndSendsNothing() {
        // Each form passes every check up to one, so the message shows which check fails: an email
        // without a domain, mismatched passwords, empty passwords, then a three-letter password.
        assertEquals("You email is invalid.", register(form("ann@", "secret1", "secret1")));
        assertEquals("Your passwords donot match.", register(form("ann@example.com", "secret1", "secret2")));
        assertEquals("Passwords can't be empty", register(form("ann@example.com", "", "")));
        assertEquals("Password must contains at least 6 characters", register(form("ann@example.com", "abc", "abc")));
        // This activity is reused so the gender tap below survives and the birthdate check is
        // reached next.
        EmailRegisterActivity a = form("ann@example.com", "secret1", "secret1");
        assertEquals("Please specify your gender.", register(a));
        a.findViewById(R.id.email_register_female_button).performClick();
        assertEquals("Please specify your birthdate", register(a));
        assertFalse(a.isFinishing());
        // No token after all six failures shows none of them ended in a stored registration.
        assertEquals("", token(a));
    }

    @Test
    public void aValidFormRegistersAndStoresTheTokenAndTheSameEmailAgainShowsTheServersError() throws Exception {
        final EmailRegisterActivity a = form("bob@example.com", "secret1", "secret1");
        a.findViewById(R.id.email_register_male_button).performClick();
        a.findViewById(R.id.email_register_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March and the field below reads
        // 1990-3-7, with no zero padding.
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-3-7", ((TextView) a.findViewById(R.id.email_register_birthday)).getText().toString());

        // Null means the tap raised no toast; success shows only later as the activity finishing,
        // so the test polls for it.
        assertNull(register(a));
        waitFor(() -> a.isFinishing());
        assertFalse(token(a).isEmpty());
        assertEquals(token(a), UserDirector.getInstance().getCurrentUser().getAuthentication());

        final EmailRegisterActivity again = form("bob@example.com", "secret2", "secret2");
        again.findViewById(R.id.email_register_female_button).performClick();
        // onDateSet is called directly with month 0, January, skipping the dialog.
        again.onDateSet(null, 1991, 0, 1);
        // The returned toast is ignored because the server's answer arrives later; register's
        // reset still clears the old toast, so the wait below sees only the new one.
        register(again);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Email has already been taken", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }
}
