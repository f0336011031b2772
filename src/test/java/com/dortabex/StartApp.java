/*
 * Runs the app under Robolectric as a manual start command. It starts the backend on port 18082
 * and launches the package's launcher activity. It then keeps launching the next started activity
 * for as long as the shown one is finishing. After letting the main looper run for a while, it
 * draws the last activity's window into target/start-screen.png and prints the visible texts of
 * its view tree.
 */
package com.dortabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start command (see README): starts the backend stand-in, launches the launcher activity as
 * Android would, follows the screens it hands over to, saves a screenshot of the one shown to
 * target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer.start(18082);
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the activity created first is the
        // one registered as the launcher.
        Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Intent next;
        // Only a finishing activity hands over; one that stays open ends the loop even if it
        // started others, so the screenshot shows the screen left in front.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(next);
        }
        // Twenty rounds advance the looper by 100 ms each, about 2 s of simulated time in all. The
        // short real sleeps give other threads time to post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (screenshot: target/start-screen.png)");
        printTexts(root);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity, and an
        // intent with no component fails with NullPointerException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the activity is laid out
        // before it is inspected.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so blank input fields still print their
            // placeholder; nothing prints when both are empty.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        // Depth-first in child order, so texts print in the order the tree holds them.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
