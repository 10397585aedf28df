/*
 * Fetches schedule database updates from the app's server and installs them into the data
 * directory. It runs either in the foreground with a progress dialog or silently in the
 * background, and background runs are skipped when AppUtils.daysBetween reports zero days since
 * the last check. A single UpdateTask worker thread runs the whole pipeline: a TCP reachability
 * probe, a platform version check, a request for the server's md5 hash and size of each database
 * name, download of every zip whose hash differs from the local .md5 file, then unpacking and
 * reloading of AppState. The worker never touches views itself; each dialog change or settings
 * save is posted to the handler given to the constructor, in order. For updates of more than one
 * file, progress also goes to an ongoing notification whose cancel button reaches
 * NotificationService, which sets the task's volatile cancelled flag that the worker polls between
 * steps and inside its copy loops.
 */
package com.valbetor.busschedule;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Загрузчик обновлений
public class UpdateLoader {

    private static final String logTag = "UpdateLoader";

    /**
     * In foreground mode this must be a MainActivity, because startUpdate casts it to reach the
     * fragment manager; it is also used for strings, resources, notifications and the final
     * broadcast.
     */
    Context context;
    /**
     * Created anew for each foreground run and kept afterwards, so it can still refer to an old
     * dialog during a background run; every access checks it and getDialog() for null because the
     * dialog may not exist yet or may already be gone.
     */
    NotificationDialog progressDialog;

    /**
     * Every dialog change and every settings save from the worker thread goes through this
     * handler; posts run in the order they were made, so a later post's text replaces an earlier
     * one's.
     */
    private Handler mainHandler;

    /**
     * Replaced only when it is null or has set finished, so at most one worker runs per loader;
     * NotificationService and stop() reach it to set cancelled.
     */
    private UpdateTask updateTask; // Поток загрузки обновлений
    public ArrayList<String> updateNames = new ArrayList<String>(); // Имена обновлений; если список пуст, они читаются из БД

    /**
     * Kept as a field rather than a local so the runnables posted from downloadUpdates can read
     * it; they read the value current when they run on the handler thread, which is the response
     * code of the last file requested.
     */
    private int httpResponseCode;
    /**
     * Computed in checkPlatformVersion as Double.compareTo(platformVersion) + 1, so -1/0/1 map to
     * 0/1/2; if parsing the server's text throws, the field keeps whatever value an earlier check
     * left.
     */
    private int platformVersionStatus = -1; // -1: версия не проверена, 0: версия на сервере ниже, 1: версия платформы совпадает, 2: версия на сервере выше, 3: пустой ответ сервера, 4: получен пустой JSON
    /**
     * Set by fetchUpdateList before any download, and downloadUpdates and unzipUpdate build their
     * zip paths from it, so fetchUpdateList must run first in each pass.
     */
    private String updatesDirectory; // Путь к папке обновлений на внешней SD-карте, получается во время выполнения
    /**
     * Loop counter of installUpdates, kept as a field; posted runnables must not read it directly
     * because it has moved on by the time they run.
     */
    int currentFileIndex;

    private NotificationManager notificationManager;
    /**
     * The progress notification always uses this id, so each notify call replaces it in place and
     * cancelNotification removes it; the finished notification uses 102 so the two never replace
     * each other.
     */
    private int notificationId = 103;
    /**
     * Set by createProgressViews and rebuilt by updateProgress and updateStatusText after they
     * change notificationViews; it is null until a run with more than one file has shown the
     * progress notification.
     */
    androidx.core.app.NotificationCompat.Builder notificationBuilder;
    /**
     * The custom layout of the progress notification; progress and text changes are applied to
     * this object and then pushed by rebuilding notificationBuilder.
     */
    RemoteViews notificationViews;
    /**
     * Set by the two start methods and read by the worker throughout its run to decide whether to
     * post to the dialog, so it reflects the mode of the most recent start call.
     */
    private boolean inBackground = false; // True, если идет скрытая загрузка в фоновом режиме

    /**
     * The notification manager is fetched once here and used by all notification methods; the
     * handler should belong to the thread that owns the dialog's views.
     */
    public UpdateLoader(Context context, Handler handler) {
        this.context = context;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mainHandler = handler;
    }

