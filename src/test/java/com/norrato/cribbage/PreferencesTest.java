/*
 * Drives the Preferences activity under Robolectric, opening it either with a boolean launch extra
 * or through the home screen's settings button. Each test then taps preferences by key, answers
 * the dialogs they open, and checks what arrives in the default SharedPreferences, in the local
 * statistics database, or on the server run by the StandInServer rule. Helpers find a preference
 * row by key in a ListView, type into and confirm the dialog on top, and write a freshly
 * registered player's id and name into the preferences before the activity opens. Each step that
 * starts background work is followed by waitFor, because toasts and stored values appear only
 * after that work posts back to the main looper.
 */
package com.norrato.cribbage;

import static com.norrato.cribbage.Screens.idle;
import static com.norrato.cribbage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.Avatar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen through the real Preferences, its dialogs and tasks, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * As a ClassRule the server is started once for every test in the class, and each account test
     * registers its player against it.
     */
    @ClassRule public static StandInServer server = new StandInServer();
    /**
     * Static, so the count carries over between tests even though JUnit makes a new instance for
     * each one; successive register() calls give pref1, pref2 and so on, and no two players clash
     * on the server.
     */
    private static int players;
    /**
     * This is the same default preferences file the app reads, so values written here are visible
     * to Preferences and HomeActivity, and values they write can be read back here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void eachExtraOpensItsSectionAndGameOptionsAreStoredAsTheGameReadsThem() {
        // Each launch extra should open the nested screen whose key matches it.
        assertEquals("account_options", open("launch_account_options").getPreferenceScreen().getKey());
        assertEquals("styles", open("launch_styles").getPreferenceScreen().getKey());
        Preferences preferences = open("launch_game_options");
        assertEquals("game_options", preferences.getPreferenceScreen().getKey());
        // The difficulty preference opens a framework list dialog, and row 2 of that list is
        // stored as the string "2".
        click(preferences, "difficulty_preference");
        Screens.click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
        // The two checkboxes start unset, so a single click on each stores true.
        click(preferences, "count_preference");
        click(preferences, "mug_preference");
        assertEquals("2", prefs.getString("difficulty_preference", "1"));
        assertTrue(prefs.getBoolean("count_preference", false) && prefs.getBoolean("mug_preference", false));
        // an avatar default given as a numeric string reads as its number
        assertEquals(2, new AvatarPreference(preferences).onGetDefaultValue(preferences.getResources().obtainTypedArray(R.array.values_board), 2));
    }

    @Test
    public void stylesStoreTheCardBackIndexAndTheBoard() {
        Preferences preferences = open("launch_styles");
        ((Gallery) preferences.getListView().getChildAt(0).findViewById(R.id.galleryview)).setSelection(3);
        // The gallery's selection listener runs from the main looper, so it has to idle before
        // cardback_preference holds the index.
        idle();
        assertEquals(3, prefs.getInt("cardback_preference", 0));
        click(preferences, "board_preference");
        ListView boards = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The board choices are drawn by ImageListAdapter and not by plain text rows.
        assertTrue(boards.getAdapter() instanceof ImageListAdapter);
        Screens.click(boards, 2);
        // The board is stored as the index in string form, while the card back above is stored as
        // an int.
        assertEquals("2", prefs.getString("board_preference", "0"));
    }

    @Test
    public void customAvatarsFromTheEditorAndFromAPicture() throws Exception {
        // Account actions need a player id and name in the preferences, so the player is
        // registered first.
        register();
        Preferences preferences = open("launch_account_options");
        click(preferences, "customized_customavatar_preference");
        // The recorded intent is used twice: once to build the editor, and again to deliver the
        // editor's result back to Preferences.
        ShadowActivity.IntentForResult edit = shadowOf(preferences).getNextStartedActivityForResult();
        AvatarEditorActivity editor = Robolectric.buildActivity(AvatarEditorActivity.class, edit.intent).setup().get();
        idle();
        // Grid position 3 becomes the head part of the avatar id, as the getHead check on the
        // returned bytes shows.
        Screens.click((AdapterView<?>) editor.findViewById(R.id.gridview), 3);
        editor.findViewById(R.id.saveButton).performClick();
        Intent saved = shadowOf(editor).getResultIntent();
        // Delivering the editor's result stores the returned AVATAR_ID bytes as hex and sets
        // doPlayerUpdate.
        shadowOf(preferences).receiveResult(edit.intent, shadowOf(editor).getResultCode(), saved);
        assertEquals(CryptoUtil.toHex(saved.getByteArrayExtra("AVATAR_ID")), prefs.getString("customavatar_image_id", null));
        assertEquals(3, new Avatar(saved.getByteArrayExtra("AVATAR_ID")).getHead());
        assertTrue(prefs.getBoolean("doPlayerUpdate", false));   // the next home start sends it (m=updPlayer)
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The flag is cleared only by the home screen's start, so waiting for it to turn false
        // shows that the update went out.
        waitFor(() -> !prefs.getBoolean("doPlayerUpdate", true));
        // a part the editor never names still draws (as nothing)
        assertEquals(4, Preferences.decodeSampledBitmapFromResource(editor.getResources(), 0, 4, 4).getWidth());

        // A real 8x8 PNG in the cache dir serves as the picked picture and is handed back as a
        // file Uri.
        File picture = new File(preferences.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(preferences, "customavatar_preference");
        Intent pick = shadowOf(preferences).getNextStartedActivityForResult().intent;
        // The custom avatar preference asks for a picture with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(preferences).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Whatever the picked file is called, its copy is stored under the fixed name
        // avatarImage.png in the app's files dir.
        assertEquals("avatarImage.png", prefs.getString("customavatar_preference", ""));
        assertTrue(preferences.getFileStreamPath("avatarImage.png").isFile());
        // backing out of the editor removes its avatar
        shadowOf(preferences).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        // A canceled editor result leaves the customized preference as an empty string but removes
        // the image id, so reading the id returns the null default.
        assertEquals("", prefs.getString("customized_customavatar_preference", null));
        assertNull(prefs.getString("customavatar_image_id", null));
    }

    @Test
    public void userNameIsCheckedLocallyThenByTheServer() throws Exception {
        String name = register();
        Preferences preferences = open("launch_account_options");
        click(preferences, "name_preference");
        // An empty name fails the local length check before any request is made, so the stored
        // name stays the registered one.
        type(android.R.id.edit, "");
        ok();
        assertEquals("Username must be at least 3 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(name, prefs.getString("name_preference", null));
        click(preferences, "name_preference");
        // Adding one character gives a name of the required length that no other player on the
        // server holds.
        type(android.R.id.edit, name + "x");
        ok();
        // The server's answer comes from background work, so the test runs the looper until the
        // acceptance toast appears.
        waitFor(() -> "Username accepted.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(name + "x", prefs.getString("name_preference", null));
    }

    @Test
    public void changedPasswordRefusesTheOldOneAtTheNextTokenRequest() throws Exception {
        register();
        long playerId = prefs.getLong("playerId", 0);
        Preferences preferences = open("launch_account_options");
        // The first round uses a wrong current password, which the server refuses, and the second
        // uses the right one. Each round resets the toast and waits for a new one, so the next
        // dialog opens only after the previous request has finished.
        for (String oldPassword : new String[] {"wrong", "secret"}) {
            ShadowToast.reset();
            click(preferences, "password_preference");
            type(R.id.password_edit, oldPassword);
            type(R.id.new_password_edit, "better");
            ok();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        // Only the toast from the second, correct round is checked.
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
        try {
            // A CribbageException from this request means the server now refuses the old password.
            AuthTokenFetcher.getToken(playerId, "secret", false, 1, 35, false, "d");
            fail("the old password still gives a token");
        } catch (CribbageException denied) {
            // refused as a wrong password
        }
        assertTrue(AuthTokenFetcher.getToken(playerId, "better", false, 1, 35, false, "d").length() > 0);
        // a password with the form's own characters arrives whole
        ShadowToast.reset();
        // In URL form encoding & separates fields and + decodes to a space, so getting a token
        // with exactly b&t+er shows that the new password was sent with both characters escaped.
        click(preferences, "password_preference");
        type(R.id.password_edit, "better");
        type(R.id.new_password_edit, "b&t+er");
        ok();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(AuthTokenFetcher.getToken(playerId, "b&t+er", false, 1, 35, false, "d").length() > 0);
    }

    @Test
    public void accountUpdateSendsTheNewEmailWithThePassword() throws Exception {
        register();
        Preferences preferences = open("launch_account_options");
        // The email is typed into one dialog and the current password into a second. The new
        // address is saved only after the server accepts the update.
        click(preferences, "email_preference");
        type(android.R.id.edit, "new@mail.example");
        ok();
        type(R.id.password_edit, "secret");
        ok();
        waitFor(() -> "new@mail.example".equals(prefs.getString("email_preference", null)));
    }

    @Test
    public void statisticsResetNeedsThePasswordAndClearsTheLocalStatistics() throws Exception {
        register();
        // The test builds db_stats itself, with one stats_local row of nonzero counters and one
        // stats row, so the reset has values to zero and a row to delete.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("db_stats", Activity.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE stats_local (statId INTEGER PRIMARY KEY, opponentType INTEGER, totalPlayed INTEGER, wins INTEGER, losses INTEGER, "
                + "highHand INTEGER, highPeg INTEGER, twentyeight INTEGER, twentynine INTEGER, skunk INTEGER, xskunk INTEGER, skunked INTEGER, "
                + "xskunked INTEGER, dt DATETIME, winLossStreak INTEGER, highWinLossStreak INTEGER)");
        db.execSQL("CREATE TABLE stats (statId INTEGER PRIMARY KEY, won INTEGER)");
        db.execSQL("INSERT INTO stats_local (opponentType, totalPlayed, wins, losses, winLossStreak) VALUES (1, 5, 3, 2, 2)");
        db.execSQL("INSERT INTO stats (won) VALUES (1)");
        Preferences preferences = open("launch_account_options");
        // The server refuses the wrong password, and the local row keeps its totalPlayed of 5.
        confirmWithPassword(preferences.getListView(), "reset_statistics", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(5, count(db, "SELECT totalPlayed FROM stats_local"));
        confirmWithPassword(preferences.getListView(), "reset_statistics", "secret");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your statistics have been reset.", ShadowToast.getTextOfLatestToast());
        // Before the reset the four counters sum to 5+3+2+2 = 12. A sum of 0 afterwards shows they
        // were zeroed, and because count() reads the first row, it also shows that the row was
        // kept.
        assertEquals(0, count(db, "SELECT totalPlayed + wins + losses + winLossStreak FROM stats_local"));
        // The stats table, by contrast, is left with no rows.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM stats"));
        db.close();
    }

    @Test
    public void fromTheHomeScreensSettingsButtonAGameOptionReachesTheGameAndADeletedAccountIsGone() throws Exception {
        register();
        long playerId = prefs.getLong("playerId", 0);
        // The eula.accepted flag is written into the eula preferences file before the home screen
        // first starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("eula", Activity.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Preferences preferences = openFrom(home.get());
        // At the top level, game_options is a nested PreferenceScreen, and clicking it opens the
        // dialog whose list section() reads.
        click(preferences, "game_options");
        click(section(preferences, "game_options"), "count_preference");
        // A game started with diff "0" reads the stored count_preference, and its first dialog
        // shows the own-count message.
        Robolectric.buildActivity(CribbagePro.class, new Intent().putExtra("diff", "0")).setup();
        assertTrue(Screens.message(ShadowDialog.getLatestDialog()).startsWith("You count your own hand"));

        preferences = openFrom(home.get());
        click(preferences, "account_options");
        confirmWithPassword(section(preferences, "account_options"), "delete_account", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // After a wrong password, Preferences must neither finish nor set ACCOUNT_DELETED.
        assertFalse(preferences.isFinishing() || prefs.getBoolean("ACCOUNT_DELETED", false));
        confirmWithPassword(section(preferences, "account_options"), "delete_account", "secret");
        // With the right password the account is deleted and Preferences finishes itself.
        waitFor(preferences::isFinishing);
        try {
            // Once the player is gone, the token request fails with ErrorCodeException.
            AuthTokenFetcher.getToken(playerId, "secret", false, 1, 35, false, "d");
            fail("a deleted account still gives a token");
        } catch (ErrorCodeException gone) {
            // no such player
        }
        // Taking the same home activity back through stop and resume makes it check the account
        // again, and idle runs what that check posts, so the Account Deleted dialog is shown.
        home.pause().stop().restart().start().resume();
        idle();
        assertEquals("Account Deleted", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    private static Preferences openFrom(HomeActivity home) {
        home.findViewById(R.id.settingsBtn).performClick();
        // Building the activity from the intent that home started makes Preferences open with
        // whatever extras the settings button sends.
        return Robolectric.buildActivity(Preferences.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The list of a section opened from the top of the settings. */
    private static ListView section(Preferences preferences, String key) {
        // A nested PreferenceScreen shows its items in a Dialog, and getDialog has a value only
        // after that screen has been clicked, so callers click the section first.
        return (ListView) ((PreferenceScreen) preferences.findPreference(key)).getDialog().findViewById(android.R.id.list);
    }

    /** Clicks the option, confirms, and answers the password prompt. */
    private static void confirmWithPassword(ListView list, String key, String password) {
        // Clearing the last toast means the caller's waitFor sees only the reply to this attempt.
        ShadowToast.reset();
        click(list, key);
        // The first OK confirms the action, and the second sends the typed password.
        ok();
        type(R.id.password_edit, password);
        ok();
    }

    /** A registered player "secret" on the stand-in, as this device's player. Returns the player's name. */
    private String register() throws Exception {
        // Names take the form pref plus the running count, for example pref1.
        String name = "pref" + (++players);
        // registeredPlayer creates the player on the server with this password and returns its id.
        // The id, registrationCompleted, a uuid that ends in the name (so each player's differs)
        // and the name are committed together before any activity reads them.
        prefs.edit().putLong("playerId", OnlineJobsTest.registeredPlayer(name, "secret")).putBoolean("registrationCompleted", true)
                .putString("uuid_preference", "0123456789abcdef0123456789ab" + name).putString("name_preference", name).commit();
        return name;
    }

    static Preferences open(String extra) {
        // The extra is a boolean flag, and its key selects which section Preferences opens with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences.class).putExtra(extra, true);
        // setup() takes the activity through create, start and resume, so its preference list is
        // ready when this returns.
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    static void click(Preferences preferences, String key) {
        click(preferences.getListView(), key);
    }

    static void click(ListView list, String key) {
        // The scan covers the adapter's items and not the visible children, so a row that is off
        // screen is still found; items that are not a Preference are skipped, and the test fails
        // if no key matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // The click is made through the list at the matching position, as a tap on that
                // row.
                Screens.click(list, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Types into a field of the dialog on top. */
    static void type(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /** The positive button of the dialog on top. */
    static void ok() {
        // The dialog on top can be an androidx AlertDialog or a framework one, depending on the
        // preference that opened it. Both have getButton with the same positive-button constant.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        // Idling lets the click handler's posted work run before the test continues.
        idle();
    }

    /**
     * Returns the first column of the first row as an int, which covers both COUNT(*) and
     * single-value selects. The query has to return at least one row for getInt to read.
     */
    private static int count(SQLiteDatabase db, String query) {
        try (Cursor c = db.rawQuery(query, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

}
