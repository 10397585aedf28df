/*
 * Manages the app's SQLite database files and finds a writable storage folder for them. The
 * constructor makes sure a databases folder exists under the app data directory.
 * findStorageDirectory keeps AppState.dataDir while it is still writable. Otherwise it tries
 * several sources in turn, creates a busschedule subfolder, and passes that path to AppState and
 * AppState.apiService. Other helpers copy a zipped database out of the assets and test whether a
 * file opens. They also compare its stored version with AppState.platformVersion, and turn bytes
 * into text through the native library loaded in the static block.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataStorage {

    /**
     * Read by stringFromBytes so that the native method is called only after the library has
     * loaded.
     */
    static Boolean nativeLoaded = false;
    static {
        try {
            System.loadLibrary("native-lib");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.getStackTraceString(e);
            nativeLoaded = false;
        }
    }

    static String logTag = "DataStorage";
    /**
     * Used only in the close log message; closeDatabase resets it to empty.
     */
    String currentDbId = "";
    String dbDirectory;
    Context context;
    /**
     * A null value means no database is open; isDatabaseOpen and hasDatabase both test exactly
     * that.
     */
    public SQLiteDatabase database;

    public DataStorage(Context context)
    {
        this.context = context;
        if (Build.VERSION.SDK_INT >= 4.2) {
            dbDirectory = this.context.getApplicationInfo().dataDir + "/databases";
        } else {
            dbDirectory = "/data/data/" + this.context.getPackageName() + "/databases";
        }
        //Сделать папку базы в пакете приложения, если не найдена
        File targetDirectory = new File(dbDirectory);
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
    }

    /**
     * Tries, in order: the saved dataDir, the external cache folder, the external storage root, a
     * list of environment variables, and then fixed mount points. The first existing, writable
     * folder wins. If none is found, dataDir becomes null and apiService is left as it was.
     */
    public void findStorageDirectory()
    {
        // A null dataDir (no storage found before) or an empty one is searched for again.
        if(AppState.dataDir != null && !AppState.dataDir.equals(""))
        {
            File oldExStorage = new File(AppState.dataDir);
            boolean oldAvailable = oldExStorage.exists();
            boolean oldWriteable = oldExStorage.canWrite();
            // A valid saved folder returns early, so apiService.reloadPaths is not called again
            // for it.
            if (oldWriteable & oldAvailable) {
                return;
            }
            Log.v(logTag, "Старый каталог не прошел проверку:" + AppState.dataDir);
        }
        String ExternalCacheDir = "";
        // First, try the getExternalCacheDir() method
        if(ExternalCacheDir == "") {
            File f = context.getExternalCacheDir();
            if (f != null && f.exists() & f.canWrite()) {
                ExternalCacheDir = f.getAbsolutePath();
            } else {
                Log.v(logTag, "getExternalCacheDir пустой");
                ExternalCacheDir = "";
            }
        }
        //Try the Storage Dir method
        if(ExternalCacheDir == "")
        {
            File f = Environment.getExternalStorageDirectory();
            if (f != null && f.exists() & f.canWrite()) {
                ExternalCacheDir = f.getAbsolutePath();
            }
            else {
                ExternalCacheDir = "";
                Log.v(logTag, "getExternalStorageDirectory " + f.getAbsolutePath());
            }
        }
        //Try from environment
        if(ExternalCacheDir == "") {
            // Each variable is read in turn, and the first one naming a writable path is used.
            List envNames = Arrays.asList("ANDROID_EXPAND", "ANDROID_STORAGE", "SECONDARY_STORAGE", "EXTERNAL_STORAGE", "EXTERNAL_SDCARD_STORAGE");
            for (Object name : envNames) {
                ExternalCacheDir = System.getenv((String) name);
                if ((ExternalCacheDir != null) && (ExternalCacheDir.length() != 0)) {
                    File f = new File(ExternalCacheDir);
                    if (f.canWrite()) {
                        ExternalCacheDir = f.getAbsolutePath();
                        break;
                    }
                    else ExternalCacheDir="";
                }
                // getenv returns null for an unset variable; it is turned back into empty so the
                // empty checks below still apply.
                if (ExternalCacheDir == null) ExternalCacheDir = "";
            }
            if (ExternalCacheDir == "") Log.v(logTag, "getenv пустой");
        }

        //Try to find it
        if(ExternalCacheDir == "") {
            // Each path must be an existing, writable folder; the first match in list order is
            // used.
            List points = Arrays.asList(
                    "/storage/sdcard0",
                    "/storage/self",
                    "/storage/sdcard1",
                    "/storage/sdcard2",
                    "/mnt/sdcard",
                    "/mnt/sdcard0",
                    "/storage/extsdcard",
                    "/storage/sdcard0/external_sdcard",
                    "/mnt/extsdcard",
                    "/mnt/sdcard/external_sd",
                    "/mnt/external_sd",
                    "/mnt/media_rw/sdcard1",
                    "/removable/microsd",
                    "/mnt/emmc",
                    "/storage/external_SD",
                    "/storage/ext_sd",
                    "/storage/removable/sdcard0",
                    "/storage/removable/sdcard1"
            );

            for (Object item : points) {
                File f = new File((String) item);
                if (f.isDirectory() && f.canWrite()) {
                    ExternalCacheDir = f.getAbsolutePath();
                    break;
                }
            }
            if (ExternalCacheDir == "") Log.v(logTag, "Перебор ничего не дал");
        }

        if(ExternalCacheDir == "")
        {
            Log.v(logTag,"Вообще ничего не удалось найти");
            //Просто отключить хранилище
            AppState.dataDir = null;
            return;
        }

        // The subfolder is created if needed. sdCardPath is set before reloadPaths, so the service
        // reloads from the new folder.
        File busschedule = new File(ExternalCacheDir, "busschedule");
        if (!busschedule.exists()) {
            busschedule.mkdirs();
        }
        String newPath = busschedule.getAbsolutePath();
        Log.v(logTag, "Путь к SD карте: " + newPath);
        AppState.dataDir = newPath;
        AppState.apiService.sdCardPath = AppState.dataDir;
        AppState.apiService.reloadPaths();
    }


    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native byte[] stringFromJNI(byte[] inputdata);

    /**
     * Returns empty text when the library is not loaded or the native call fails to link;
     * otherwise it decodes the native result with the platform default charset.
     */
    public String stringFromBytes(byte[] inputdata) {
        if(!nativeLoaded)
            return "";
        try {
            byte[] data = stringFromJNI(inputdata);
            Charset charset = Charset.defaultCharset();
            return new String(data, charset);
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.getStackTraceString(e);
            return "";
        }
    }

    /**
     * Opens the file and closes it at once; true means only that the file exists and SQLite could
     * open it.
     */
    public boolean canOpenDatabase(String filePath)
    {
        SQLiteDatabase originalDB;
        try {
            if (!pathExists(filePath)) {
                Log.e(logTag,"База несуществует по пути: " + filePath);
                return false;
            }
            originalDB = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            originalDB.close();
            return true;
        } catch (Exception e) {
            Log.e(logTag,"Не удаось открыть базу: " + filePath);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null path gives false and an existing folder gives true; otherwise the result depends on
     * whether mkdirs succeeds.
     */
    public boolean ensureDirectory(String storageDir)
    {
        if(storageDir == null)
            return false;
        //Проверка существования директории и создание если нет
        File storage = new File(storageDir);
        if(!storage.exists())
        {
            if(!storage.mkdirs())
            {
                Log.e(logTag,"SD card is not exist: " + storage.getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing when no database is open; otherwise it clears currentDbId and the field, so
     * isDatabaseOpen turns false.
     */
    public void closeDatabase(){
        if(isDatabaseOpen()){
            Log.v(logTag,"Закрытие БД ID: " + currentDbId);
            currentDbId = "";
            if (database != null)
                database.close();
            database = null;
        }
    }

    boolean hasDatabase()
    {
        return !(database==null);
    }

    /**
     * Opens the asset named dbName plus .zip and writes every file entry to dbName plus .db in the
     * destination folder. For dbName "city" this reads city.zip and writes city.db. With several
     * entries each one overwrites the same file, so the last one wins. IO errors are printed, not
     * thrown.
     */
    public void copyDatabaseFromAssets(Context context, String dbName, String destinationDirectory)
    {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream input = null;
        try {
            input = assetManager.open(dbName + ".zip");
            ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input));
            ZipEntry ze = null;
            byte[] buffer = new byte[8192];

            while ((ze = zip.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }

                File targetfile = new File(destinationDirectory, dbName + ".db");
                FileOutputStream fout = new FileOutputStream(targetfile);
                try {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    // Closed in finally so the output file is released even if a write fails.
                    fout.close();
                }
                zip.closeEntry();
            }
            // Closing the zip stream also closes the asset stream under it; the finally block
            // closes input for the case where an exception came first.
            zip.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
    }



    public boolean isDatabaseOpen()
    {
        return !(database==null);
    }

    //Определение версии базы
    public Double readVersion(SQLiteDatabase database)
    {
        try {
            // Returns 0 when the table is empty or the query fails.
            Cursor query = database.rawQuery("select vers from version", null);
            if( query.moveToFirst()) {
                double version = query.getDouble(0);
                query.close();
                return version;
            }
            query.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return (double)0;
        }
        return (double)0;
    }



    /**
     * Passes the absolute path to Context.deleteDatabase; deleteDatabaseByPath does the same with
     * a path string.
     */
    public void deleteDatabase(Context context, File dbFile)
    {
        context.deleteDatabase(dbFile.getAbsolutePath());
    }

    public void deleteDatabaseByPath(Context context, String dbPath)
    {
        context.deleteDatabase(dbPath);
    }

    public SQLiteDatabase getDatabase(){
        return database;
    }

    /**
     * Returns -1 when the file is missing or cannot be opened or read. Example: a stored version
     * of 2.0 against a platformVersion of 3.0 gives a compareTo of -1, so the method returns 0.
     */
    public int checkVersion(File databaseFile) {
        SQLiteDatabase openedDatabase=null;
        int versionScale = -1;
        try {
            if (!fileExists(databaseFile)) {
                Log.e(logTag,"База несуществует по пути: " + databaseFile.getAbsolutePath());
                return -1;
            }
            openedDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Double version = readVersion(openedDatabase);
            // Maps compareTo to 0 (older than platformVersion), 1 (equal) or 2 (newer); -1 means the file
            // is missing or could not be read.
            versionScale = version.compareTo(AppState.platformVersion)+1;
            openedDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the database in finally for the case where an exception is thrown after it
            // was opened.
            if (openedDatabase != null) {
                openedDatabase.close();
            }
        }
        return versionScale;
    }

    public boolean fileExists(File dbFile) {
        return dbFile.exists();
    }

    public boolean pathExists(String filePath) {
        return new File(filePath).exists();
    }
}
