package com.dortabex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dortabex.service.SessionManager;
import com.facebook.login.LoginManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * Starts the backend stand-in, clears what earlier tests left and waits for the app's requests.
 * One graphics mode for all keeps one sandbox, so the stand-in starts once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static final String EMAIL = "ann@mail.example";
    protected static final long DAY = 24L * 60 * 60 * 1000;
    protected BackendServer server;
    protected int userId;
    private TimeZone savedZone;

    @Before
    public void resetState() throws Exception {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = BackendServer.start(18082);
        server.reset();
        reloadSession();
        LoginManager.setAccount(null);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Drops the in-memory session so the next read loads it from the preferences, as after a restart. */
    protected static void reloadSession() throws Exception {
        Field field = SessionManager.class.getDeclaredField("currentSession");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A registered user with a logged-in session, as LoginActivity leaves it. */
    protected void logIn() {
        userId = server.addUser("Ann", EMAIL, "secret");
        SessionManager.currentSession().setUserId(String.valueOf(userId));
        SessionManager.currentSession().setUserEmail(EMAIL);
        SessionManager.currentSession().setLogedIn(true);
    }

    /** Runs the main looper until the condition holds; the app's requests answer on other threads. */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("condition not reached");
    }

    /** Lets every pending request answer, for checks that something did not happen. */
    protected static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
