/*
 * Exercises the slide menu inside MainActivity. Each test logs in, opens the main screen, shows
 * the menu and waits until the user's name loads from the server. The tests toggle settings and
 * reload the session to see that they persist. They also send help, sync and invite mails,
 * checking the chooser's request code and contents, and that returning from the mail app clears
 * the form. The last test links a Facebook profile through LoginManager, checks what the server
 * stored, and then unlinks.
 */
package com.dortabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortabex.activity.MainActivity;
import com.dortabex.service.SessionManager;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** The slide menu on the main screen: settings, help, sync, invite and Facebook. */
public class MenuTest extends AppTestBase {
    /**
     * Replaced in the settings test by a new MainActivity after the session reload.
     */
    private MainActivity main;

    @Before
    public void openMenu() {
        logIn();
        main = start(MainActivity.class);
        click(main, R.id.menubtn);
        // The name appears only after the menu's request returns, so later checks can rely on the
        // loaded user info.
        await(() -> "Ann".equals(text(R.id.username)));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** The mail the menu handed to the chooser, checked for its request code. */
    private IntentForResult mailFor(int requestCode) {
        // A one-slot array lets the lambda store the intent it polls for, since captured locals
        // must be effectively final.
        IntentForResult[] sent = new IntentForResult[1];
        // Polls because the chooser may start only after an asynchronous step finishes.
        await(() -> (sent[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_CHOOSER, sent[0].intent.getAction());
        assertEquals(requestCode, sent[0].requestCode);
        return sent[0];
    }

    /**
     * The chooser wraps the actual mail intent in EXTRA_INTENT.
     */
    private static Intent inner(IntentForResult sent) {
        return sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void returnFromMailApp(IntentForResult sent) {
        // Delivers RESULT_OK for the chooser's request. This reaches
        // MainActivity.onActivityResult, which makes the menu reset the matching form.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals("message sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsToggleAndSurviveRestart() throws Exception {
        // Before any toggle, notifications are on and dates are month-day.
        assertEquals("Notifications: On", text(R.id.notification));
        assertEquals("Date Format: MM-DD", text(R.id.dateformat));
        click(main, R.id.notification);
        click(main, R.id.dateformat);
        // The theme toggle has no label to read here, so its stored flag is checked after the
        // reload.
        click(main, R.id.theme);
        assertEquals("Notifications: Off", text(R.id.notification));
        assertEquals("Date Format: DD-MM", text(R.id.dateformat));

        // Dropping the cached session forces it to be read back from preferences, which shows that
        // all three toggles were saved.
        reloadSession();
        SessionManager session = SessionManager.currentSession();
        assertTrue(session.getdisabledNotification());
        assertEquals("dd-MM-yy", session.getDateFormatStr());
        assertTrue(session.getThemeStyle());
        // A fresh MainActivity must show the saved settings in the menu labels.
        main = start(MainActivity.class);
        assertEquals("Notifications: Off", text(R.id.notification));
        assertEquals("Date Format: DD-MM", text(R.id.dateformat));

        // Toggling again flips each value back. The change is visible through the session object
        // read earlier because no reload happened since.
        click(main, R.id.notification);
        click(main, R.id.dateformat);
        click(main, R.id.theme);
        assertFalse(session.getdisabledNotification());
        assertEquals("MM-dd-yy", session.getDateFormatStr());
        assertFalse(session.getThemeStyle());
    }

    @Test
    public void helpMailGoesToSupportAndResetsOnReturn() {
        click(main, R.id.help);
        assertEquals(View.VISIBLE, main.findViewById(R.id.helppanel).getVisibility());
        main.findViewById(R.id.subject).performClick();
        // Picks the first topic from the subject popup, and the field then shows that string from
        // R.array.subject.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        String topic = main.getResources().getStringArray(R.array.subject)[0];
        assertEquals(topic, text(R.id.subject));
        type(R.id.message, "The list is empty");
        click(main, R.id.sendBtn);

        // 102 is the help mail's request code, which sends the result to initHelpEmail.
        IntentForResult sent = mailFor(102);
        Intent mail = inner(sent);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(topic, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the typed message, a newline, then the logged-in user's address.
        assertEquals("The list is empty\n" + EMAIL, mail.getStringExtra(Intent.EXTRA_TEXT));
        returnFromMailApp(sent);
        // After the return, the subject goes back to its placeholder and the message empties.
        assertEquals("Subject", text(R.id.subject));
        assertEquals("", text(R.id.message));
    }

    @Test
    public void syncSavesPairMailsPartnerAndClearsOnReturn() throws Exception {
        click(main, R.id.sync);
        // Submitting without an address stops with a toast before anything is sent.
        click(main, R.id.submitbtn);
        assertEquals("Enter email!", ShadowToast.getTextOfLatestToast());

        type(R.id.sendemail, "bob@mail.example");
        type(R.id.sendname, "Bob");
        click(main, R.id.submitbtn);
        // Sync uses request code 100. By the time the chooser starts, the pair is stored with
        // enabled set to N.
        IntentForResult sent = mailFor(100);
        JSONObject pair = server.syncPairs().get(0);
        assertEquals(EMAIL, pair.getString("userEmail"));
        assertEquals("bob@mail.example", pair.getString("syncEmail"));
        assertEquals("N", pair.getString("enabled"));
        Intent mail = inner(sent);
        assertEquals("bob@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject and the body open with the inviter's name and the partner's name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Ann invited you to sync"));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Hi Bob, your friend Ann"));
        returnFromMailApp(sent);
        assertEquals("", text(R.id.sendemail));
        assertEquals("", text(R.id.sendname));
    }

    @Test
    public void inviteMailsFriendAndClearsOnReturn() {
        click(main, R.id.invite);
        // Cancelling the form brings the Facebook button back into view.
        click(main, R.id.cancelbtn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fb).getVisibility());
        click(main, R.id.invite);
        type(R.id.sendemail, "cy@mail.example");
        click(main, R.id.submitbtn);
        // Invite uses request code 101 and mails the entered address.
        IntentForResult sent = mailFor(101);
        assertEquals("cy@mail.example", inner(sent).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        returnFromMailApp(sent);
        assertEquals("", text(R.id.sendemail));
    }

    @Test
    public void facebookLinkSavesAndShowsProfileThenUnlinks() throws Exception {
        assertEquals("Link Facebook", text(R.id.fb));
        // LoginManager.setAccount supplies the profile that the Facebook login returns here, with
        // a picture URL on the test server's port.
        LoginManager.setAccount(new JSONObject().put("id", "fb-7").put("name", "Ann Lee").put("email", EMAIL)
                .put("gender", "female").put("location", "Oslo").put("picture", "http://127.0.0.1:18082/img/ann.png"));
        click(main, R.id.fb);
        // Waits for both the button text and the menu name to switch to the linked profile.
        await(() -> "Facebook Linked".equals(text(R.id.fb)) && "Ann Lee".equals(text(R.id.username)));
        JSONObject profile = server.profile(String.valueOf(userId));
        // The server keeps the Facebook id under "Id" and the picture under "avatar".
        assertEquals("fb-7", profile.getString("Id"));
        assertEquals("Oslo", profile.getString("location"));
        assertEquals("http://127.0.0.1:18082/img/ann.png", profile.getString("avatar"));
        // The linked flag survives a reload, so it was written to preferences.
        reloadSession();
        assertTrue(SessionManager.currentSession().getFblinked());

        // The profile view hides the settings panel until back is pressed.
        click(main, R.id.profile);
        assertEquals(View.GONE, main.findViewById(R.id.setting_rl).getVisibility());
        click(main, R.id.backbtn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_rl).getVisibility());

        // A second tap on the linked button unlinks at once, with no server wait.
        click(main, R.id.fb);
        assertEquals("Link Facebook", text(R.id.fb));
        assertFalse(SessionManager.currentSession().getFblinked());
    }
}
