package com.valbetor.busschedule;

/**
 * Static state shared by the activity, the fragments, the widgets and the services for the life of
 * the process. The schedule selection is kept in memory here and copied to and from AppSettings.
 */
public class AppState {
    /** Id of the built-in city, whose timetable ships as the asset V.zip. */
    public static final long fallbackVersion = 1;
    /** Names the built-in timetable database and its asset. */
    public static final int V = 1;
    /** Platform version of the timetable databases; a database of another version is not opened as is. */
    public static Double platformVersion = 1.0;

    public static AppSettings apiService;
    public static HeaderStorage dbHelper;
    public static ScheduleStorage dataStorage;
    /** The time service drives the countdown; the widgets use it before any activity exists. */
    public static TimeService timeService = new TimeService();
    public static UpdateLoader updateLoader;
    public static MainActivity mainActivity;
    public static boolean timetableWidgetActive = false;

    /**
     * Starts as the built-in city; initialize() opens the built-in timetable whenever this equals
     * fallbackVersion.
     */
    public static long currentVersion = fallbackVersion;
    public static long companyId = 0;
    public static long stationId = 0;
    public static int filterMode = 0;
    /**
     * Only 0 and 1 are used; the widgets' CHANGE_DEPARTURE toggle turns any non-zero value into 0.
     */
    public static int direction = 0;
    /**
     * -1 means no bus selected; the widgets test against -1 to decide what to draw.
     */
    public static long selectedBusId = -1;
    public static long selectedStopId = -1;
    public static int departureTime = -1;
    /**
     * StopViewHolder greys a departure when this is above its trip time; with -1, no non-negative
     * trip time is greyed.
     */
    public static int selectedIndex = -1;
    public static int minuteOfDay = 0;
    public static int leadMinutes = 5;
    public static boolean alarmEnabled = false;
    public static boolean initialized = false;
    public static String dataDir = null;
    public static String cityName = "";
    public static String pendingSearch = "";

    // Addresses of the servers; the settings BaseUrl, ProbeHost, ProbePort and WeatherUrl override them.
    public static String baseUrl = "http://127.0.0.1:8080/";
    public static String probeHost = "8.8.8.8";
    public static int probePort = 53;
    public static String weatherUrl = "https://api.openweathermap.org/";
    public static int clientId = 0;
    public static String apiKey = "";
    public static String apiSecret = "";
    public static String adUnitId = "";
    public static String adAppId = "";

    /** Opens the current city's timetable: the built-in one or a downloaded one in the data folder. */
    public static void initialize() {
        // The open timetable is closed before either open, so repeated calls switch databases
        // instead of leaving the old one open.
        dataStorage.closeDatabase();
        // A null dataDir forces the built-in timetable even when a downloaded city is selected.
        if (currentVersion == fallbackVersion || dataDir == null)
            dataStorage.openInternalDatabase();
        else
            dataStorage.openExternalDatabase(currentVersion);
        // The city name is looked up by version id in the city list, so dbHelper must already be
        // open.
        cityName = dbHelper.getTextById(currentVersion);
    }

    /** Reopens the city list and the timetable after their files were replaced. */
    public static void reinitialize() {
        // The city list is reopened before initialize(), which reads the city name from it.
        dbHelper.closeDatabase();
        dbHelper.openOrCreate();
        initialize();
    }
}
