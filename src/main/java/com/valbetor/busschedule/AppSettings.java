/*
 * Mirrors the app's preferences in public fields and moves them between those fields, the default
 * SharedPreferences and a serialized copy named "Preferences" in AppState.dataDir. loadSettings
 * reads every key into the fields, with a few going into AppState statics. On a first start it
 * also imports the data-directory copy into SharedPreferences. saveSettings and saveRatingState
 * commit the fields and then rewrite that copy from the whole preference map. All writes go
 * through the one editor created in the constructor, and checkRatingPrompt counts launches and
 * saves the counter on each call while rating is enabled.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Class names the filter in loadPreferencesFile accepts. java.lang.Number is listed because
     * boxed Integer, Long and Float values carry their Number superclass descriptor in the stream.
     * java.util.HashSet lets set-valued entries be read, though the copy loop later drops them.
     */
    private static final List<String> PREFERENCE_FILE_CLASSES = Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.String");
    /**
     * Most initial values equal the defaults loadSettings passes to the getters, but
     * notificationEnabled, notifySound and ratingEnabled start false here and load as true when
     * their keys are absent.
     */
    public boolean notificationEnabled;
    public boolean notifySound;
    public long appId = AppState.fallbackVersion;
    public long companyId = 0;
    public long bsId = 0;
    public int mrId = 0;
    public int departureId = 0;
    public long flightId = -1;
    public boolean alarmClock = false;
    public int timeInterval = 5;
    public String sdCardPath = "";
    public boolean firstStart = true;
    public boolean autoUpdatesEnabled = true;
    /**
     * Placeholder last-update time, a fixed 888000000 ms before the instance is created;
     * loadSettings sets it the same way when no "LastUpdates" value is stored.
     */
    public Date lastUpdated = new Date(System.currentTimeMillis() - 888000000);
    public String lastWeatherJson = "";
    public String lastWeatherWeekJson = "";
    public boolean shortView = false;
    /**
     * ratingEnabled and ratingRunCount are persisted under the "raiting_enabled" and
     * "raiting_runcount" keys.
     */
    boolean ratingEnabled;
    boolean ratingFlag = false;
    int ratingRunCount;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Creates the single editor that every write in this class reuses, and registers this object
     * for change callbacks.
     */
    AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Returns true only when rating is enabled and the count before this call is 15, 50, 100 or
     * 150; the count is then incremented and saved. Example: a stored count of 149 gives false and
     * stores 150, and the next call gives true and stores 151. When the incremented count reaches
     * 200 it is reset to 0 before disableRating, so that method's saveSettings already stores 0
     * with rating off. While rating is disabled nothing is counted or saved.
     */
    public Boolean checkRatingPrompt() {
        Boolean ratingPromptFlag = false;
        if (ratingEnabled) {
            if (ratingRunCount == 15 || ratingRunCount == 50 || ratingRunCount == 100 || ratingRunCount == 150) {
                ratingPromptFlag = true;
            }
            Log.v("Rating","Количество запусков: " + ratingRunCount);
            ratingRunCount++;
            if (this.ratingRunCount >= 200) {
                ratingRunCount = 0;
                disableRating();
            }
            saveRatingState();
        }
        Log.v("Rating", "Enabled=" + ratingEnabled);
        Log.v("Rating", "Show=" + ratingPromptFlag);
        return ratingPromptFlag;

    }

    public void disableRating() {
        ratingEnabled = false;
        saveSettings();
    }

    /**
     * Every key has a default for when it is absent. The server and weather entries default to the
     * current AppState values, so those stay unchanged unless a stored value exists.
     */
    public void loadSettings() {
        notificationEnabled = prefs.getBoolean("notification", true);
        notifySound = prefs.getBoolean("notify_sound", true);
        appId = prefs.getLong("AppId", AppState.fallbackVersion);
        companyId = prefs.getLong("CompanyId", 0);
        bsId = prefs.getLong("BSId", 0);
        mrId = prefs.getInt("MRId", 0);
        departureId = prefs.getInt("DepartureId", 0);
        flightId = prefs.getLong("FlightId", -1);
        alarmClock = prefs.getBoolean("AlarmClock", false);
        timeInterval = prefs.getInt("TimeInterval", 5);
        sdCardPath = prefs.getString("sdCardPath", "");
        autoUpdatesEnabled = prefs.getBoolean("AutoUpdatesEnable", true);
        lastWeatherJson = prefs.getString("LastWeatherJson", "");
        lastWeatherWeekJson = prefs.getString("LastWeatherWeekJson", "");
        // Restored straight into AppState rather than into a field here; saveSettings writes it
        // back from there.
        AppState.selectedIndex = prefs.getInt("TimeToIndexId", -1);
        ratingEnabled= prefs.getBoolean("raiting_enabled", true);
        ratingRunCount = prefs.getInt("raiting_runcount", 0);
        String lastUpdates = prefs.getString("LastUpdates", "");
        // A stored date that fails to parse leaves lastUpdated at its current value; only an empty
        // string resets it relative to now.
        if (!lastUpdates.equals("")) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            try {
                lastUpdated = format.parse(lastUpdates);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            lastUpdated = new Date(System.currentTimeMillis() - 888000000);
        }
        shortView = prefs.getBoolean("ShortView", false);
        // Адреса серверов обновлений и погоды
        AppState.baseUrl = prefs.getString("BaseUrl", AppState.baseUrl);
        AppState.probeHost = prefs.getString("ProbeHost", AppState.probeHost);
        AppState.probePort = prefs.getInt("ProbePort", AppState.probePort);
        AppState.weatherUrl = prefs.getString("WeatherUrl", AppState.weatherUrl);
        // One stored value fills both AppState.apiKey and AppState.apiSecret.
        AppState.apiKey = AppState.apiSecret = prefs.getString("WeatherKey", AppState.apiKey);
        AppState.clientId = prefs.getInt("WeatherCityId", AppState.clientId);
        firstStart = prefs.getBoolean("FirstStart", true);

        //Загрузка настроек из каталога данных
        if (AppState.dataDir != null && firstStart) {
            File dataDir = new File(AppState.dataDir);
            File preferencesFile = new File(dataDir, "Preferences");
            if (preferencesFile.exists()) {
                loadPreferencesFile(preferencesFile);
            }
        }
    }



    /**
     * Загружает сохраненный файл настроек
     */
    private boolean loadPreferencesFile(File preferencesFile) {
        // The streams are tracked separately so the finally block can close the file stream when
        // the ObjectInputStream constructor itself fails, for example on a file without a valid
        // stream header.
        ObjectInputStream inputStream = null;
        FileInputStream fileStream = null;
        //**************Загрузка настроек
        try {
            inputStream = new ObjectInputStream(fileStream = new FileInputStream(preferencesFile)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Rejects any class outside PREFERENCE_FILE_CLASSES before it is loaded.
                    // InvalidClassException is an IOException, so the method prints it and returns
                    // false with nothing written.
                    if (!PREFERENCE_FILE_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }
            };
            // Entries whose values are not Boolean, Float, Integer, Long or String, such as sets,
            // are skipped by the loop below, so after the clear they are gone from the store.
            Map<String, Object> allItems = (Map<String, Object>) inputStream.readObject();
            // Cleared only once the map is read, so a stream that fails leaves the shared editor
            // with nothing pending.
            prefsEditor.clear();
            for (Map.Entry<String, Object> item : allItems.entrySet()) {
                Object value = item.getValue();
                String itemName = item.getKey();
                if (value instanceof Boolean) {
                    prefsEditor.putBoolean(itemName, (Boolean) value);
                } else if (value instanceof Float) {
                    prefsEditor.putFloat(itemName, (Float) value);
                } else if (value instanceof Integer) {
                    prefsEditor.putInt(itemName, (Integer) value);
                } else if (value instanceof Long) {
                    prefsEditor.putLong(itemName, (Long) value);
                } else if (value instanceof String) {
                    prefsEditor.putString(itemName, ((String) value));
                }
            }
            // commit writes synchronously, so the imported values are stored before true is
            // returned.
            prefsEditor.commit();

            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Closing the ObjectInputStream already closes the file stream, so this branch runs
            // only when the wrapper was never constructed.
            if (inputStream == null && fileStream != null) try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Сохраняет настройки в файл
     */
    private boolean savePreferencesFile(File preferencesFile) {
        // Overwrites the file with one serialized Map from prefs.getAll(), covering every stored
        // key and not only those this class writes; true means writeObject finished.
        ObjectOutputStream outputStream = null;
        boolean result = false;
        try {
            //перезаписать файл настроек
            outputStream = new ObjectOutputStream(new FileOutputStream(preferencesFile));
            outputStream.writeObject(prefs.getAll());
            result = true;
        } catch (FileNotFoundException e) {
            result = false;
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Commits every field plus AppState.selectedIndex, then refreshes the data-directory copy when
     * AppState.dataDir is set. The server and weather keys read in loadSettings are not written
     * here, so their stored values stay as they are. The date is stored as day-month-year text, so
     * the time of day is lost on the next load.
     */
    public void saveSettings() {
        prefsEditor.putBoolean("notification", notificationEnabled);
        prefsEditor.putBoolean("notify_sound", notifySound);
        prefsEditor.putLong("AppId", appId);
        prefsEditor.putLong("CompanyId", companyId);
        prefsEditor.putLong("BSId", bsId);
        prefsEditor.putInt("MRId", mrId);
        prefsEditor.putInt("DepartureId", departureId);
        prefsEditor.putLong("FlightId", flightId);
        prefsEditor.putBoolean("AlarmClock", alarmClock);
        prefsEditor.putInt("TimeInterval", timeInterval);
        prefsEditor.putString("sdCardPath", sdCardPath);
        prefsEditor.putBoolean("FirstStart", firstStart);
        prefsEditor.putBoolean("AutoUpdatesEnable", autoUpdatesEnabled);
        prefsEditor.putBoolean("ShortView", shortView);
        String lastUpdates = new SimpleDateFormat("dd-MM-yyyy").format(lastUpdated);
        prefsEditor.putString("LastUpdates", lastUpdates);
        prefsEditor.putString("LastWeatherJson", lastWeatherJson);
        prefsEditor.putString("LastWeatherWeekJson", lastWeatherWeekJson);
        prefsEditor.putInt("TimeToIndexId", AppState.selectedIndex);
        prefsEditor.putBoolean("raiting_enabled", ratingEnabled);
        prefsEditor.putInt("raiting_runcount", ratingRunCount);
        prefsEditor.commit();


        //save to data folder
        if (AppState.dataDir != null) {
            File dataDir = new File(AppState.dataDir);
            File preferencesFile = new File(dataDir, "Preferences");
            savePreferencesFile(preferencesFile);
        }
    }

    /**
     * Commits only the ShortView key and, unlike saveSettings, does not refresh the data-directory
     * copy.
     */
    public void setShortView(Boolean value) {
        shortView = value;
        prefsEditor.putBoolean("ShortView", shortView);
        prefsEditor.commit();
    }

    /**
     * Writes only the data folder's path, found at run time.
     */
    public void reloadPaths() {
        // Commits the current sdCardPath alone; the data-directory copy is not rewritten.
        prefsEditor.putString("sdCardPath", sdCardPath);
        prefsEditor.commit();
    }

    /**
     * Copies the identifiers from AppState and then saves every field, so other in-memory changes
     * not yet saved are persisted too.
     */
    public void resetToDefaults() {
        this.appId = AppState.currentVersion;
        this.companyId = AppState.companyId;
        this.bsId = AppState.stationId;
        this.mrId = AppState.filterMode;
        this.departureId = AppState.direction;
        this.sdCardPath = AppState.dataDir;
        saveSettings();
    }

    /**
     * Commits just the two rating keys, then rewrites the data-directory copy from the full
     * preference map, so that copy also picks up anything other methods committed earlier.
     */
    public void saveRatingState() {
        prefsEditor.putBoolean("raiting_enabled", ratingEnabled);
        prefsEditor.putInt("raiting_runcount",ratingRunCount);
        prefsEditor.commit();
        //save to data folder
        if (AppState.dataDir != null) {
            File dataDir = new File(AppState.dataDir);
            File preferencesFile = new File(dataDir, "Preferences");
            savePreferencesFile(preferencesFile);
        }
    }



}
