/*
 * Boots MainActivity against the StubServer and checks three ways out of it: on to the TVLIST
 * action when no newer version is offered, an exit dialog when there is no network or no server,
 * and an update dialog whose accepted download is checked before installing. Server fields such as
 * delay and versionCode are set before each activity is built, so that they apply to that boot.
 * Results come from background threads, so every check polls with waitFor or nextDialog.
 */
package com.calvibex.lolapptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestSupport {

    @Test
    public void bootWithoutNewerVersionOpensTvList() {
        // A slow server does not hold the main thread: each of its answers takes a second.
        server.delay = 1000;
        // Both boot activities must behave the same way.
        for (Class<? extends Activity> boot : Arrays.asList(MainActivity.class, MainActivityTV.class)) {
            Activity activity = Robolectric.buildActivity(boot).setup().get();
            assertEquals("версия: 1.0", ((TextView) activity.findViewById(R.id.bootText)).getText().toString());
            // Each waitFor poll runs the main looper once, so the longest gap between two polls is
            // the longest time the main thread stayed busy. One-element arrays let the lambda keep
            // these values. Each answer takes 1000 ms, so a gap under 500 ms (500000000 ns) shows
            // the server calls did not run on the main thread.
            long[] last = {System.nanoTime()};
            long[] longest = {0};
            waitFor(() -> {
                longest[0] = Math.max(longest[0], System.nanoTime() - last[0]);
                last[0] = System.nanoTime();
                return activity.isFinishing();
            });
            assertTrue("main thread held " + longest[0] / 1000000 + " ms", longest[0] < 500000000L);
            assertEquals("com.calvibex.lolapptv.TVLIST", shadowOf(activity).getNextStartedActivity().getAction());
        }
        // The run request may still be on its way after both boot screens finish, so it is awaited
        // instead of asserted.
        waitFor(() -> server.requests.contains("loltv.example/run"));
    }

    @Test
    public void noNetworkOrNoServerShowsExitDialog() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AlertDialog dialog = null;
        // The first round has no network; the second has a network but a stopped server. Both
        // expect the same message ending in 404.
        for (int attempt = 0; attempt < 2; attempt++) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Passing the previous dialog makes the second round wait for its own dialog instead
            // of returning the first one.
            dialog = nextDialog(dialog);
            assertEquals(app.getString(R.string.no_internet_message) + " 404",
                    shadowOf(dialog).getMessage().toString());
            press(dialog, DialogInterface.BUTTON_NEGATIVE);
            waitFor(activity::isFinishing);
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Then a network, but the server does not answer.
            shadowOf(cm).setActiveNetworkInfo(network);
            server.stop();
        }
    }

    @Test
    public void newerVersionOffersUpdateAndChecksTheDownload() {
        // A version that is not a number is no update, and no thread fails on it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread, background tasks included, are collected here and checked at
        // the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The test expects 1.1 to count as no update, and 11 to offer one.
        server.versionCode = "1.1";
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(started::isFinishing);
        assertEquals("com.calvibex.lolapptv.TVLIST", shadowOf(started).getNextStartedActivity().getAction());

        server.versionCode = "11";
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = nextDialog(null);
        assertEquals(app.getString(R.string.updates_text), shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("com.calvibex.lolapptv.TVLIST", shadowOf(declined).getNextStartedActivity().getAction());

        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        String apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), MainActivity.FILE_NAME).getPath();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed package and the archive at the download path share one signature array, so
        // only the package name differs between the two rounds below.
        installed.signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.signatures = installed.signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, archive);
        for (String archivePackage : new String[] {"org.other.app", app.getPackageName()}) {
            archive.packageName = archivePackage;
            MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
            dialog = nextDialog(dialog);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            // FileApkReference holds the id of the enqueued download, and the request for that id
            // must point at UPDATE_FILE.
            assertEquals(MainActivity.UPDATE_FILE,
                    shadowOf(shadowOf(downloads).getRequest(accepted.FileApkReference)).getUri().toString());
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, accepted.FileApkReference));
            waitFor(accepted::isFinishing);
            Intent installer = shadowOf(accepted).getNextStartedActivity();
            // Only an archive with the app's own package name is handed to an ACTION_VIEW intent.
            // With any other name nothing starts, and a toast mentions the signature.
            if (archivePackage.equals(app.getPackageName())) {
                assertEquals(Intent.ACTION_VIEW, installer.getAction());
                assertEquals(apk, installer.getData().getPath());
            } else {
                assertNull(installer);
                assertTrue(ShadowToast.getTextOfLatestToast().contains("signature"));
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), crashes);
    }
}
