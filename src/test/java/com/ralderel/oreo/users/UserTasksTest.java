/*
 * Login tests against TestSupport.Server. An account is first registered to obtain its token, and
 * then the test logs out. It then tries a wrong password (server's error toast, no token), the
 * right one (the stored token and current user equal the registered token) and a stopped server
 * (no-connection toast). Each step completes later, so the test polls with waitFor on a toast or a
 * preference.
 */
package com.ralderel.oreo.users;

import static com.ralderel.oreo.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserTasksTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads the token from the private preference file UserDirector.PREF; an empty string means no
     * token is stored.
     */
    private static String token(Activity a) {
        return a.getSharedPreferences(UserDirector.PREF, 0).getString(UserDirector.PREF_AUTH_TOKEN, "");
    }

    /**
     * Returns as soon as any toast exists, so an old toast must be cleared with ShadowToast.reset
     * first or the wait ends at once.
     */
    private static void waitForToast() throws InterruptedException {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private static String register(String email) throws InterruptedException {
        final Activity a = activity();
        UserDirector.getInstance().register(a, email, "secret1", UserDirector.GENDER_FEMALE, "1990-1-2");
        // A successful register finishes the activity, which marks when the token has been saved.
        waitFor(() -> a.isFinishing());
        return token(a);
    }

    @Test
    public void loginStoresTheTokenWithTheRightPasswordAndShowsTheServersErrorOrNoConnectionOtherwise() throws Exception {
        final String registered = register("bob@example.com");
        final Activity a = activity();
        // Logging out first is why the token reads "" after the failed login.
        UserDirector.getInstance().logout(a);

        UserDirector.getInstance().loginEmail(a, "bob@example.com", "wrong-password");
        waitForToast();
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", token(a));

        UserDirector.getInstance().loginEmail(a, "bob@example.com", "secret1");
        waitFor(() -> registered.equals(token(a)));
        // The login must give back the same token that register saved, and the current user must
        // carry it.
        assertEquals(registered, UserDirector.getInstance().getCurrentUser().getAuthentication());

        server.stop();
        // The toast from the successful step is cleared, so waitForToast waits for the new one.
        ShadowToast.reset();
        UserDirector.getInstance().loginEmail(a, "bob@example.com", "secret1");
        waitForToast();
        assertEquals(a.getString(R.string.warn_cannot_connect), ShadowToast.getTextOfLatestToast());
    }
}
