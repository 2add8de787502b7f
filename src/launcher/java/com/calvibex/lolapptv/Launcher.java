/*
 * Runs one Robolectric test as a command-line program: main hands the nested Start test to
 * JUnitCore, prints each failure's trace to standard error and exits with 0 on success or 1
 * otherwise. Start creates a StubServer, boots MainActivity, prints its boot text, waits until the
 * boot screen finishes, then builds whichever activity its next intent resolves to and prints that
 * list's title and channel names. The server is stopped in a finally block, so it stops even when
 * a step throws.
 */
package com.calvibex.lolapptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calvibex.lolapptv.stub.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens the app in Robolectric, its host here, against the stand-in
 * server, follows the boot screen into the TV list and prints what the screen shows.
 */
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            StubServer server = new StubServer();
            try {
                Activity boot = Robolectric.buildActivity(MainActivity.class).setup().get();
                System.out.println(((TextView) boot.findViewById(R.id.bootText)).getText());
                // Each poll runs the main looper, so the boot screen's background work can finish
                // and start the next activity; waitFor fails after ten seconds.
                AppTestSupport.waitFor(boot::isFinishing);
                Intent next = shadowOf(boot).getNextStartedActivity();
                // The intent names an action, not a class, so the package manager resolves it to
                // an activity name before that activity can be built.
                String name = RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(next, 0).activityInfo.name;
                TvList list = (TvList) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next)
                        .setup().get();
                AppTestSupport.settle();
                System.out.println(AppTestSupport.title(list));
                for (String channel : AppTestSupport.channelNames(list)) {
                    System.out.println("  " + channel);
                }
            } finally {
                server.stop();
            }
        }
    }
}
