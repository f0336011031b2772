/*
 * Covers the entry screens against the test server: the launcher MainActivity, login, sign-up and
 * the main screen's buttons. Screen changes are seen through the shadow activity's queue of
 * started intents instead of running the target activity. nextScreen turns the next queued intent
 * into a class name, or null when nothing was started. The login tests read the ProgressHUD dialog
 * through ShadowDialog to see both the wait message and the server's error, then check the
 * session.
 */
package com.dortabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortabex.Utils.ProgressHUD;
import com.dortabex.activity.ListActivity;
import com.dortabex.activity.LoginActivity;
import com.dortabex.activity.MainActivity;
import com.dortabex.activity.RecipeActivity;
import com.dortabex.activity.ShoppingActivity;
import com.dortabex.activity.SignUpActivity;
import com.dortabex.service.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Start, log in, sign up and the main screen's entries. */
public class StartTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent from the queue, so a second call for the same
     * start returns null.
     */
    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void launcherOpensLoginWhenLoggedOut() {
        // Without a login, the launcher finishes itself and hands over to LoginActivity.
        MainActivity main = start(MainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void mainScreenOpensEachListShoppingRecipesAndMenu() {
        logIn();
        MainActivity main = start(MainActivity.class);
        assertFalse(main.isFinishing());
        // Parallel arrays: each storage button must open ListActivity with the product extra at
        // the same index.
        int[] buttons = {R.id.refrigerator, R.id.pantry, R.id.freezer};
        String[] places = {"REFRIGERATOR", "PANTRY", "FREEZER"};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(places[i], intent.getStringExtra("product"));
        }
        click(main, R.id.shopping);
        assertEquals(ShoppingActivity.class.getName(), nextScreen(main));
        click(main, R.id.recipes);
        assertEquals(RecipeActivity.class.getName(), nextScreen(main));

        // The menu button toggles the slide menu between VISIBLE and GONE.
        View menu = main.findViewById(R.id.slidemenu);
        click(main, R.id.menubtn);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(main, R.id.menubtn);
        assertEquals(View.GONE, menu.getVisibility());
    }

    /**
     * Registers the account with password secret, then submits the form with the given password;
     * the caller waits for the outcome.
     */
    private LoginActivity logInWith(String password) {
        server.addUser("Ann", EMAIL, "secret");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.username, EMAIL);
        type(login, R.id.password, password);
        click(login, R.id.login);
        return login;
    }

    @Test
    public void logInLandsOnMainScreen() {
        LoginActivity login = logInWith("secret");
        String[] next = new String[1];
        // The lambda stores each polled result in the one-element array, so the value that ended
        // the wait is the one asserted.
        await(() -> (next[0] = nextScreen(login)) != null);
        assertEquals(MainActivity.class.getName(), next[0]);
        // the request showed the wait message, and its answer closed it
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressHUD
                && login.getString(R.string.wait).equals(hudText(d)) && !d.isShowing()));
        assertTrue(SessionManager.currentSession().isLogedIn());
        assertEquals(EMAIL, SessionManager.currentSession().getUserEmail());
    }

    @Test
    public void wrongPasswordShowsServerMessageUntilTouched() {
        LoginActivity login = logInWith("guess");
        // Waits for a HUD showing the server's error text, and the GONE spinner tells it apart
        // from the wait state.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressHUD
                && "Wrong password".equals(hudText(ShadowDialog.getLatestDialog())));
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        assertEquals(View.GONE, hud.findViewById(R.id.progress).getVisibility());

        long now = SystemClock.uptimeMillis();
        // A touch-down on the HUD's window must dismiss it, leaving no next screen and no
        // logged-in session.
        hud.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(hud.isShowing());
        assertNull(nextScreen(login));
        assertFalse(SessionManager.currentSession().isLogedIn());
    }

    private static String hudText(Dialog hud) {
        return ((TextView) hud.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void signUpRegistersSendsWelcomeMailAndLandsOnMainScreen() throws Exception {
        SignUpActivity signUp = start(SignUpActivity.class);
        type(signUp, R.id.username, "Bob");
        type(signUp, R.id.email, "bob@mail.example");
        type(signUp, R.id.password, "pw");
        click(signUp, R.id.signupBtn);
        String[] next = new String[1];
        await(() -> (next[0] = nextScreen(signUp)) != null);
        assertEquals(MainActivity.class.getName(), next[0]);
        assertNotNull(server.user("bob@mail.example"));
        // The welcome mail may arrive after the screen change, so it is awaited on its own; it
        // must carry the entered email and name.
        await(() -> server.sentEmails().size() == 1);
        JSONObject mail = server.sentEmails().get(0);
        assertEquals("bob@mail.example", mail.getString("email"));
        assertEquals("Bob", mail.getString("name"));
        // the main screen it opens keeps the new user instead of sending them back to log in
        assertFalse(start(MainActivity.class).isFinishing());

        // The sign-in link leads back to LoginActivity.
        click(signUp, R.id.signin);
        assertEquals(LoginActivity.class.getName(), nextScreen(signUp));
    }
}
