/*
 * Runs a boot screen that displays the installed version and, off the main thread, checks that the
 * home page answers and reads the version code published on the update page. It then opens the
 * next activity, offers to update, or offers only to exit. LoadApp.doInBackground publishes the
 * response code; onProgressUpdate turns it into ResponseCode and InternetFlag on the main thread.
 * doInBackground also sets newRelease through thereAreUpdates, and onPostExecute reads both values
 * to choose startApp, doUpdates or exitApp. Accepting the update calls LoadAndInstallUpdate, which
 * queues the APK download and opens the installer only after the completion broadcast for that
 * download passes the package and signature checks.
 */
package com.calvibex.lolapptv;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivityTV extends AppCompatActivity {

    /**
     * Update page; VersionCodOnServer parses the integer text of its element with id LOL!TVvCod.
     */
    public static final String URL_INFO = "http://updates.example/downloads/apps_info.html";
    /**
     * Source of the APK that LoadAndInstallUpdate saves as FILE_NAME in the app's external
     * Downloads folder.
     */
    public static final String UPDATE_FILE = "http://updates.example/downloads/LOL!TV.apk";
    public static final String FILE_NAME = "LOL!TV.apk";
    TextView versionText;
    ProgressBar bootProgress;
    /**
     * versionName of the installed package, or a fallback text if the lookup throws; also sent in
     * LoadApp's User-Agent header.
     */
    String bootText;
    /**
     * If false, thereAreUpdates answers false and makes no network call.
     */
    Boolean toDoUpdates = true;
    /**
     * Set on the main thread by onProgressUpdate and true only for a 200 response; onPostExecute
     * relies on it to decide between going on and exiting.
     */
    Boolean InternetFlag = true;
    /**
     * Response code last published by LoadApp, or 404 if there is no network or the request
     * throws; exitApp shows it in its message.
     */
    int ResponseCode = HttpURLConnection.HTTP_OK;
    /**
     * Id from DownloadManager.enqueue; the completion receiver compares each broadcast's id with
     * it.
     */
    long FileApkReference = 0;
    DownloadManager downloadManager = null;
    DownloadManager.Request request = null;
    Uri FileApkUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so the order here matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        versionText = (TextView) findViewById(R.id.bootText);
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            bootText = info.versionName;
        } catch (Exception e) {
            bootText = getText(R.string.version) + ": 0.0.0";
        }
        versionText.setText(getText(R.string.version)
                + ": "
                + bootText);

        bootProgress = (ProgressBar) findViewById(R.id.booProgressBar);

        // What the screen does next is decided in LoadApp.onPostExecute, after the background
        // checks finish.
        LoadApp lApp = new LoadApp();
        lApp.execute();

    }

    /**
     * Launches whatever activity handles the TVLIST action with a slide animation
     * (overridePendingTransition must follow startActivity), then finishes this screen so Back
     * does not lead back to it.
     */
    public void startApp() {
        Intent intent = new Intent("com.calvibex.lolapptv.TVLIST");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /**
     * Hides the spinner and shows a dialog that closes only through its buttons: No starts the app
     * at the installed version, and OK starts the download and install.
     */
    public void doUpdates() {
        bootProgress.setVisibility(View.INVISIBLE);
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                this, R.style.AppTheme_AlertDialog);
        dialog.setMessage(R.string.updates_text)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setNegativeButton(R.string.button_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startApp();
                            }
                        })
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LoadAndInstallUpdate();
                            }
                        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shown when the probe did not return 200. The message ends with ResponseCode, such as 404
     * when offline, and the single button finishes the activity.
     */
    public void exitApp() {
        bootProgress.setVisibility(View.INVISIBLE);
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                this, R.style.AppTheme_AlertDialog);
        dialog.setMessage(getString(R.string.no_internet_message) + " " + Integer.toString(ResponseCode))
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setNegativeButton(R.string.exit_app,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * True only if the server's version code is strictly greater than the installed code. For
     * example, installed 3 and server 4 gives true, while 4 and 4 gives false. A failed read
     * yields 0, which no positive installed code is below.
     */
    public boolean thereAreUpdates() {
        boolean update = false;
        if (toDoUpdates) {
            int vsCod;
            int vCod;
            PackageManager manager = this.getPackageManager();
            try {
                vCod = manager.getPackageInfo(this.getPackageName(), 0).versionCode;
                VersionCodOnServer versionCodOnServer = new VersionCodOnServer();
                // Called from LoadApp's background thread: get() waits there for the server check,
                // which runs on the pool, not on the serial executor that LoadApp itself holds. Any
                // exception leaves update false so the app simply starts.
                vsCod = versionCodOnServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL_INFO).get();
                update = vCod < vsCod;
            } catch (Exception e) {
            }
        }
        return update;
    }


    /**
     * Registers the receiver before enqueuing so the completion broadcast has a listener. Any
     * stale APK at the destination path is deleted before the new download is queued.
     */
    public void LoadAndInstallUpdate() {

        final ProgressDialog updateDialog = new ProgressDialog(this);
        updateDialog.setMessage("Загрузка новой версии, подождите...");
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1; broadcasts without it or for other downloads fall
                // through.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (reference == FileApkReference) {
                    unregisterReceiver(this);
                    Intent it;
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(FileApkReference);
                    Cursor cursor = downloadManager.query(query);
                    // If the download id is unknown, moveToFirst is false and no installer opens.
                    if (cursor.moveToFirst()) {
                        try {
                            String sUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Uri someUri = Uri.parse(sUri);
                            // The APK must have this app's package name and signatures equal to
                            // the installed app's. Otherwise the SecurityException lands in the
                            // catch, which toasts the message and finishes.
                            if (!matchesInstalledPackage(someUri.getPath())) {
                                throw new SecurityException("Update package signature does not match the installed application");
                            }
                            it = new Intent(Intent.ACTION_VIEW);
                            it.setDataAndType(someUri, "application/vnd.android.package-archive");
                            startActivity(it);
                            finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(MainActivityTV.this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    cursor.close();
                }
            }
        };
        registerReceiver(receiver, filter);
        File oldFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath(), FILE_NAME);
        if (oldFile.exists()) {
            oldFile.delete();
        }
        FileApkUri = Uri.parse(UPDATE_FILE);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(FileApkUri);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, FILE_NAME);
        // The receiver is called on the main thread, which stays busy until this method returns,
        // so FileApkReference is stored before any broadcast is checked against it.
        FileApkReference = downloadManager.enqueue(request);
    }

    /**
     * Loads the archive with GET_SIGNATURES. It returns false for an unreadable archive, missing
     * signatures, or a different package name. Otherwise it returns true only if the installed and
     * archive signature arrays match element by element in the same order. NameNotFoundException
     * propagates to the receiver's catch.
     */
    private boolean matchesInstalledPackage(String apkPath) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
    }

    /**
     * Downloads the page at urls[0] with Jsoup and parses the text of the element with id
     * LOL!TVvCod. If the network fails or the element is missing (getElementById gives null, so
     * text() throws), it returns 0.
     */
    class VersionCodOnServer extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... urls) {
            Document document = null;
            String urlInformation = urls[0];
            int s;
            try {
                document = Jsoup.connect(urlInformation).get();
                Element vCod = document.getElementById("LOL!TVvCod");
                // Text that is not a number counts as a failed check too.
                s = Integer.parseInt(vCod.text());
            } catch (Exception e) {
                return 0;
            }

            return s;
        }
    }


    /**
     * doInBackground writes newRelease and onPostExecute reads it; AsyncTask runs the latter
     * afterwards on the main thread.
     */
    class LoadApp extends AsyncTask<Void, Integer, Void> {

        boolean newRelease;

        // Checks that the home page answers and reports its response code
        @Override
        protected Void doInBackground(Void... arg) {
            ConnectivityManager cm;
            NetworkInfo activeNetwork;
            boolean isConnected;
            URL url;
            HttpURLConnection urlc;
            try {
                cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                activeNetwork = cm.getActiveNetworkInfo();
                // Without a connected active network the request is skipped and 404 is published
                // as if the page were missing.
                isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected) {
                    url = new URL(getString(R.string.home_url));
                    urlc = (HttpURLConnection) url.openConnection();
                    // Example value: Lol!tv/1.2 (Android 19;maker;model), built from versionName,
                    // SDK level, manufacturer and model.
                    urlc.setRequestProperty("User-Agent", "Lol!tv/" + bootText
                            + " (Android " + Build.VERSION.SDK_INT + ";" + Build.MANUFACTURER
                            + ";" + Build.MODEL + ")");
                    urlc.setRequestProperty("Connection", "close");
                    // Connecting and reading the response code are each limited to 1500 ms.
                    urlc.setConnectTimeout(1500);
                    urlc.setReadTimeout(1500);
                    urlc.connect();
                    // getResponseCode blocks until the status line arrives; publishProgress
                    // delivers the code to onProgressUpdate on the main thread.
                    publishProgress(urlc.getResponseCode());
                    urlc.disconnect();
                } else {
                    publishProgress(HttpURLConnection.HTTP_NOT_FOUND);
                }
            } catch (Exception e) {
                // Any exception, including a timeout or an unreachable host, also publishes 404.
                publishProgress(HttpURLConnection.HTTP_NOT_FOUND);
            }
            // Runs even when the probe failed, so the version check still makes its own request.
            // onPostExecute shows the exit dialog in that case regardless of newRelease.
            newRelease = thereAreUpdates();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Any code other than 200, redirects included, clears InternetFlag and leads to the
            // exit dialog.
            ResponseCode = values[0];
            if (ResponseCode != HttpURLConnection.HTTP_OK) {
                InternetFlag = false;
            } else {
                InternetFlag = true;
            }
        }

        /**
         * A reachable page with a newer version leads to the update dialog. A reachable page with
         * no newer version starts the app. Every other case leads to the exit dialog. For example,
         * response 503 goes to exitApp whatever newRelease is.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The version check has already run in doInBackground, off the main thread.
            if (newRelease && InternetFlag) {
                doUpdates();
            } else if (!newRelease && InternetFlag) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The fetched page is discarded; it is requested on its own thread,
                            // as no network call may run on the main thread. Any failure is
                            // ignored and the app starts anyway.
                            Jsoup.connect(getString(R.string.url_run)).get();
                        } catch (Exception e) {
                        }
                    }
                }).start();
                // startApp runs without waiting for the request thread, which can outlive this
                // activity.
                startApp();
            } else {
                exitApp();
            }
        }
    }
}
