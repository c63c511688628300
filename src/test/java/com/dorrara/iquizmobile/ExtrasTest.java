/*
 * Robolectric tests of the app's side features, each run against the stub quiz server started once
 * for the class: the update check HomeActivity raises, the about screen's version and app list,
 * the install-referrer tracking request, the forced locale, the memory and disk image cache, and
 * the rating prompt after results. Background work is awaited with QuizServer.waitFor, which idles
 * the main looper between polls, and started activities are read from shadows instead of being
 * launched. The tracking tests point the JVM's HTTP proxy at a local socket to capture the request
 * line the tracker sends.
 */
package com.dorrara.iquizmobile;

import static com.dorrara.iquizmobile.QuizServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrara.iquizmobile.app.AboutActivity;
import com.dorrara.iquizmobile.app.AnswerActivity;
import com.dorrara.iquizmobile.app.HomeActivity;
import com.dorrara.iquizmobile.app.MainFlowTest;
import com.dorrara.iquizmobile.image.ImageCache;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    /**
     * Same application object the app code casts to IquizBaseApplication, so the tests share its
     * HttpClient and ImageCache.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        // start() returns at once when something already answers on the port, so every test class
        // may call it.
        QuizServer.start();
    }

    @Test
    public void aNewerVersionOffersItsDownload() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The update check answers in the background and shows its dialog on the main thread, so
        // the test polls until one exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The message must be the update prompt, not some other alert that happened to show.
        assertEquals("发现新版本，现在更新吗？", shadowOf(update).getMessage());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's queued work, so the download intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The data must be the apk path the stub server advertises for its newer build.
        assertEquals("http://localhost:8765/download/iquizmobilecn-1.1.apk", download.getDataString());
    }

    @Test
    public void noDialogWhenTheServerVersionIsNotNewer() throws Exception {
        // Raises the installed versionCode to 2, which, as this test's name says, is not below the
        // server's version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Robolectric.setupActivity(HomeActivity.class);
        boolean[] checked = new boolean[1];
        // A marker task on the serial executor runs only after work queued there before it; once
        // it flips and the main looper is idled, results already posted are delivered, so a
        // missing dialog means none was raised.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> checked[0] = true);
        waitFor(() -> checked[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutShowsTheVersionAndMoreApps() throws Exception {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // Expected text is the full name, a space and the test package's versionName 1.0.
        assertEquals("爱测验 iQuiz 中文版 1.0", ((TextView) about.findViewById(R.id.versionView)).getText().toString());
        ListView apps = (ListView) about.findViewById(android.R.id.list);
        // The more-apps list is filled in the background from the stub server, which lists two
        // apps.
        waitFor(() -> apps.getAdapter().getCount() == 2);
        // Row 0 is built directly from the adapter with the list as parent, so no layout pass is
        // needed.
        android.view.View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("iQuiz English", ((TextView) row.findViewById(R.id.titleView)).getText().toString());
        ImageView icon = (ImageView) row.findViewById(R.id.iconView);
        // The icon changes once the 32-pixel-wide bitmap from the server is loaded; until then the
        // width check keeps polling.
        waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 32);
        // The browse button must open the store's details page for the first app's package.
        row.findViewById(R.id.browseButton).performClick();
        assertEquals("market://details?id=com.dorrara.iquizmobile", shadowOf(about).getNextStartedActivity().getDataString());
    }

    /** Sends the install referrer and returns the tracking request that reached the proxy. */
    private String track(String referrer) throws Exception {
        // The device id is read only with this permission; withoutADeviceIdTheWifiMacIsSent still
        // grants it but sets no id.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Port 0 lets the system pick a free port; try-with-resources closes the socket after the
        // test.
        try (ServerSocket proxy = new ServerSocket(0)) {
            // accept() then fails after ten seconds instead of hanging the run when no request
            // comes.
            proxy.setSoTimeout(10000);
            // java.net HTTP connections honour these properties, so the tracker's request goes to
            // the local socket as a proxy and carries an absolute URL in its request line.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // The install-referrer broadcast with its referrer extra, delivered to the receiver
            // the manifest registers.
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
            // Broadcasts are dispatched on the main looper, so idling runs the receiver that
            // starts the request.
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket request = proxy.accept()) {
                // Only the request line is read, for example "GET <absolute URL> HTTP/1.1", which
                // the callers split on spaces.
                String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                // A minimal 200 response lets the client finish its request instead of waiting on
                // the socket.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                // Besides sending it, the receiver stores the referrer on the tracker instance.
                assertEquals(referrer, GoogleAnalyticsTracker.getInstance().referrer);
                return line;
            }
        } finally {
            // Cleared even when an assertion fails, so later tests connect directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void theReferrerIsKeptAndTrackedWithTheDeviceId() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        String line = track("utm_source=test");
        // The line is passed as the message so a failure prints what the proxy actually got.
        assertTrue(line, line.startsWith("GET http://apptrack.example/referrer.php?"));
        // The second space-separated token is the URL; parseUrl reads its query into a Bundle.
        android.os.Bundle query = Util.parseUrl(line.split(" ")[1]);
        assertEquals("860000000000001", query.getString("imei"));
        // package_id is the Chinese build's package, not the one the about screen links to.
        assertEquals("com.dorrara.iquizmobilecn", query.getString("package_id"));
        assertEquals("utm_source=test", query.getString("referrer"));
    }

    @Test
    public void withoutADeviceIdTheWifiMacIsSent() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // With no device id set, the imei parameter carries the Wi-Fi MAC given to the shadow.
        assertEquals("02:00:00:aa:bb:cc", Util.parseUrl(track("utm_source=mac").split(" ")[1]).getString("imei"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void theLocaleIsForcedToChinese() {
        // The run starts in US English; the application must still force Locale.CHINA, in the JVM
        // default and in the resource configuration alike, as setDefaultLocale changes both.
        assertEquals(Locale.CHINA, Locale.getDefault());
        assertEquals(Locale.CHINA, app.getResources().getConfiguration().locale);
    }

    @Test
    public void imagesAreKeptOnDiskAndTheOldestTrimmedPast10MB() throws Exception {
        // With storage mounted the cache also writes to the external cache dir, which the checks
        // below read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageCache cache = ((IquizBaseApplication) app).getImageCache();
        cache.put("http://localhost/a.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // clear() empties only the memory layer, so the get below must come back from disk with
        // the same 8-pixel width.
        cache.clear();
        Bitmap back = cache.get("http://localhost/a.png");
        assertNotNull(back);
        assertEquals(8, back.getWidth());

        long now = System.currentTimeMillis();
        File[] files = new File[3];
        // Three files total 12 MB: old0 is 6 MB and three minutes old, old1 and old2 are 3 MB each
        // and two and one minute old.
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getExternalCacheDir(), "old" + i);
            try (RandomAccessFile file = new RandomAccessFile(files[i], "rw")) {
                file.setLength((i == 0 ? 6 : 3) * 1024 * 1024);
            }
            files[i].setLastModified(now - (3 - i) * 60000);
        }
        // Past the 10 MB limit the oldest file goes first; dropping old0 leaves about 6 MB, so the
        // trimming stops there.
        cache.clearFromSD();
        assertFalse(files[0].exists());
        assertTrue(files[1].exists() && files[2].exists());
        // The cached image is stored under the MD5 of its URL and, being newest, survives the
        // trim.
        assertTrue(new File(app.getExternalCacheDir(), Util.md5("http://localhost/a.png")).exists());
    }

    private static AlertDialog likeDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches only a showing dialog with the rating title, since earlier results leave
            // dismissed dialogs in the shown list.
            if (dialog.isShowing() && "喜欢爱测验吗？".equals(shadowOf(dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void theTenthResultAsksForARating() throws Exception {
        // The results counter lives in preferences named after AnswerActivity's class, under the
        // key "count".
        SharedPreferences count = app.getSharedPreferences(AnswerActivity.class.getName(), Context.MODE_PRIVATE);
        // Starting at 8, the next result is the ninth and the one after is the tenth.
        count.edit().putInt("count", 8).commit();
        MainFlowTest.openResult("love_color", 2, 2);
        // No prompt at the ninth result.
        assertNull(likeDialog());
        MainFlowTest.openResult("love_color", 2, 2);
        // The tenth result shows the prompt; the negative button declines it.
        likeDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining resets the counter to 0, so the prompt comes again only after ten more
        // results.
        assertEquals(0, count.getInt("count", -1));

        // Set to 9 so the very next result reaches the prompt again.
        count.edit().putInt("count", 9).commit();
        AnswerActivity answer = MainFlowTest.openResult("love_color", 2, 2);
        likeDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the store page of the Chinese build's package.
        assertEquals("market://details?id=com.dorrara.iquizmobilecn", shadowOf(answer).getNextStartedActivity().getDataString());
        count.edit().putInt("count", 9).commit();
        MainFlowTest.openResult("love_color", 2, 2);
        // After accepting once, reaching the tenth result again shows no prompt.
        assertNull(likeDialog());
    }
}
