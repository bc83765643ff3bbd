/*
 * Drives the home screen's online account flows under Robolectric against StandInServer:
 * registration with its form checks, login with a saved encrypted password, moving an existing
 * account onto the device, password resets, a second account on a device that already has one, and
 * a friend invite link. Each test opens HomeActivity through start(), reaches the dialogs through
 * multiplayer() and presses their buttons with Screens.click. Server replies come back
 * asynchronously, so the tests wait on them with waitFor or waitForMessage.
 * OnlineJobsTest.registeredPlayer makes accounts directly on the server, and
 * AuthTokenFetcher.getToken checks a password against it without the UI.
 */
package com.norrato.cribbage;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.norrato.cribbage.Screens.click;
import static com.norrato.cribbage.Screens.idle;
import static com.norrato.cribbage.Screens.latest;
import static com.norrato.cribbage.Screens.message;
import static com.norrato.cribbage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The online account from the home screen's Multiplayer button, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * One server instance serves every test of the class, so usernames carry a numeric suffix from
     * the player id or System.nanoTime to keep them distinct.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    private final CribbageApp app = (CribbageApp) RuntimeEnvironment.getApplication();
    /**
     * The app keeps playerId, the name, email, registration flags and the saved password here; the
     * tests read these keys and also seed them before start.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by each test through start(); multiplayer() clicks its Multiplayer button.
     */
    private HomeActivity home;

    @Test
    public void registerAndLogIn() throws Exception {
        home = start(new Intent());
        waitFor(() -> prefs.getLong("playerId", 0) > 0);   // m=newPlayer gave the device a player id
        long id = prefs.getLong("playerId", 0);
        String name = "ann" + id;
        // Opens Multiplayer, accepts the network warning, then accepts "Registration Required" to
        // reach the form.
        AlertDialog form = registrationForm();
        form.findViewById(R.id.fb_login_button).performClick(); // nobody signs in to Facebook: the form stays
        assertTrue(form.isShowing());
        // Each row holds username, password, confirmation, email and the expected toast, and
        // breaks one rule: the empty name, pw1 against pw2, the two-character "pw", and "a@b".
        String[][] refused = {{"", "pw1", "pw1", "a@b.example", "Username must be at least 3 characters."},
                {name, "pw1", "pw2", "a@b.example", "Password and Confirmation must match."},
                {name, "pw", "pw", "a@b.example", "Passwords must be at least 3 characters."},
                {name, "pw1", "pw1", "a@b", "Please provide a valid email address."}};
        for (String[] fields : refused) {
            fill(registrationForm(), R.id.username_edit, fields[0], R.id.password_edit, fields[1], R.id.passwordConf_edit, fields[2], R.id.email_edit, fields[3]);
            click(BUTTON_POSITIVE);
            // The toast is read straight after the click with no wait, so these refusals come from
            // the form itself, not from the server.
            assertEquals(fields[4], ShadowToast.getTextOfLatestToast());
        }
        // The username is not set here; the check on name_preference below relies on the form
        // still holding name. "pw 1" passes the local checks even with its space, and "ann@mail"
        // passes them too, leaving the refusal to the server.
        fill(registrationForm(), R.id.password_edit, "pw 1", R.id.passwordConf_edit, "pw 1", R.id.email_edit, "ann@mail");
        click(BUTTON_POSITIVE);                              // the stand-in refuses the address
        // Matched by prefix against the latest dialog's message, once the server's reply arrives.
        waitForMessage("Invalid email address provided.");
        // Only the email changes; password and confirmation keep "pw 1".
        fill(registrationForm(), R.id.email_edit, name + "@mail.example");
        click(BUTTON_POSITIVE);
        waitForMessage("An email will be sent");
        assertEquals(name, prefs.getString("name_preference", ""));
        assertEquals(name + "@mail.example", prefs.getString("email_preference", ""));
        assertTrue(prefs.getBoolean("registrationExists", false));
        // Registering keeps the id the device got earlier rather than issuing a new one.
        assertEquals(id, prefs.getLong("playerId", 0));

        multiplayer();                                       // now the login dialog
        AlertDialog login = latest();
        login.findViewById(R.id.fb_login_button).performClick();
        // The login dialog comes filled with the registered username.
        assertEquals(name, ((TextView) login.findViewById(R.id.username_edit)).getText().toString());
        click(BUTTON_POSITIVE);                              // no password
        // Read at once, as with the form: the empty password is refused locally.
        assertEquals("Invalid account information. Password too short.", ShadowToast.getTextOfLatestToast());
        multiplayer();
        // Fills login, the dialog from the first opening, so this relies on Multiplayer showing
        // that same dialog again.
        fill(login, R.id.password_edit, "pw 1");
        ((CheckBox) login.findViewById(R.id.chk_savePass)).setChecked(true);
        click(BUTTON_POSITIVE);
        // Login completes asynchronously, so the test waits for the next started activity.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ShowGamesListTabHostActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getConnection().isConnected());
        // trim() removes only leading and trailing whitespace from the decrypted text, so the
        // inner space of "pw 1" survives the comparison.
        assertEquals("pw 1", CryptoUtil.decrypt("PLACEHOLDER_KEY1", prefs.getString("savedPasswordENC_v2", "")).trim());
        // The password appears in prefs only in its encrypted form.
        assertFalse(prefs.contains("savedPassword"));
        app.getConnection().disconnect();                    // (LobbyTest drops a connection and sees it come back)
    }

    @Test
    public void transferWrongPasswordAndResets() throws Exception {
        // Taking nanoTime modulo 1000000 gives at most six digits, as in "bo123456"; the two calls
        // differ, so the names differ too.
        String name = "bo" + System.nanoTime() % 1000000, forgotten = "eve" + System.nanoTime() % 1000000;
        long id = OnlineJobsTest.registeredPlayer(name, "old pw");   // accounts made on another device
        // A second account, so the reset by username below cannot touch the password of name.
        long forgottenId = OnlineJobsTest.registeredPlayer(forgotten, "old pw");
        home = start(new Intent());
        waitFor(() -> prefs.getLong("playerId", 0) > 0);
        loginToRegister();
        click(BUTTON_NEUTRAL);                               // Forgot Password with no username
        // Read at once: an empty username is refused before anything is sent.
        assertEquals("You must provide a username.", ShadowToast.getTextOfLatestToast());
        loginToRegister();
        fill(latest(), R.id.username_edit, forgotten);
        click(BUTTON_NEUTRAL);                               // m=resetPass for that name
        waitForMessage("Your request to reset your password was successful.");
        // The old password no longer gets a token after the reset.
        assertDenied(forgottenId, "old pw");

        loginToRegister();
        fill(latest(), R.id.username_edit, name, R.id.password_edit, "old pw");
        click(BUTTON_POSITIVE);                              // m=transRegister
        waitForMessage("Your account has now been setup on this device.");
        // The device's playerId changes from the one it got at start to the transferred account's
        // id.
        assertEquals(id, prefs.getLong("playerId", 0));
        assertEquals(name, prefs.getString("name_preference", ""));
        assertTrue(prefs.getBoolean("registrationCompleted", false));
        click(BUTTON_POSITIVE);                              // on to the login dialog

        // Only the password is filled; the username is not set in this step.
        fill(latest(), R.id.password_edit, "wrong pw");
        click(BUTTON_POSITIVE);
        waitForMessage("Your login failed due to an invalid password.");
        click(BUTTON_NEUTRAL);                               // Forgot Password: m=resetPass for the player id
        waitForMessage("Your request to reset your password was successful.");
        // This time the reset went by player id, and the old password fails again.
        assertDenied(id, "old pw");
    }

    @Test
    public void newAccountOnADeviceWithAnAccountLeavesThatAccount() throws Exception {
        // Taking nanoTime modulo 100000 gives at most five digits per name.
        String old = "fay" + System.nanoTime() % 100000, name = "gus" + System.nanoTime() % 100000;
        long id = OnlineJobsTest.registeredPlayer(old, "old pw");   // the device's account, before a reinstall
        // commit() writes synchronously, so HomeActivity already sees this device's registration
        // when it is created.
        prefs.edit().putLong("playerId", id).putString("name_preference", old).putBoolean("registrationExists", true).commit();
        home = start(new Intent());
        multiplayer();
        click(AlertDialog.BUTTON_NEGATIVE);                  // "New"
        // All four registration fields are filled, so the form passes its local checks.
        fill(latest(), R.id.username_edit, name, R.id.password_edit, "new pw", R.id.passwordConf_edit, "new pw",
                R.id.email_edit, name + "@mail.example");
        click(BUTTON_POSITIVE);
        waitForMessage("An email will be sent");
        // The new account gets its own id, replacing the old one on the device.
        assertTrue(prefs.getLong("playerId", 0) != id);
        // getToken throws CribbageException on a refused password, as assertDenied relies on, so
        // returning normally shows the old account still accepts "old pw".
        AuthTokenFetcher.getToken(id, "old pw", true, 1, 35, false, "d1");   // the old account keeps its password
    }

    @Test
    public void friendInviteLinkSendsTheRequest() throws Exception {
        long inviter = OnlineJobsTest.registeredPlayer("cy" + System.nanoTime() % 1000000, "pw1");
        String name = "di" + System.nanoTime() % 1000000;
        // The device is seeded as the registered player, so the invite does not lead to the
        // registration form.
        prefs.edit().putLong("playerId", OnlineJobsTest.registeredPlayer(name, "pw1")).putString("name_preference", name).commit();
        Bundle link = new Bundle();
        // The link carries referral as the inviter's player id, u as the name the dialog shows and
        // g as the invite's key.
        link.putString("target_url", "https://invite.example/?referral=" + inviter + "&u=cyd&g=g1");
        link.putBundle("extras", new Bundle());
        home = start(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", link));
        // The dialog names the player from u ("cyd"), not the inviter's registered name.
        waitForMessage("Cribbage Pro player 'cyd' invited you");
        click(BUTTON_POSITIVE);                              // Request: m=freq
        // The request goes over the network, so the test waits for its toast.
        waitFor(() -> "Friend request sent.".equals(ShadowToast.getTextOfLatestToast()));
        // The invite's g value is recorded between bars: g=g1 gives "|g1|".
        assertEquals("|g1|", prefs.getString("HAS_NOTIFIED_APP_INVITE", ""));
    }

    private HomeActivity start(Intent intent) {
        // Committed before the activity is built so that onCreate already reads it.
        prefs.edit().putBoolean("GAME_OVERVIEW_SHOWN", true).commit();   // no welcome dialog
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** "Registration Required", then the registration form. */
    private AlertDialog registrationForm() {
        multiplayer();
        click(BUTTON_POSITIVE);
        return latest();
    }

    /** The form's "Already Registered": the login to register. */
    private void loginToRegister() {
        // Clicking neutral on the form is "Already Registered", which opens the login to register.
        registrationForm();
        click(BUTTON_NEUTRAL);
    }

    private static void assertDenied(long id, String password) throws Exception {
        try {
            AuthTokenFetcher.getToken(id, password, true, 1, 35, false, "d1");
            // fail throws AssertionError, which the CribbageException catch below does not take,
            // so a password that still works fails the test.
            fail("the old password still works");
        } catch (CribbageException denied) {
            // the stand-in mailed a new one
        }
    }

    /** The Multiplayer button and its network warning. */
    private void multiplayer() {
        home.findViewById(R.id.btnMulti).performClick();
        // Runs the work the click posted to the main looper, so the warning dialog exists before
        // it is accepted.
        idle();
        click(BUTTON_POSITIVE);
    }

    private static void fill(AlertDialog dialog, Object... idsAndTexts) {
        // Arguments come in pairs of view id and text, e.g. (R.id.email_edit, "x") sets one field;
        // an odd count fails at i + 1.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static void waitForMessage(String start) throws InterruptedException {
        // message is null until the latest dialog has one, so the null check comes before
        // startsWith.
        waitFor(() -> message(ShadowDialog.getLatestDialog()) != null && message(ShadowDialog.getLatestDialog()).startsWith(start));
    }
}