    // Сервис уведомлений
    public static class NotificationService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            Log.d("", "onCreateNotificationService");
        }
        @Override
        public void onDestroy() {
            Log.d("", "onDestroyNotificationService");
            super.onDestroy();
        }
        /**
         * Started by the cancel button's PendingIntent from createProgressViews, which carries the
         * NOTIFICATION_ACTION action. It reaches the running loader through AppState.updateLoader,
         * sets its task's cancelled flag, removes the progress notification and dismisses the
         * dialog if it is showing. Any exception, such as a null intent or a loader without a
         * task, is printed and swallowed, and the return value is Service's default.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                // Пользователь нажал кнопку отмены
                if ("com.valbetor.busschedule.NOTIFICATION_ACTION".equals(intent.getAction())) {
                    Log.v(logTag, "Пользователь отменил загрузку");
                    UpdateLoader updateLoader = AppState.updateLoader;
                    // The worker is not interrupted; it exits only at its next cancelled check,
                    // for example after the current 4096-byte chunk in downloadUpdates or the next
                    // zip entry in unzipUpdate.
                    updateLoader.updateTask.cancelled = true;
                    // Passing null gets past the size guard in cancelNotification, so the
                    // notification is removed whatever the size of the update list.
                    updateLoader.cancelNotification(null);
                    if (updateLoader.progressDialog != null)
                        if (updateLoader.progressDialog.getDialog() != null)
                            if (updateLoader.progressDialog.getDialog().isShowing())
                                updateLoader.progressDialog.getDialog().dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return super.onStartCommand(intent, flags, startId);
        }
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    // Запуск процесса обновлений после проверки встроенной версии платформы с актуальной на сервере.
    // С диалогом, показывающим ход обновления
    public void startForegroundUpdate() {
        // Foreground runs skip the daily throttle and the autoUpdatesEnabled setting that
        // startBackgroundUpdate applies.
        inBackground = false;
        startUpdate();
    }

    // Запуск скрытого процесса обновлений в фоновом режиме (в другом потоке), без диалога.
    public void startBackgroundUpdate() {
        // Both early returns leave inBackground as it was; lastUpdated, which the throttle reads,
        // is refreshed by the worker after a background run that got past the network probe, and
        // by checkPlatformVersion when the versions differ.
        if (!AppState.apiService.autoUpdatesEnabled)
            return;
        Log.v(logTag, "Запуск скрытой загрузки обновлений");
        if (AppUtils.daysBetween(AppState.apiService.lastUpdated, new Date()) == 0) {
            Log.v(logTag, "Запуск отменен, прошло меньше суток");
            return;
        }
        inBackground = true;
        startUpdate();
    }

    private void startUpdate() {
        // A new worker is created only when none was ever started or the last one set finished at
        // the end of its body; otherwise the foreground user gets a message and nothing starts,
        // which keeps two workers from writing the same files.
        if (updateTask == null || updateTask.finished) {
            // Создание диалога сообщений
            if (!inBackground) {
                // The dialog is shown before the thread starts so that the runnables the worker
                // posts have something to update; they still check getDialog() because the
                // fragment may not have created its dialog by then.
                progressDialog = new NotificationDialog();
                progressDialog.show(((MainActivity)context).getSupportFragmentManager(), "");
            }
            // Запуск загрузки обновлений
            updateTask = new UpdateTask(new Runnable() {
                @Override
                public void run() {
                    // Запуск проверки и загрузки
                    updateTask.finished = false;
                    ArrayList<UpdateEntry> updateArray = new ArrayList<UpdateEntry>();
                    // Every later path, the updates folder, the .md5 files and the unpacked
                    // databases, is built on dataDir, so the run stops here when it is null or
                    // empty; no dialog message is posted on this path.
                    if (AppState.dataDir == null || AppState.dataDir.equals("")) {
                        Log.v(logTag, "Загрузка обновлений отменена, путь к SD карте пустой");
                        updateTask.finished = true;
                        return;
                    }
                    // Если отсутствует интернет
                    if (!updateTask.hasNetworkConnection()) {
                        Log.v(logTag, "Нет соединения с интернетом");
                        if (!inBackground) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        if (progressDialog != null)
                                            if (progressDialog.getDialog() != null) {
                                                progressDialog.ringContainer.setVisibility(View.GONE);
                                                progressDialog.okButton.setText(context.getString(StringIds.closeLabel));
                                                progressDialog.messageView.setText(context.getString(StringIds.noConnection));
                                            }
                                    } catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        updateTask.finished = true;
                        return;
                    }
                    // Загрузка списка обновлений
                    if (updateTask.fetchUpdateList(updateArray)) {
                        showProgressNotification(updateArray);
                        updateTask.downloadUpdates(updateArray);
                        cancelNotification(updateArray);
                    }
                    // For background runs, lastUpdated is refreshed whether or not anything was
                    // downloaded, so the daily throttle counts a run that only found nothing to
                    // do.
                    if (inBackground) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Обновить время последней проверки обновлений
                                    AppState.apiService.lastUpdated = new Date();
                                    AppState.apiService.saveSettings();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    // Set last, after the settings post has been queued, so startUpdate accepts a
                    // new run only when this body has fully returned.
                    updateTask.finished = true;
                }
            });
            updateTask.start();
        } else {
            // The message dialog also needs the context to be a MainActivity; background callers
            // only get the log line.
            if (!inBackground)
                new MessageDialog().showWithListener(((MainActivity)context).getSupportFragmentManager(), "Процесс загрузки обновлений уже запущен, подождите немного!", null);
            Log.v(logTag, "Процесс загрузки обновлений уже запущен, подождите немного!");
        }
    }

    // Ежедневная проверка обновлений при запуске приложения
    public void load() {
        // Entry point used at app start; it applies the same checks as startBackgroundUpdate.
        startBackgroundUpdate();
    }

    // Остановка загрузки при закрытии приложения
    public void stop() {
        // Cancellation is cooperative: this only sets the flag, and the worker stops at its next
        // check, possibly after finishing the file or zip entry it is on.
        if (updateTask != null)
            updateTask.cancelled = true;
    }

    // Резервная копия настроек в каталоге данных
    public void backup() {
        // Delegates to apiService.saveSettings; nothing else is written by this method.
        AppState.apiService.saveSettings();
    }

    // Поток загрузки списка и файлов обновлений
    class UpdateTask extends Thread {
        /**
         * The worker thread runs the body built in startUpdate; the methods below are the steps
         * that body calls in order, fetchUpdateList (which calls checkPlatformVersion),
         * downloadUpdates, then installUpdates (which calls unzipUpdate), all sharing the
         * cancelled flag and the loader's fields.
         */
        public UpdateTask(Runnable target) {
            super(target);
        }
        volatile boolean cancelled = false; // Если пользователь отменил процесс загрузки
        /**
         * Written by the worker and read by startUpdate on the caller's thread, which is why both
         * flags are volatile.
         */
        volatile boolean finished = false;

        // Получение с сервера указание требуется ли переустановка ПО
        boolean checkPlatformVersion() {
            // Returns true only when the server's version text parses to the same number as
            // AppState.platformVersion, giving status 1. Any other outcome, no network, an empty
            // or "{}" body, a different number or an exception, returns false and so stops
            // fetchUpdateList before the update list is requested.
            try {
                Log.v(logTag, "Проверка версии платформы");
                if (cancelled) {
                    Log.v(logTag, "Загрузка прервана");
                    return false;
                }
                // Состояние
                if (!inBackground) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null)
                                if (progressDialog.getDialog() != null) {
                                    progressDialog.messageView.setText(context.getString(StringIds.checkingPlatform));
                                    progressDialog.ringContainer.setVisibility(View.VISIBLE);
                                }
                        }
                    });
                }
                // The probe is repeated here, so this method gives the same no-connection message
                // even when called on its own.
                if (!hasNetworkConnection()) {
                    Log.v(logTag, "Нет соединения с интернетом");
                    if (!inBackground) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() { // Главный поток, нужен для изменения визуальных элементов
                                try {
                                    if (progressDialog != null)
                                        if (progressDialog.getDialog() != null) {
                                            progressDialog.ringContainer.setVisibility(View.GONE);
                                            progressDialog.okButton.setText(context.getString(StringIds.closeLabel));
                                            progressDialog.messageView.setText(context.getString(StringIds.noConnection));
                                        }
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    return false; // Выход, если соединение с интернетом отсутствует
                }
                Log.v(logTag, "Загрузка версии платформы");
                URL url;
                HttpURLConnection connection = null;
                try {
                    // Both timeouts are 1.5 seconds, so an unresponsive server fails the check
                    // quickly instead of holding the worker.
                    url = new URL(AppState.baseUrl+"check.php?vers=1");
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setConnectTimeout(1500);
                    connection.setReadTimeout(1500);
                    connection.connect();
                    String data = "";
                    // On any code other than 200 the body is not read and data stays empty, which
                    // maps to status 3 below.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream stream = new BufferedInputStream(connection.getInputStream());
                        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                        String line;
                        while ((line = r.readLine()) != null)
                            data = data + line;
                        stream.close();
                    }
                    connection.disconnect();
                    Log.v(logTag, "Версия платформы на сервере: " + data);
                    try {
                        // An empty body gives status 3 and a literal "{}" gives 4; any other text
                        // must parse as a Double, or the exception is caught below and the method
                        // returns false with the status unchanged.
                        if (!data.equals("") && !data.equals("{}")) {
                            Double versCode = Double.valueOf(data);
                            // Double.compareTo returns -1, 0 or 1, so adding 1 gives 0, 1 or 2;
                            // for example, a server text of "2.1" against a platform version of
                            // 2.0 gives 1 + 1 = 2, while equal versions give 1 and return true.
                            platformVersionStatus = versCode.compareTo(AppState.platformVersion) + 1;
                        } else if (data.equals(""))
                            platformVersionStatus = 3;
                        else if (data.equals("{}"))
                            platformVersionStatus = 4;
                        if (platformVersionStatus == 1)
                            return true;
                        Log.v(logTag, "Версия платформы не совпадает");
                        // Изменение текста исходя из результата проверки версии платформы (запускается в главном потоке, нужно для изменения визуальных элементов)
                        if (!inBackground) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    if (progressDialog != null)
                                        if (progressDialog.getDialog() != null) {
                                            switch (platformVersionStatus) {
                                                case 2:
                                                    progressDialog.messageView.setText(context.getString(StringIds.serverPlatformNewer));
                                                    break;
                                                case 3:
                                                    progressDialog.messageView.setText(context.getString(StringIds.serverError));
                                                    break;
                                                case 4:
                                                    progressDialog.messageView.setText(context.getString(StringIds.noUpdates));
                                                    break;
                                                case 0:
                                                    progressDialog.messageView.setText(context.getString(StringIds.serverPlatformOlder));
                                                    break;
                                            }
                                        }
                                }
                            });
                        }
                        // Обновить время последней проверки обновлений
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppState.apiService.lastUpdated = new Date();
                                    AppState.apiService.saveSettings();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (SocketTimeoutException ex) {
                    ex.printStackTrace();
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        // Есть ли соединение с интернетом
        public boolean hasNetworkConnection() {
            // Opens a plain TCP connection to probeHost:probePort with a 1500 ms timeout and
            // closes it at once; no data is sent, and any exception, including a timeout or an
            // unresolvable host, counts as no connection.
            try {
                Socket socket = new Socket();
                SocketAddress socketAddress = new InetSocketAddress(AppState.probeHost, AppState.probePort);
                socket.connect(socketAddress, 1500);
                socket.close();
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        // Загрузить список обновлений в updateArray
        public boolean fetchUpdateList(ArrayList<UpdateLoader.UpdateEntry> updateArray) {
            // Fills updateArray with the names whose server hash differs from the local .md5 file
            // and returns true when their sizes add up to more than zero. It first ensures the
            // updates folder exists and requires checkPlatformVersion to succeed; every failure
            // and every no-work result returns false and posts a matching dialog message in
            // foreground mode.
            try {
                if (cancelled) {
                    Log.v(logTag, "Загрузка прервана");
                    return false;
                }
                // Путь к папке обновлений
                updatesDirectory = AppState.dataDir+"/updates";
                File folder = new File(updatesDirectory);
                // mkdir creates only the last path level, so this relies on dataDir itself already
                // existing.
                if (!folder.exists())
                    folder.mkdir();
                Log.v(logTag, "Путь к папке на СД карте: " + updatesDirectory);
                // Проверка версии платформы
                if (checkPlatformVersion()) {
                    HttpURLConnection connection = null;
                    ArrayList<String> names = null;
                    String data = "{}";
                    try {
                        if (!inBackground) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null)
                                        if (progressDialog.getDialog() != null)
                                            progressDialog.messageView.setText("Проверка наличия обновлений");
                                }
                            });
                        }
                        // Получить имена файлов обновлений для запроса размера
                        if (updateNames.size() == 0) {
                            names = AppState.dbHelper.getBoundIds();
                        } else {
                            // A copy is taken so that adding "header" below does not change
                            // updateNames for later runs.
                            names = new ArrayList<String>(updateNames);
                        }
                        // The name "header" is always added, so it is checked like every other
                        // name.
                        names.add("header");
                        Log.v(logTag, "Проверка наличия обновлений: "+names.toString());
                        ArrayList<String> outList = new ArrayList<String>();
                        for (int i=0; i<names.size(); i++) {
                            if (cancelled) {
                                Log.v(logTag, "Загрузка прервана");
                                return false;
                            }
                            // Each name becomes one db[] parameter; for names a, b and header the
                            // URL ends in check.php?db[]=a&db[]=b&db[]=header.
                            outList.add("db[]="+names.get(i));
                        }
                        URL url = new URL(AppState.baseUrl+"check.php?"+AppUtils.joinNonBlank("&", outList));
                        outList.clear();
                        // Прочитать ответ сервера
                        connection = (HttpURLConnection) url.openConnection();
                        // data starts as "{}" and becomes "" only on a 200 response, so a failed
                        // request or a non-200 code leaves "{}" and parses as an empty object.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            data = "";
                            InputStream stream = new BufferedInputStream(connection.getInputStream());
                            BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                            String line;
                            while ((line = r.readLine()) != null)
                                data = data + line;
                            stream.close();
                        }
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (connection != null)
                            connection.disconnect();
                    }
                    // Парсинг JSON с размерами файлов обновлений
                    try {
                        updateArray.clear();
                        // An empty body is parsed as "{}" so that the JSON constructor does not
                        // throw; the empty case is told apart afterwards by testing data itself.
                        JSONObject obj = new JSONObject(data.equals("") ? "{}" : data); // Пустой ответ проверяется ниже
                        int length = 0;
                        for (int i = 0; i < names.size(); i++) {
                            if (cancelled) {
                                Log.v(logTag, "Загрузка прервана");
                                return false;
                            }
                            // Names missing from the reply, or whose value is not an array, are
                            // skipped and count as up to date.
                            JSONArray fileInfo = obj.optJSONArray(names.get(i));
                            if (fileInfo == null) // Файла нет в ответе сервера
                                continue;
                            // Элемент 0 - хэш md5 файла на сервере, элемент 1 - размер файла
                            String remoteMd5 = fileInfo.getString(0);
                            // Line breaks are removed from the server hash so it can match the
                            // local .md5 text, which is written without them by unzipUpdate.
                            if (remoteMd5.contains("\n"))
                                remoteMd5 = remoteMd5.replace("\n", "").replace("\r", "");
                            String remoteSize = fileInfo.getString(1);
                            // A name whose hash and size are both the string "false" is skipped
                            // and nothing is compared for it.
                            if (!("false".equals(remoteMd5) & "false".equals(remoteSize))) {
                                // Reads dataDir/<name>.md5, the hash unzipPdate writes after
                                // installing; if that file is missing, how the comparison turns
                                // out depends on AppUtils.readFileText.
                                String md5 = AppUtils.readFileText(AppState.dataDir + "/" + names.get(i) + ".md5"); // Прочитать локальный хэш
                                // Хэш указанный в файле и локальный отличаются то файл загрузится
                                if (!md5.equals(remoteMd5)) {
                                    UpdateEntry entry = new UpdateEntry();
                                    entry.fileName = names.get(i);
                                    // The size is read as an integer from element 1; it only
                                    // decides whether there is work, and a file listed with size 0
                                    // is still queued but adds nothing.
                                    length += fileInfo.getInt(1);
                                    updateArray.add(entry);
                                }
                            }
                        }
                        // Если что-то еще нужно загрузить
                        if (!data.equals("") && length > 0) {
                            Log.v(logTag, "Обновления найдены");
                            if (!inBackground) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (progressDialog != null)
                                            if (progressDialog.getDialog() != null)
                                                progressDialog.messageView.setText("Обновления найдены");
                                    }
                                });
                            }
                            return true;
                        }
                        // Если того что требуется нет, то ничего не делать
                        if (!data.equals("") && length == 0) {
                            Log.v(logTag, "Обновления не найдены");
                            if (!inBackground) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (progressDialog != null)
                                            if (progressDialog.getDialog() != null) {
                                                progressDialog.messageView.setText(context.getString(StringIds.noUpdates));
                                                progressDialog.okButton.setText(StringIds.closeLabel);
                                                progressDialog.ringContainer.setVisibility(View.GONE);
                                            }
                                    }
                                });
                            }
                            return false;
                        }
                        // Удаленный сервер не ответил
                        if (data.equals("")) {
                            if (!inBackground) {
                                mainHandler.post(new Runnable() {
                                    public void run() { // Главный поток, нужен для изменения визуальных элементов
                                        if (progressDialog == null)
                                            return;
                                        progressDialog.messageView.setText(context.getString(StringIds.serverError));
                                        progressDialog.okButton.setText(StringIds.closeLabel);
                                        progressDialog.ringContainer.setVisibility(View.GONE);
                                    }
                                });
                            }
                            return false;
                        }
                        // Получен пустой JSON
                        if (data.equals("{}")) {
                            if (!inBackground) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (progressDialog != null)
                                            if (progressDialog.getDialog() != null) {
                                                progressDialog.messageView.setText(context.getString(StringIds.noUpdates));
                                                progressDialog.okButton.setText(StringIds.closeLabel);
                                                progressDialog.ringContainer.setVisibility(View.GONE);
                                            }
                                    }
                                });
                            }
                            return false;
                        }
                        // Обновить время последней проверки обновлений
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppState.apiService.lastUpdated = new Date();
                                    AppState.apiService.saveSettings();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        // Загрузить обновления со списком updateArray
        void downloadUpdates(ArrayList<UpdateEntry> updateArray) {
            // Downloads each queued zip into the updates folder in order, stopping at the first
            // error, and calls installUpdates only when every file arrived. Each failure is
            // recorded as an error code, turned into notification text and, in foreground mode,
            // into the dialog message.
            try {
                Log.v(logTag, "Загрузка обновлений");
                if (cancelled) {
                    Log.v(logTag, "Загрузка прервана");
                    return;
                }
                // Индикатор загрузки
                updateStatusText("Загрузка обновлений", updateArray);
                // Состояние
                if (!inBackground) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (progressDialog != null)
                                if (progressDialog.getDialog() != null) {
                                    progressDialog.messageView.setText(context.getString(StringIds.downloadingUpdates));
                                    progressDialog.okButton.setText(StringIds.cancelLabel);
                                    progressDialog.ringContainer.setVisibility(View.VISIBLE);
                                }
                        }
                    });
                }
                // Поставить значение прогресса на 0
                updateProgress(0, updateArray);

                int error = 0; // 0: без ошибок, 1: ошибка соединения, 2: загрузка прервана, 3: нехватка памяти, -1: ошибка HTTP
                String url = "";
                URL nUrl;
                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;
                OutputStream output = null;

                try {
                    for (int i = 0; i < updateArray.size(); i++) {
                        // Progress is advanced before each file is fetched, so for 4 files the bar
                        // shows 25, 50, 75 and then 100 as the last download starts.
                        updateProgress((i+1) * 100 / updateArray.size(), updateArray);
                        try {
                            // A zip left by an earlier run is deleted first, so the folder never
                            // holds a stale file under the name being downloaded.
                            String filePath = updatesDirectory + "/" + updateArray.get(i).fileName + ".zip";
                            File updateFile = new File(filePath);
                            if (updateFile.exists())
                                updateFile.delete();
                            if (cancelled)
                                return;
                            // error is always 0 here because the loop breaks as soon as it
                            // changes, so the else branch only guards against a later file running
                            // after an error.
                            if (error == 0) {
                                try {
                                    url = AppState.baseUrl + "updates/" + updateArray.get(i).fileName + ".zip";
                                    Log.v(logTag, "URL: " + url);
                                    nUrl = new URL(url);
                                    urlConnection = (HttpURLConnection) nUrl.openConnection();
                                    urlConnection.setDoInput(true);
                                    // A 10 second connect timeout and a 5 second read timeout
                                    // apply to each zip; a timeout surfaces as an IOException and
                                    // is recorded as error 1.
                                    urlConnection.setConnectTimeout(10000);
                                    urlConnection.setReadTimeout(5000);
                                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                                    urlConnection.connect();
                                    // Если сервер ответил успешно
                                    httpResponseCode = urlConnection.getResponseCode();
                                    if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                                        inputStream = urlConnection.getInputStream();
                                        output = new BufferedOutputStream(new FileOutputStream(filePath));
                                        byte data[] = new byte[4096];
                                        int count;
                                        // Cancellation is checked once per 4096-byte chunk; on
                                        // cancel the partial zip is closed and deleted and the
                                        // method returns at once, with nothing installed.
                                        while ((count = inputStream.read(data)) != -1) {
                                            if (cancelled) {
                                                output.close();
                                                updateFile = new File(filePath);
                                                if (updateFile.exists())
                                                    updateFile.delete();
                                                error = 2;
                                                Log.v(logTag, "Загрузка прервана");
                                                return;
                                            }
                                            output.write(data, 0, count);
                                        }
                                        output.close();
                                    } else {
                                        // Any non-200 code sets error -1; a 404 is shown as "no
                                        // updates" in the dialog, while other codes show the HTTP
                                        // error text with the code appended.
                                        if (httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                            Log.v(logTag, "Загрузка прервана, файл не найден");
                                        } else {
                                            Log.v(logTag, context.getString(StringIds.httpError) + " " + httpResponseCode);
                                        }
                                        updateStatusText("Загрузка прервана, файл не найден", updateArray);
                                        if (!inBackground) {
                                            mainHandler.post(new Runnable() {
                                                public void run() {
                                                    if (progressDialog == null)
                                                        return;
                                                    if (progressDialog.getDialog() == null)
                                                        return;
                                                    progressDialog.ringContainer.setVisibility(View.GONE);
                                                    progressDialog.okButton.setText(StringIds.closeLabel);
                                                    if (httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                                        progressDialog.messageView.setText(context.getString(StringIds.noUpdates));
                                                    } else
                                                        progressDialog.messageView.setText(context.getString(StringIds.httpError) + " " + httpResponseCode);
                                                }
                                            });
                                        }
                                        error = -1;
                                    }
                                    urlConnection.disconnect();
                                } catch (MalformedURLException ex) {
                                    error = 1;
                                    Log.e(logTag, "Url parsing was failed: " + url);
                                } catch (IOException ex) {
                                    error = 1;
                                    Log.d(logTag, url + " does not exists");
                                } catch (OutOfMemoryError ex) {
                                    error = 3;
                                    Log.w(logTag, "Out of memory!!!");
                                } finally {
                                    // Streams and the connection are closed here on every exit
                                    // from the try, including the early return after a cancel.
                                    try {
                                        if (output != null)
                                            output.close();
                                        if (inputStream != null)
                                            inputStream.close();
                                    } catch (IOException ignored) {
                                    } finally  {
                                        if (urlConnection != null)
                                            urlConnection.disconnect();
                                    }
                                }
                            } else {
                                break;
                            }
                            // Any error ends the loop, so the later files are not fetched and,
                            // because error is then nonzero, nothing is installed either.
                            if (error != 0)
                                break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The bar goes back to 0 before installing or reporting, and installUpdates then
                // sets its own progress per file.
                updateProgress(0, updateArray);
                // Файлы загружены, производим установку
                if (error == 0) {
                    Log.v(logTag, "Все файлы были загружены");
                    installUpdates(updateArray);
                } else {
                    Log.v(logTag, "Файлы не были загружены, ошибка: " + error);
                    updateStatusText("Файлы не были загружены, ошибка: " + error, updateArray);
                    // This generic message is posted first; for errors 1 and 3 the more specific
                    // post below runs after it on the handler and replaces the text.
                    if (!inBackground) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                if (progressDialog != null)
                                    if (progressDialog.getDialog() != null) {
                                        progressDialog.ringContainer.setVisibility(View.GONE);
                                        progressDialog.okButton.setText(StringIds.closeLabel);
                                        if (httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                            progressDialog.messageView.setText(context.getString(StringIds.noUpdates));
                                        } else
                                            progressDialog.messageView.setText(context.getString(StringIds.httpError) + " " + httpResponseCode);
                                    }
                            }
                        });
                    }
                }
                // Изменение текста исходя из кода ошибки (запускается в главном потоке, нужно для изменения визуальных элементов)
                if (error == 1) {
                    updateStatusText(context.getString(StringIds.serverError), updateArray);
                    if (!inBackground) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                if (progressDialog != null)
                                    if (progressDialog.getDialog() != null) {
                                        progressDialog.okButton.setText(StringIds.closeLabel);
                                        progressDialog.ringContainer.setVisibility(View.GONE);
                                        progressDialog.messageView.setText(context.getString(StringIds.serverError));
                                    }
                            }
                        });
                    }
                }
                // Изменение текста исходя из кода ошибки (запускается в главном потоке, нужно для изменения визуальных элементов)
                if (error == 2) {
                    updateStatusText(context.getString(StringIds.downloadCancelled), updateArray);
                    if (!inBackground) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                if (progressDialog != null)
                                    if (progressDialog.getDialog() != null) {
                                        progressDialog.ringContainer.setVisibility(View.GONE);
                                        progressDialog.okButton.setText(StringIds.closeLabel);
                                        progressDialog.messageView.setText(context.getString(StringIds.downloadCancelled));
                                    }
                            }
                        });
                    }
                }
                // Изменение текста исходя из кода ошибки (запускается в главном потоке, нужно для изменения визуальных элементов)
                if (error == 3) {
                    updateStatusText(context.getString(StringIds.outOfMemory), updateArray);
                    if (!inBackground) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                if (progressDialog != null)
                                    if (progressDialog.getDialog() != null) {
                                        progressDialog.ringContainer.setVisibility(View.GONE);
                                        progressDialog.okButton.setText(StringIds.closeLabel);
                                        progressDialog.messageView.setText(context.getString(StringIds.outOfMemory));
                                    }
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Установка обновлений
        public void installUpdates(ArrayList<UpdateEntry> updateArray) {
            // Closes the databases, unzips each downloaded archive over dataDir, then imports the
            // external data, reloads AppState, restarts the time service and reports the result. A
            // cancel between files skips the import and reloads state from whatever is on disk.
            // When unpacking succeeded, background runs with more than one file post a finished
            // notification, and every completed run ends with the settings-changed broadcast.
            try {
                if (cancelled)
                    return;
                Log.v(logTag, "Распаковка и установка");
                updateStatusText("Распаковка и установка", updateArray);
                // Состояние распаковки
                if (!inBackground) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null)
                                if (progressDialog.getDialog() != null) {
                                    progressDialog.okButton.setText(StringIds.closeLabel);
                                    progressDialog.okButton.setVisibility(View.GONE);
                                    progressDialog.ringContainer.setVisibility(View.VISIBLE);
                                    progressDialog.messageView.setText(context.getString(StringIds.unpacking));
                                }
                        }
                    });
                }
                // Both databases are closed before their files are deleted and replaced by
                // unzipUpdate; the time service is stopped around the close and started again
                // before unpacking.
                AppState.timeService.stopTimeService();
                AppState.dataStorage.closeDatabase();
                AppState.dbHelper.closeDatabase();
                AppState.timeService.startTimeService();
                // Начало размещения файлов на внешнюю память

                Log.v(logTag, "Разархивация");
                boolean unpacked = true;
                // A failed archive does not stop the loop; &= keeps calling unzipUpdate for every
                // file, and a single false turns the final message into the server error text.
                for (currentFileIndex=0; currentFileIndex<updateArray.size(); currentFileIndex++) {
                    if (cancelled) {
                        // On cancel the state is reloaded from the files already unpacked, and the
                        // next-time search runs with alarmEnabled set to false and then restored,
                        // before returning without the import or the broadcast.
                        AppState.dataStorage.closeDatabase();
                        AppState.reinitialize();
                        boolean alarmWasEnabled = AppState.alarmEnabled;
                        AppState.alarmEnabled = false;
                        AppState.timeService.searchNewTime();
                        AppState.alarmEnabled = alarmWasEnabled;
                        return;
                    }
                    if (!inBackground) {
                        // A final copy of the index is captured because the posted runnable runs
                        // after currentFileIndex has already moved to the next file.
                        final int fileNumber = currentFileIndex + 1;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() { // Главный поток, нужен для изменения визуальных элементов
                                if (progressDialog != null)
                                    if (progressDialog.getDialog() != null)
                                        progressDialog.messageView.setText(context.getString(StringIds.unpacking) + " файла #" + fileNumber);
                            }
                        });
                    }
                    // For 3 archives the bar shows 33, 66 and then 100 as each one starts, by
                    // integer division of (index + 1) * 100 by the count.
                    updateProgress(((currentFileIndex+1) * 100 / updateArray.size()), updateArray);
                    unpacked &= unzipUpdate(updateArray.get(currentFileIndex).fileName);
                }
                // Завершаем загрузку и разбор
                updateProgress(0, updateArray);
                updateStatusText("Запуск", updateArray);
                if (!inBackground) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (progressDialog != null)
                                if (progressDialog.getDialog() != null)
                                    progressDialog.messageView.setText("Запуск");
                        }
                    });
                }
                // importExternalData(true) runs only when dataDir is set; it is called before the
                // databases are closed and state is reinitialized.
                if (AppState.dataDir != null)
                    AppState.dbHelper.importExternalData(true);
                AppState.timeService.stopTimeService();
                AppState.dataStorage.closeDatabase();
                // reinitialize is called after the time service is stopped and the data storage
                // closed, and the time service is started again only afterwards.
                AppState.reinitialize();

                Log.v(logTag, "Запуск службы времени");
                if (!inBackground) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (progressDialog != null)
                                if (progressDialog.getDialog() != null)
                                    progressDialog.messageView.setText("Запуск службы времени");
                        }
                    });
                }
                AppState.timeService.startTimeService();
                // The next-time search runs with alarmEnabled set to false, and the user's
                // previous setting is restored right after, the same way as on the cancel path.
                boolean alarmWasEnabled = AppState.alarmEnabled;
                AppState.alarmEnabled = false;
                AppState.timeService.searchNewTime();
                AppState.alarmEnabled = alarmWasEnabled;

                Log.v(logTag, "Загрузка завершена");
                // The result text depends only on unpacking: a failed archive shows the server
                // error even though every other step above still ran.
                final String result = unpacked ? "Загрузка завершена" : context.getString(StringIds.serverError);
                if (!inBackground) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (progressDialog == null)
                                return;
                            if (progressDialog.getDialog() == null)
                                return;
                            progressDialog.ringContainer.setVisibility(View.GONE);
                            progressDialog.messageView.setText(result);
                            progressDialog.okButton.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (unpacked) {
                    showFinishedNotification(updateArray);
                }
                // The broadcast is sent in both modes once the reload finished, so listeners are
                // told even when an archive failed to unpack.
                Intent intent = new Intent("com.valbetor.busschedule.SETTINGSCHANGED_EVENT");
                context.sendBroadcast(intent);
                updateStatusText("Загрузка завершена", updateArray);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Разархивация zip файла с сохранением путей и даты последнего изменения; false, если архив не распакован
        public boolean unzipUpdate(String fileName) {
            // Returns true only when the archive for fileName was read to the end; a cancel, an
            // unreadable archive or an I/O error returns false. Entries are written under dataDir
            // with their paths and modification times kept, and the <fileName>.md5 file is
            // regenerated from <fileName>.db after each file entry.
            ZipInputStream zipInputStream = null;
            try {
                // Архив проверяется до удаления установленного ранее обновления
                new ZipFile(updatesDirectory + "/" + fileName + ".zip").close();
                // Удаление установленного ранее обновления
                File updateFile1 = new File(AppState.dataDir+"/"+fileName+".db_journal");
                if (updateFile1.exists())
                    updateFile1.delete();
                updateFile1 = new File(AppState.dataDir+"/"+fileName+".db");
                if (updateFile1.exists())
                    updateFile1.delete();
                updateFile1 = new File(AppState.dataDir+"/"+fileName+".md5");
                if (updateFile1.exists())
                    updateFile1.delete();
                // Начало установки обновления
                InputStream in = new FileInputStream(updatesDirectory + "/" + fileName + ".zip");
                zipInputStream = new ZipInputStream(new BufferedInputStream(in));
                ZipEntry ze = null;
                int BUFFER_SIZE = 8 * 1024;
                byte data[] = new byte[BUFFER_SIZE];

                while ((ze = zipInputStream.getNextEntry()) != null) {
                    if (cancelled) {
                        Log.v(logTag, "Загрузка прервана");
                        return false;
                    }
                    String path = AppState.dataDir;
                    File file = new File(path, ze.getName());
                    // Each entry's resolved path must stay under dataDir; a name like "../x.db"
                    // raises an IOException, and the method returns false with the files already
                    // written left in place.
                    if (!isInsideDirectory(new File(path), file))
                        throw new IOException("Zip entry is outside of target directory: " + ze.getName());
                    // Directory entries are only created; for a file entry its parent folders are
                    // created, and a failure to create them aborts with an exception.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    if (ze.isDirectory())
                        continue;
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        int count;
                        while ((count = zipInputStream.read(data)) != -1)
                            fileOutputStream.write(data, 0, count);
                    } finally {
                        fileOutputStream.close();
                    }
                    // Zip entries without a stored time give -1, so only a positive time is
                    // applied to the written file.
                    long time = ze.getTime();
                    if (time > 0)
                        file.setLastModified(time);
                    // Генерация и сохранение md5 хэша версии базы данных для последующей проверки на сервере
                    String md5 = AppUtils.md5OfFile(AppState.dataDir + "/" + fileName + ".db");
                    Log.v(logTag, "MD5="+md5);
                    FileOutputStream fos = new FileOutputStream(new File(AppState.dataDir+"/"+fileName+".md5"));
                    try {
                        fos.write(md5.getBytes());
                    } finally {
                        fos.close();
                    }
                    zipInputStream.closeEntry();
                }
                zipInputStream.close();
                return true;
            } catch (IOException ex){
                ex.printStackTrace();
            } finally {
                // Closes the archive on the cancel and error paths too
                if (zipInputStream != null) try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    // Проверка, что файл находится внутри указанной папки
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        // Canonical paths resolve ".." and links before comparing, and the separator added to the
        // prefix stops a sibling folder from passing; with base /sd/app, /sd/app/a.db passes,
        // while /sd/app2/a.db and /sd/x.db do not.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    // Показать, что загрузка завершена
    private void showFinishedNotification(ArrayList<UpdateEntry> updateArray) {
        // Posts a one-off, auto-cancelling notification with id 102 that reopens the context's
        // activity when tapped; lists of one file get none.
        try {
            // A null list gets past this guard; a list of zero or one entry returns at once,
            // matching the progress notification methods.
            if (updateArray != null)
                if (updateArray.size() <= 1)
                    return;
            // Иконка уведомления
            Resources res = context.getResources();
            // The launcher icon is looked up by name in the mipmap resources and used as the large
            // icon.
            int resId = res.getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            // Анализ нажатия
            Intent intent = new Intent(context, context.getClass());
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            // Строим уведомление
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context);
            builder.setContentIntent(pIntent);
            builder.setSmallIcon(DrawableRes.notificationIcon);
            builder.setColor(context.getResources().getColor(ColorRes.notificationColor));
            builder.setContentTitle(context.getString(StringIds.notificationTitle));
            builder.setContentText(context.getString(StringIds.updatesInstalled));
            builder.setLargeIcon(BitmapFactory.decodeResource(res, resId));
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL);
            // Channel cb_channel_02 is separate from the progress channel cb_channel_03, and on
            // Android O and later the channel is created, or re-registered, before notifying.
            String CHANNEL_ID = "cb_channel_02"; // The id of the channel.
            builder.setChannelId(CHANNEL_ID);
            builder.setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
                // The user-visible name of the channel.
                CharSequence name = context.getString(StringIds.notificationTitle);
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }
            // Отправляем
            notificationManager.notify(102, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Показать сведения о состоянии обновлений
    private RemoteViews createProgressViews(String text) {
        // Builds a fresh RemoteViews layout and builder, stores both in the fields that
        // updateProgress and updateStatusText later reuse, and posts the ongoing notification
        // under notificationId. The views object is returned even when a later step throws.
        notificationViews = new RemoteViews(context.getPackageName(), LayoutIds.progressNotification);
        try {
            notificationViews.setProgressBar(ViewIds.notificationProgress, 100, 0,false);
            notificationViews.setTextViewText(ViewIds.notificationText, text);

            // Кнопка отмены загрузки
            Intent svc = new Intent(this.context, NotificationService.class);
            svc.setAction("com.valbetor.busschedule.NOTIFICATION_ACTION");
            PendingIntent intentService = PendingIntent.getService(context, 0, svc, 0);
            // Анализ нажатия
            Intent intent = new Intent(context, context.getClass());
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationViews.setOnClickPendingIntent(ViewIds.notificationCancel, intentService);

            // Собираем все эту красоту
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context);
            // The builder is kept so later updates only change notificationViews and rebuild,
            // instead of creating a new notification.
            notificationBuilder = builder;
            builder.setSmallIcon(DrawableRes.notificationIcon);
            builder.setContentIntent(pIntent);
            builder.setWhen(System.currentTimeMillis());
            String CHANNEL_ID = "cb_channel_03"; // The id of the channel.
            builder.setChannelId(CHANNEL_ID);
            builder.setCustomContentView(notificationViews);
            // Ongoing keeps the user from swiping it away; it is removed through
            // cancelNotification, either after the download or from the cancel button.
            builder.setOngoing(true);
            builder.setAutoCancel(true);
            // Генерация
            builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence name = context.getString(StringIds.notificationTitle);
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }
            // Отправляем
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return notificationViews;
    }

    // Показать уведомление о загрузке с иконкой приложения
    public void showProgressNotification(ArrayList<UpdateEntry> updateArray) {
        // Shows the progress notification only when more than one file is queued, starting at 0%
        // with the download-starting text; the launcher icon is looked up by name and set into the
        // layout's icon view.
        try {
            if (updateArray != null)
                if (updateArray.size() <= 1)
                    return;
            Resources res = context.getResources();
            int resId = res.getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            notificationViews = createProgressViews(context.getString(StringIds.downloadStarting));
            notificationViews.setImageViewResource(ViewIds.notificationIcon, resId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Убрать уведомление
    public void hideNotification() {
        // Passing null gets past the size guard, so the notification is always cancelled.
        cancelNotification(null);
    }
    // Отменить уведомление
    public void cancelNotification(ArrayList<UpdateEntry> updateArray) {
        try {
            // A list of zero or one entry returns without cancelling, because no progress
            // notification was shown for it.
            if (updateArray != null)
                if (updateArray.size() <= 1)
                    return;
            notificationManager.cancel(notificationId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // Изменить значение прогресса уведомления
    public void updateProgress(int value, ArrayList<UpdateEntry> updateArray) {
        // Relies on notificationViews and notificationBuilder from createProgressViews; the size
        // guard matches showProgressNotification's, so a list that got no notification returns
        // here instead of failing on null fields.
        try {
            if (updateArray != null)
                if (updateArray.size() <= 1)
                    return;
            // Изменить значение прогресса загрузки (0 - 100)
            notificationViews.setProgressBar(ViewIds.notificationProgress, 100, value, false);
            // Rebuilding from the same builder and notifying with the same id replaces the visible
            // notification in place.
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // Изменить заголовок уведомления
    public void updateStatusText(String text, ArrayList<UpdateEntry> updateArray) {
        // Same guard and reuse as updateProgress: the text is set on the stored views and the
        // notification is rebuilt under the same id.
        try {
            if (updateArray != null)
                if (updateArray.size() <= 1)
                    return;
            // Установить текст
            notificationViews.setTextViewText(ViewIds.notificationText, text);
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One queued download; fileName is the bare base name from the server's list, from which the
     * .zip, .db, .db_journal and .md5 paths are built.
     */
    private class UpdateEntry {
        String fileName;
    }
}
