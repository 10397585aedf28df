/*
 * Robolectric tests for downloading, updating and deleting city databases through UpdateLoader and
 * DeleteDialogFragment. Before each test the static state is reset, the stub-data databases 1, 2
 * and header are copied into a new temp folder served by an UpdateServer, a ProbeListener answers
 * the connection probe, and the preferences point the app at both with LastUpdates set to today.
 * Tests start MainActivity, trigger an update or a deletion, join the loader's private update
 * thread found by reflection, and compare the md5 files in the app's data folder with the served
 * databases. Some tests stall a worker on a named pipe to act while its read or write is blocked.
 */
package com.valbetor.busschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import stubserver.*;

/** City databases and updates (UpdateLoader) against the UpdateServer and ProbeListener stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Message the progress dialog shows when an update completes; run() returns the dialog text
     * for comparison with it.
     */
    static final String DONE = "Загрузка завершена";
    Context app;
    String today;
    File serverDir;
    UpdateServer server;
    ProbeListener probe = new ProbeListener();
    HttpServer local;

    @Before
    public void servers() throws Exception {
        MainActivityTest.newProcess();
        // Same day-month-year form used below to compare the date held in apiService.lastUpdated.
        today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        app = RuntimeEnvironment.getApplication();
        // A fresh folder per test, so deleting a served file in one test cannot affect the next.
        serverDir = Files.createTempDirectory("t5").toFile();
        for (String n : new String[] {"1", "2", "header"})
            Files.copy(new File("target/stub-data", n + ".db").toPath(), new File(serverDir, n + ".db").toPath());
        server = new UpdateServer(serverDir);
        server.start(0);
        probe.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BaseUrl", server.getBaseUrl())
                .putString("ProbeHost", probe.getHost()).putInt("ProbePort", probe.getPort())
                .putString("WeatherUrl", "http://127.0.0.1:1/").putString("LastUpdates", today).commit();
    }

    @After
    public void stop() {
        server.stop();
        probe.stop();
        if (local != null) local.stop(0);
        // Reset again after the test so statics and data files do not leak into other test
        // classes.
        MainActivityTest.newProcess();
    }

    /**
     * Same polling as ScreensTest.waitFor but up to 300 rounds of 20 ms, about 6 seconds.
     */
    static void until(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T shown(MainActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * updateTask is private, so it is read by reflection, polling up to 5 seconds until the loader
     * has created the thread.
     */
    static Thread task() throws Exception {
        Field f = UpdateLoader.class.getDeclaredField("updateTask");
        f.setAccessible(true);
        for (int i = 0; i < 500 && f.get(AppState.updateLoader) == null; i++) Thread.sleep(10);
        return (Thread) f.get(AppState.updateLoader);
    }

    /** Runs an update (null: the one already started) to its end and returns the dialog text. */
    static String run(Runnable start) throws Exception {
        // A null start waits for an update begun by the app or by a click. The join allows 20
        // seconds, then the looper runs so the dialog's final text is set; null means no progress
        // dialog exists, as in background updates.
        if (start != null) start.run();
        task().join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationDialog d = AppState.updateLoader.progressDialog;
        return d == null ? null : d.messageView.getText().toString();
    }

    static void update() {
        AppState.updateLoader.startForegroundUpdate();
    }

    File data(String name) {
        return new File(AppState.dataDir, name);
    }

    String md5(String name) {
        // md5 of the served database, the value a completed install must record.
        return AppUtils.md5OfFile(new File(serverDir, name + ".db").getPath());
    }

    String localMd5(String name) {
        // The app records each installed database's md5 as text in name.md5 inside its data
        // folder.
        return AppUtils.readFileText(data(name + ".md5").getPath());
    }

    /** Holds the update thread at its read of header.md5 (a FIFO) until the returned runnable runs. */
    Runnable holdAtMd5Read() throws Exception {
        // mkfifo turns header.md5 into a named pipe, which needs a Unix-like host. Opening a pipe
        // for reading blocks until a writer opens it, so the update thread stops at that read; the
        // returned runnable opens and closes the write end on a daemon thread, and the reader then
        // gets end of file.
        File fifo = data("header.md5");
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        return () -> {
            Thread t = new Thread(() -> { try { new FileOutputStream(fifo).close(); } catch (IOException e) { } });
            t.setDaemon(true);
            t.start();
        };
    }

    static void awaitHeld() throws Exception {
        // Polls the update thread's stack for up to 5 seconds until readFileText shows, proving it
        // is parked on the pipe.
        for (int i = 0; i < 500 && !Arrays.toString(task().getStackTrace()).contains("readFileText"); i++) Thread.sleep(10);
    }

    MainActivity openMenuTab(int tab, long id) throws Exception {
        MainActivity a = MainActivityTest.start();
        // Adds a city row to table a with the given id and the tab number in its third column, so
        // the row appears on that tab's list.
        AppState.dbHelper.database.execSQL("INSERT INTO a VALUES(" + id + ",'Город'," + tab + ",'2026-12-01')");
        shadowOf(a).clickMenuItem(R.id.action_menu);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager builds the tab's page; its list is laid out so rows exist, the checkbox whose
        // tag equals the id is ticked, and the action button starts the tab's action.
        Fragment page = ((MainPagerFragment) a.menuFragment).pagerAdapter.getItem(tab);
        ViewGroup list = layout(page.getView().findViewById(ViewIds.listView), 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i).findViewById(tab == 0 ? ViewIds.itemCheckBox : R.id.filterCheckBox);
            if (Long.valueOf(id).equals(box.getTag())) box.performClick();
        }
        page.getView().findViewById(ViewIds.actionButton).performClick();
        return a;
    }

    /** Lays out a list (480 px wide) so its rows exist as children. */
    static ViewGroup layout(ViewGroup list, int height) {
        // An unmeasured ListView has no child rows; an exact 480 by height measure and layout
        // makes it create them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    @Test
    public void savedTabTickedCityIsDownloadedIntoDataFolder() throws Exception {
        openMenuTab(0, 2);
        // The action button already started the download, so run(null) only waits for it.
        assertEquals(DONE, run(null));
        assertEquals(md5("2"), localMd5("2"));
        assertEquals(md5("2"), AppUtils.md5OfFile(data("2.db").getPath()));
    }

    @Test
    public void updateNowFromPromptInstallsBuiltInCityAndHeader() throws Exception {
        MainActivity a = MainActivityTest.start();
        shadowOf(a).clickMenuItem(R.id.action_menu);
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt shown with the menu offers an update through messageExtra, which starts the
        // foreground update.
        shown(a, MessageDialog.class).getView().findViewById(ViewIds.messageExtra).performClick();
        assertEquals(DONE, run(null));
        assertEquals(md5("1"), localMd5("1"));
        assertEquals(md5("header"), localMd5("header"));
        assertTrue(data("header.db").exists());
        // After installing, both databases must be open again.
        assertTrue(AppState.dataStorage.isDatabaseOpen() && AppState.dbHelper.isDatabaseOpen());
    }

    @Test
    public void updateNowMessagesForPlatformVersionHttpErrorAndNoConnection() throws Exception {
        MainActivityTest.start();
        // A server platform version above and then below the app's own gives two different
        // messages.
        server.setPlatformVersion("2");
        assertEquals(app.getString(StringIds.serverPlatformNewer), run(UpdatesTest::update));
        server.setPlatformVersion("0.5");
        assertEquals(app.getString(StringIds.serverPlatformOlder), run(UpdatesTest::update));
        // A base URL under missing/ fails the list request with server error, before any file
        // under /updates/ is asked for.
        AppState.baseUrl = server.getBaseUrl() + "missing/x";
        assertEquals(app.getString(StringIds.serverError), run(UpdatesTest::update));
        assertFalse(server.requests().toString().contains("/updates/"));
        // With both servers stopped the probe fails, the result is noConnection and the dialog's
        // button reads close.
        server.stop();
        probe.stop();
        assertEquals(app.getString(StringIds.noConnection), run(UpdatesTest::update));
        assertEquals(app.getString(StringIds.closeLabel), AppState.updateLoader.progressDialog.okButton.getText().toString());
    }

    @Test
    public void sameMd5AndUnknownNameDownloadNothingAndMissingZipIs404() throws Exception {
        MainActivityTest.start();
        // Local md5 files equal to the served ones mean nothing needs downloading.
        Files.write(data("1.md5").toPath(), md5("1").getBytes());
        Files.write(data("header.md5").toPath(), md5("header").getBytes());
        // An unknown name 99 is still sent to the server as db[]=99 but leads to no download.
        AppState.updateLoader.updateNames.add("99");
        assertEquals(app.getString(StringIds.noUpdates), run(UpdatesTest::update));
        assertTrue(server.requests().toString().contains("db[]=99"));
        assertFalse(server.requests().toString().contains("/updates/"));
        AppState.updateLoader.updateNames.clear();
        // Without header.md5 the header is fetched; the update is held at the pipe while header.db
        // is removed from the server, so the zip request is answered 404, the result still reads
        // noUpdates and no header.db appears.
        data("header.md5").delete();
        Runnable release = holdAtMd5Read();
        update();
        awaitHeld();
        assertTrue(new File(serverDir, "header.db").delete());
        release.run();
        assertEquals(app.getString(StringIds.noUpdates), run(null));
        assertTrue(server.requests().toString().contains("GET /updates/header.zip"));
        assertFalse(data("header.db").exists());
    }

    @Test
    public void cancelButtonStopsDownloadThroughNotificationService() throws Exception {
        MainActivityTest.start();
        // Holding the update at the md5 read lets cancel arrive before any download starts.
        Runnable release = holdAtMd5Read();
        update();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationDialog dialog = AppState.updateLoader.progressDialog;
        awaitHeld();
        // The cancel button only starts a NOTIFICATION_ACTION service intent; Robolectric records
        // it, so the service is built and given that intent by hand.
        dialog.okButton.performClick();
        Intent cancel = shadowOf((Application) app).getNextStartedService();
        assertEquals("com.valbetor.busschedule.NOTIFICATION_ACTION", cancel.getAction());
        Robolectric.buildService(UpdateLoader.NotificationService.class, cancel).create().startCommand(0, 1);
        release.run();
        run(null);
        // After cancelling, the dialog is closed, no file under /updates/ was requested and no
        // 1.db was written.
        assertNull(dialog.getDialog());
        assertFalse(server.requests().toString().contains("/updates/"));
        assertFalse(data("1.db").exists());
    }

    @Test
    public void timeTickRunsBackgroundUpdateWithNotification() throws Exception {
        MainActivityTest.start();
        // lastUpdated is set two days back (2 × 86400000 ms) so the minute tick starts a
        // background update.
        AppState.apiService.lastUpdated = new Date(System.currentTimeMillis() - 2 * 86400000L);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // A background update has no progress dialog, so run returns null and the result is read
        // from notification 102.
        assertNull(run(null));
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
        assertEquals(app.getString(StringIds.updatesInstalled), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(md5("1"), localMd5("1"));
        assertEquals(today, new SimpleDateFormat("dd-MM-yyyy").format(AppState.apiService.lastUpdated));
    }

    @Test
    public void deletingCurrentCityFallsBackToBuiltIn() throws Exception {
        // City 2 is put into the external data folder and made current through AppId before start,
        // then deleted from tab 1.
        File dir = new File(app.getExternalCacheDir(), "busschedule");
        dir.mkdirs();
        Files.copy(new File(serverDir, "2.db").toPath(), new File(dir, "2.db").toPath());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("AppId", 2).commit();
        MainActivity a = openMenuTab(1, 2);
        until(() -> shown(a, DeleteDialogFragment.class) != null && !shown(a, DeleteDialogFragment.class).worker.isAlive());
        DeleteDialogFragment del = shown(a, DeleteDialogFragment.class);
        assertEquals(app.getString(StringIds.deleteComplete), del.statusText.getText().toString());
        assertFalse(new File(dir, "2.db").exists());
        // Deleting the current city puts both the version and apiService.appId back to
        // fallbackVersion and unbinds 2.
        assertEquals(AppState.fallbackVersion, AppState.currentVersion);
        assertEquals(AppState.fallbackVersion, AppState.apiService.appId);
        assertFalse(AppState.dbHelper.getBoundIds().contains("2"));
    }

    @Test
    public void startUpLoadUpdatesAndSettingsBackupWritesPreferences() throws Exception {
        // Without LastUpdates the start itself runs an update, with no dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("LastUpdates").commit();
        MainActivity a = MainActivityTest.start();
        assertNull(run(null));
        assertEquals(md5("1"), localMd5("1"));
        assertEquals(today, new SimpleDateFormat("dd-MM-yyyy").format(AppState.apiService.lastUpdated));
        a.showFragment(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The Preferences file is removed first, so its new length proves that backup wrote it.
        assertTrue(data("Preferences").delete());
        a.settingsFragment.getView().findViewById(R.id.buttonBackup).performClick();
        assertTrue(data("Preferences").length() > 0);
    }

    /** Points the app at a loopback server that answers "1" to the version check and answer(uri) to the rest. */
    void serve(java.util.function.Function<String, String> answer) throws IOException {
        local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            // The version check URL ends in vers=1 and gets "1"; every other request gets
            // answer(uri).
            byte[] b = (uri.endsWith("vers=1") ? "1" : answer.apply(uri)).getBytes();
            // Length -1 tells HttpServer there is no body, whereas 0 would select chunked
            // encoding, so an empty answer goes out as an empty body.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        local.start();
        // Set on AppState directly, so the server applies to the next update without a restart.
        AppState.baseUrl = "http://127.0.0.1:" + local.getAddress().getPort() + "/";
    }

    @Test
    public void emptyUpdateListShowsServerErrorAndEmptyObjectNoUpdates() throws Exception {
        MainActivityTest.start();
        // One-element array so the lambda reads whatever answer the test sets between runs.
        String[] list = {""};
        // An empty list body must end as server error, while an empty JSON object means no
        // updates.
        serve(uri -> list[0]);
        assertEquals(app.getString(StringIds.serverError), run(UpdatesTest::update));
        list[0] = "{}";
        assertEquals(app.getString(StringIds.noUpdates), run(UpdatesTest::update));
    }

    @Test
    public void corruptArchiveKeepsInstalledCityAndIsNotReportedDone() throws Exception {
        MainActivityTest.start();
        Files.copy(new File(serverDir, "1.db").toPath(), data("1.db").toPath());
        Files.write(data("1.md5").toPath(), "old".getBytes());
        // The list offers a new version of 1 while every zip request gets plain text; the
        // installed file and its old md5 must both be kept.
        serve(uri -> uri.contains(".zip") ? "not a zip" : "{\"1\":[\"new\",\"9\"],\"header\":[\"false\",\"false\"]}");
        AppState.updateLoader.updateNames.add("1");
        assertEquals(app.getString(StringIds.serverError), run(UpdatesTest::update));
        assertEquals(md5("1"), AppUtils.md5OfFile(data("1.db").getPath()));
        assertEquals("old", localMd5("1"));
    }

    @Test
    public void updateStartedWithoutDataFolderDoesNotBlockTheNext() throws Exception {
        MainActivityTest.start();
        String dir = AppState.dataDir;
        // This update finds no data folder; after the folder is restored, the next update must
        // still run to completion.
        AppState.dataDir = null;
        run(UpdatesTest::update);
        AppState.dataDir = dir;
        assertEquals(DONE, run(UpdatesTest::update));
    }

    @Test
    public void listTabsWithoutDatabaseIgnoreButtonAndSettingsChange() throws Exception {
        MainActivity a = MainActivityTest.start();
        // With both databases closed, neither tab's action button nor a settings-changed broadcast
        // may open a delete dialog or start an update.
        AppState.dbHelper.closeDatabase();
        AppState.dataStorage.closeDatabase();
        shadowOf(a).clickMenuItem(R.id.action_menu);
        shadowOf(Looper.getMainLooper()).idle();
        for (int tab = 0; tab < 2; tab++)
            ((MainPagerFragment) a.menuFragment).pagerAdapter.getItem(tab).getView().findViewById(ViewIds.actionButton).performClick();
        app.sendBroadcast(new Intent("com.valbetor.busschedule.SETTINGSCHANGED_EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(a, DeleteDialogFragment.class));
        assertNull(AppState.updateLoader.progressDialog);
    }

    /** Opens the delete dialog for the current city 2, whose worker then saves the settings. */
    MainActivity deleteCurrentCity() throws Exception {
        File dir = new File(app.getExternalCacheDir(), "busschedule");
        dir.mkdirs();
        Files.copy(new File(serverDir, "2.db").toPath(), new File(dir, "2.db").toPath());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("AppId", 2).commit();
        return openMenuTab(1, 2);
    }

    @Test
    public void deleteDialogClosedWhileWorkingStillBroadcastsTheChange() throws Exception {
        MainActivity a = deleteCurrentCity();
        // Preferences is replaced by a pipe, so the delete worker blocks while writing the
        // settings in savePreferencesFile.
        File fifo = data("Preferences");
        fifo.delete();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        shadowOf(Looper.getMainLooper()).idle();
        DeleteDialogFragment del = shown(a, DeleteDialogFragment.class);
        String at = "";
        // Polls the worker's stack for up to 10 seconds until it sits in savePreferencesFile.
        for (int i = 0; i < 1000 && !at.contains("savePreferencesFile"); i++, Thread.sleep(10)) at = Arrays.toString(del.worker.getStackTrace());
        assertTrue(at.contains("savePreferencesFile"));
        // The dialog is closed while the worker is blocked; earlier broadcasts are cleared so only
        // the ones sent after this count.
        del.confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((Application) app).clearBroadcastIntents();
        // Opening the read end releases the blocked writer; the pipe is then removed and the read
        // end closed so the worker can finish.
        InputStream held = new FileInputStream(fifo);
        fifo.delete();
        held.close();
        del.worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // The second broadcast after closing must still be the settings-changed event.
        assertEquals("com.valbetor.busschedule.SETTINGSCHANGED_EVENT", shadowOf((Application) app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void deleteDialogRecreatedWithActivityCompletesAgain() throws Exception {
        MainActivity a = deleteCurrentCity();
        until(() -> shown(a, DeleteDialogFragment.class) != null && !shown(a, DeleteDialogFragment.class).worker.isAlive());
        // recreate builds a new activity, which AppState.mainActivity then holds; the restored
        // dialog starts a new worker, which must report completion again with storage open.
        a.recreate();
        MainActivity b = AppState.mainActivity;
        until(() -> shown(b, DeleteDialogFragment.class) != null && shown(b, DeleteDialogFragment.class).worker != null
                && !shown(b, DeleteDialogFragment.class).worker.isAlive());
        assertEquals(app.getString(StringIds.deleteComplete), shown(b, DeleteDialogFragment.class).statusText.getText().toString());
        assertTrue(AppState.dataStorage.isDatabaseOpen());
    }
}
