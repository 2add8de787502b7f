package com.calvibex.lolapptv;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calvibex.lolapptv.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared setup: the stand-in server for every test, and waiting on the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    StubServer server;
    Application app;
    SharedPreferences preferences;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks run on real threads. */
    static void waitFor(BooleanSupplier condition) {
        // This is a 10 s deadline. The condition is checked after each idle and before the
        // deadline, so a condition met on the last pass still counts.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The pause gives the AsyncTask threads time to progress between passes of the
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a dialog shown after the one given, and returns it. */
    static AlertDialog nextDialog(AlertDialog previous) {
        // Dialogs are compared by identity. With a null previous, any dialog counts, including one
        // that was already shown before the call.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click listener runs from a message posted to the main looper, so the looper is idled
        // before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the TV list as the boot screen's TVLIST intent does, and waits for its first category. */
    static ActivityController<TvList> openList() {
        ActivityController<TvList> controller = Robolectric.buildActivity(TvList.class,
                new Intent("com.calvibex.lolapptv.TVLIST")).setup();
        settle();
        return controller;
    }

    /** Waits until the AsyncTasks started so far have run; what they published still waits on the main looper. */
    static void runBackground() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, in order, so this marker runs only after every
        // task queued earlier has finished. Tasks sent to another executor are not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the AsyncTasks started so far and hands what they published to the screen. */
    static void settle() {
        runBackground();
        // The idle delivers onPostExecute and other posted results to the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> channelNames(TvList list) {
        GridView grid = (GridView) list.findViewById(R.id.chanalList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Each grid item is a map, and its display name is stored under "TitleChanal".
            names.add((String) ((Map<?, ?>) grid.getItemAtPosition(i)).get("TitleChanal"));
        }
        return names;
    }

    static String title(TvList list) {
        return ((TextView) list.findViewById(R.id.channelListTitle)).getText().toString();
    }

    /** The view of the activity's window that shows the text, as a Snackbar does, or null. */
    static TextView shown(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    private static TextView shown(View view, String text) {
        // isShown is false for a view that is hidden or detached, or that has a hidden ancestor. A
        // bar that was dismissed therefore does not match. The search is depth-first and returns
        // the first match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
