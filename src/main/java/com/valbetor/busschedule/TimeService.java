/*
 * Keeps the bus timetable's live state in step with the clock. startService loads settings and
 * storage into the shared static AppState, and startTimeService registers receivers for the minute
 * tick, clock, date and time zone changes, and a midnight alarm. searchNewTime filters the
 * selected bus's trips into events using isActiveToday, matchesDay and runsOnDay, then calls
 * refresh. refresh cancels the alarm, and selectNextTime picks the next departure, schedules the
 * alarm and calls updateTimeLeft. updateTimeLeft formats the countdown, may post the notification,
 * broadcasts the change and redraws the 4x1 and 4x2 widgets. init must run first, because every
 * method that reaches system services or AppState.apiService needs the context and settings it
 * sets up.
 */
package com.valbetor.busschedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Вспомогательный сервис времени
public class TimeService {
    /**
     * Log tag for this class; MidnightReceiver also uses it as the wake lock tag.
     */
    static String TAG = "TimeEvent";
    /**
     * Today's trips for the selected bus and direction, refilled by searchNewTime in the order
     * loadTrips returns them. selectNextTime scans it front to back and takes the first trip later
     * than the current minute, so the result depends on that order.
     */
    final ArrayList<ScheduleStorage.Trip> events = new ArrayList<>();
    // The bus whose timetable the timetable widget was last built for.
    public long busId = -1;
    /**
     * A non-null tickReceiver marks the time receivers as registered; startTimeService and
     * stopTimeService use it as their guard.
     */
    TickReceiver tickReceiver;
    TimeChangeReceiver timeChangeReceiver;
    MidnightReceiver midnightReceiver;
    /**
     * Set through setContext or init; receivers, alarms, widgets and notifications all need it
     * before they run.
     */
    Context context;
    /**
     * Departure time as "HH:MM", shown in the widgets' Status view; updateTimeLeft clears it and
     * refills it, and the widget updaters overwrite it with status text when there is nothing to
     * count down.
     */
    String line1 = "";
    /**
     * Countdown text for the widgets' Status2 view, built and reset together with line1.
     */
    String line2 = "";
    /**
     * Keeps showNotification from posting twice for one departure; selectNextTime clears it only
     * when it selects a different trip.
     */
    boolean notificationShown = false;
    /**
     * Set by startService and cleared by stopService.
     */
    boolean running = false;
    /**
     * Set at the end of init and cleared by release.
     */
    boolean initialized = false;


    public TimeService() {
        // Only logs. setContext or init must follow before any other method is used.
        Log.v(TAG, "TimeEvent Create");
    }

    // Проверка пересечения дня с датами действия рейса
    public static boolean isActiveToday(long bIndex, long lIndex, long tIndex) {

        // Returns whether the periods stored for the given ids allow today. searchNewTime passes a
        // link id as (0, linkId, 0) and a trip id as (tripId, 0, 0). An empty period list, or any
        // exception, counts as active.
        try {

            boolean isTrue = false;
            // Periods are looked up by the three indices as given; a zero stands for an index that
            // is not used.
            ArrayList<ScheduleStorage.ServicePeriod> periods = AppState.dataStorage.loadPeriods(bIndex, lIndex, tIndex);
            // No periods means no date restriction.
            if (periods.size() == 0) return true;
            // Flag positions used below: 0 gates the type-0 range check, 1 the type-1 periods, 2
            // the type-2 periods, and 3 or 4 the day flags.
            ArrayList<Integer> flags = AppState.dataStorage.computeTypeFlags(periods);


            // When flag 3 or 4 is set, the day flags decide first: day flag 0 returns true at
            // once, otherwise day flag 1 returns false. With neither set, the code falls through
            // to the date checks.
            if ((flags.get(3) == 1) | (flags.get(4) == 1)) {
                ArrayList<Integer> flagsDays = AppState.dataStorage.computeDayFlags(periods);
                boolean checkInWeek = flagsDays.get(0) == 1;
                boolean checkSkipping = flagsDays.get(1) == 1;
                if (checkInWeek) return true;
                if (checkSkipping) return false;
            }


            // Текущая дата
            Date now = new Date();


            // With flag 0 set, the answer is only the range test and the later checks are skipped.
            // For example, periods 1 Mar–31 Mar and 1 Jun–30 Jun with today in June give true on
            // the second period; today in April gives false.
            if (flags.get(0) == 1) {
                if (periods.size() > 0) {
                    for (int i = 0; i < periods.size(); i++) {
                        if (periods.get(i).type == 0) {
                            // Если текущая дата находится в диапазоне заданном в БД,
                            // то рейс активен
                            if (now.compareTo(periods.get(i).startDate) >= 0 &&
                                    now.compareTo(periods.get(i).endDate) <= 0) {
                                Log.v(TAG, "C " + periods.get(i).startDate + " По " + periods.get(i).endDate + ": В дате");
                                isTrue = true;
                                break;
                            }
                        }
                    }
                    if (!isTrue) Log.v(TAG, "С,ПО, Вне даты");
                    return isTrue;
                }

            }

            // Reused as a single "outside the allowed date" marker by both loops below.
            isTrue = false;

            // Отдельно проверяем даты "С" "ПО" без учета остальных дат
            // До даты "С" рейс не активен
            if (flags.get(1) == 1) {
                // A type-1 period marks today as outside when now is on or before its startDate.
                for (int i = 0; i < periods.size(); i++) {
                    if (periods.get(i).type == 1) {
                        if (now.compareTo(periods.get(i).startDate) <= 0) isTrue = true;
                    }
                }
            }

            // После даты "По" рейс не активен
            if (flags.get(2) == 1) {
                // A type-2 period also compares against its startDate: now on or after it marks
                // today as outside.
                for (int i = 0; i < periods.size(); i++) {
                    if (periods.get(i).type == 2) {
                        if (now.compareTo(periods.get(i).startDate) >= 0) isTrue = true;
                    }
                }

            }

            // Both loops write the same isTrue, so a hit from either one returns false at the
            // first branch whose flag is set, and the log message comes from that branch.
            if ((flags.get(1) == 1) | (flags.get(2) == 1)) {
                if (flags.get(1) == 1) {
                    if (isTrue) {
                        Log.v(TAG, "Текущий день не дошел до даты С");
                        return false;
                    }
                }

                if (flags.get(2) == 1) {
                    if (isTrue) {
                        Log.v(TAG, "Текущий день прошел дату По");
                        return false;
                    }
                }
            }

        } catch (Exception e) {
            // A read or parse failure counts as active, so the trip or link stays in the list
            // rather than disappearing.
            Log.e(TAG, "OID error import");
            e.printStackTrace();
            return true;
        }
        // Reached when no check rejected today.
        return true;
    }



    /**
     * Day check for a trip's own settings. It differs from matchesDay only when all day fields are
     * zero.
     */
    public static boolean runsOnDay(int day, ScheduleStorage.ScheduleSettings settings) {
        // No stored settings means no restriction.
        if (settings.notFound) return true;

        // Все поля нулевые — ограничений нет
        boolean empty = (settings.zoom == 0) & (settings.sunday == 0) &
                (settings.monday == 0) & (settings.tuesday == 0) &
                (settings.wednesday == 0) & (settings.thursday == 0) &
                (settings.friday == 0) & (settings.saturday == 0);


        // With every day field and zoom at zero, matchesDay is not consulted, so even a cancelled
        // flag on these settings does not reject the trip.
        if (empty) {
            return true;
        }

        // Otherwise the per-day, weekend, favourite and even/odd rules apply.
        return matchesDay(day, settings);

    }

    /**
     * day is a Calendar.DAY_OF_WEEK value. notFound allows every day, and cancelled rejects every
     * day.
     */
    public static boolean matchesDay(int day, ScheduleStorage.ScheduleSettings settings) {
        // Starts as allowed; the branches below replace it, and the zoom rule can only turn it to
        // false.
        boolean dayCheck = true;

        if (settings.notFound) return true;

        // Cancelled settings reject every day before any day field is read.
        if (settings.cancelled) {
            return false;
        }

        // In favourite mode the per-day fields list excluded days, with value 2. weekends equal
        // to 2 excludes both Saturday and Sunday.
        if (settings.isFavorite) {

            // Значение 2 у дня недели исключает этот день
            boolean weekDays =
                    (((day == Calendar.SUNDAY) & (settings.sunday == 2)) |
                            ((day == Calendar.MONDAY) & (settings.monday == 2)) |
                            ((day == Calendar.TUESDAY) & (settings.tuesday == 2)) |
                            ((day == Calendar.WEDNESDAY) & (settings.wednesday == 2)) |
                            ((day == Calendar.THURSDAY) & (settings.thursday == 2)) |
                            ((day == Calendar.FRIDAY) & (settings.friday == 2)) |
                            ((day == Calendar.SATURDAY) & (settings.saturday == 2)));


            // Favourite mode example: Saturday with saturday 0 and weekends 2 sets weekDaysEnd, so
            // dayCheck becomes false.
            boolean weekDaysEnd =
                    ((day == Calendar.SUNDAY) | (day == Calendar.SATURDAY)) &
                            (settings.weekends == 2);
            // Excluded only when the day or the weekend rule names it; any other value allows the
            // day.
            dayCheck = !(weekDays | weekDaysEnd);


        } else {

            // Значение 1 у дня недели разрешает этот день
            boolean weekDays =
                    (((day == Calendar.SUNDAY) & (settings.sunday == 1)) |
                            ((day == Calendar.MONDAY) & (settings.monday == 1)) |
                            ((day == Calendar.TUESDAY) & (settings.tuesday == 1)) |
                            ((day == Calendar.WEDNESDAY) & (settings.wednesday == 1)) |
                            ((day == Calendar.THURSDAY) & (settings.thursday == 1)) |
                            ((day == Calendar.FRIDAY) & (settings.friday == 1)) |
                            ((day == Calendar.SATURDAY) & (settings.saturday == 1)));

            // Normal mode example: Monday with monday 1 is allowed, but Tuesday with only weekends
            // 1 is rejected, because the day must be named to pass.
            boolean weekDaysEnd =
                    ((day == Calendar.SUNDAY) | (day == Calendar.SATURDAY)) &
                            (settings.weekends == 1);
            // Allowed only when the day itself or the weekend rule lists it.
            dayCheck = weekDays | weekDaysEnd;
        }


        // Четные/нечетные числа месяца
        if (settings.zoom != 0) {
            // Parity uses today's date from the system clock, not the day argument.
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);

            int days = cal.get(Calendar.DAY_OF_MONTH);

            // zoom 1 rejects odd dates and zoom 2 rejects even ones. For example, on the 15th (15
            // & 1 = 1), zoom 1 gives false and zoom 2 leaves dayCheck unchanged.
            if ((settings.zoom == 1) & ((days & 1) != 0)) dayCheck = false;
            if ((settings.zoom == 2) & ((days & 1) == 0)) dayCheck = false;


        }


        // The day and weekend result, lowered by the parity rule when it applies.
        return dayCheck;
    }


    /**
     * Posts the departure reminder at most once per selected trip. Its text uses
     * AppState.leadMinutes, and the sound settings come from AppState.apiService, so startService
     * must have run.
     */
    private void showNotification() {
        if (notificationShown) return;

        try {
            Resources resources = context.getResources();
            // The launcher icon is looked up by name at run time and used as the large bitmap.
            int icon = resources.getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            Intent notificationIntent = new Intent(context, MainActivity.class);
            // Tapping the notification opens MainActivity; FLAG_CANCEL_CURRENT replaces any
            // earlier PendingIntent for the same intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // All defaults when sound is on; only vibration and lights when it is off.
            int defaults = Notification.DEFAULT_ALL;
            if (!AppState.apiService.notifySound)
                defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

            // The builder is made without a channel id; setChannelId below supplies it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.ic_stat_name);
            builder.setColor(context.getResources().getColor(R.color.app_color));
            builder.setContentTitle(context.getString(R.string.notification_title));
            builder.setContentText(context.getString(R.string.notification_msg, AppState.leadMinutes));
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, icon));
            builder.setTicker(context.getString(R.string.notification_alt_text));
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(defaults);
            builder.setChannelId("cb_channel_01");
            builder.setAutoCancel(true);

            // Resolved even when sound is off, because the O branch also uses it.
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (AppState.apiService.notifySound) {

                // Android reads the pattern as alternating wait and vibrate times, here one second
                // each.
                builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                builder.setSound(notificationSound);
            }


            // From O onward a channel is required. Its id must equal the one passed to setChannelId,
            // and the channel is created before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                builder.setChannelId("cb_channel_01");
                CharSequence name = context.getString(R.string.notification_title);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel
                        ("cb_channel_01", name, importance);


                // Android keeps a channel's sound and vibration as they were when the channel was
                // first created, so changing notifySound later does not alter an existing
                // channel's behaviour.
                if (AppState.apiService.notifySound) {
                    channel.enableVibration(true);
                    channel.setSound(notificationSound, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
                } else
                    channel.setSound(null, null);
                // createNotificationChannel must come before notify, or the notification has no
                // channel on O and later.
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = builder.build();
            // The fixed id 101 makes each new reminder replace the previous one.
            notificationManager.notify(101, notification);

            // Set only after notify succeeds; after an exception the flag stays false, so a later
            // call can try again.
            notificationShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Undoes startService: clears the trip list, drops the settings object and closes both stores.
     */
    public void stopService() {

        // A null apiService means the service was never started or is already stopped.
        if (AppState.apiService == null) {
            Log.e(TAG, "Служба времени ранее финализирована");
        } else {

            running = false;

            events.clear();

            // isReleased reports true from here on.
            AppState.apiService = null;

            // Both stores are closed and then set to null, so a later startService creates new
            // ones.
            if (AppState.dataStorage != null)
                AppState.dataStorage.closeDatabase();
            if (AppState.dbHelper != null)
                AppState.dbHelper.closeDatabase();

            AppState.dataStorage = null;
            AppState.dbHelper = null;
        }
    }

    /**
     * Creates the settings and storage that the rest of the class reads through AppState. It does
     * nothing if apiService is already set.
     */
    public void startService() {
        if (AppState.apiService != null) {
            Log.e(TAG, "Служба времени ранее инициализирована");
        } else {
            running = true;
            // Основные настройки
            AppState.apiService = new AppSettings(context);
            // Settings must be loaded before applySettings copies them into AppState.
            AppState.apiService.loadSettings();
            applySettings();

            // The data directory comes from the loaded settings, so it must be set after
            // loadSettings.
            AppState.dataDir = AppState.apiService.sdCardPath;

            // Подключение к базе данных


            if (AppState.dbHelper == null) {
                // The header store is opened here as soon as it is created.
                AppState.dbHelper = new HeaderStorage(context);
                AppState.dbHelper.openOrCreate();
            }

            if (AppState.dataStorage == null) {
                // The schedule store is only created here; searchNewTime checks isDatabaseOpen
                // before using it.
                AppState.dataStorage = new ScheduleStorage(context);
            }

            // Инициализация настроек
            AppState.initialize();
        }

    }



    // Копирование настроек в состояние приложения
    void applySettings() {
        // Copies the persisted settings into the AppState fields that the rest of the class reads.
        // It runs after every settings load; save copies three of them back.
        AppState.currentVersion = AppState.apiService.appId;
        AppState.companyId = AppState.apiService.companyId;
        AppState.stationId = AppState.apiService.bsId;
        AppState.filterMode = AppState.apiService.mrId;
        AppState.direction = AppState.apiService.departureId;
        AppState.selectedBusId = AppState.apiService.flightId;
        AppState.alarmEnabled = AppState.apiService.alarmClock;
        AppState.leadMinutes = AppState.apiService.timeInterval;
    }

    /**
     * Chooses the departure to track from events, stores it in AppState, re-arms the alarm and
     * refreshes the countdown. When no later trip exists it clears the selection.
     */
    public void selectNextTime() {

        // Despite its name, this holds the chosen departure minute.
        int dayType = -1;
        long stopId = -1;
        // A value other than -1 is a lower bound: trips departing before it are passed over.
        int minTime = AppState.selectedIndex;
        int i = 0;
        // The loop stops at the first trip that is not passed over and departs after minuteOfDay.
        // For example, at minute 600 with departures 540, 615 and 700, it stops at 615. With
        // selectedIndex 650, 615 is passed over and 700 is chosen.
        for (i = 0; i < events.size(); i++) {
            boolean ok = ((minTime != -1) & (minTime > events.get(i).departureMinute));
            if (!ok)
                if (AppState.minuteOfDay < events.get(i).departureMinute)
                    break;

        }
        // Подходящее время не найдено
        if (i == events.size()) i = -1;

        // i is -1 when the loop ran to the end without a match.
        if (i != -1) {
            // The stored selection and the notification flag change only for a different trip, so
            // repeat calls for the same trip do not re-arm a notification that was already shown.
            if (events.get(i).tripId != AppState.selectedStopId) {
                dayType = events.get(i).departureMinute;
                stopId = events.get(i).tripId;
                AppState.selectedStopId = stopId;
                AppState.departureTime = dayType;

                // Новое время отправления - разрешаем новое уведомление
                this.notificationShown = false;
            }
            // Called on every selection; it uses the same PendingIntent each time, so the new
            // alarm replaces the old one.
            scheduleAlarm();

            // Время уведомления уже наступило - уведомление не показывать
            if (AppState.apiService.notificationEnabled)
                if (AppState.minuteOfDay == (AppState.departureTime - AppState.leadMinutes))
                    this.notificationShown = true;

        } else {
            // The -1 sentinels make updateTimeLeft skip the countdown and make the widgets show
            // the no-trips text.
            AppState.selectedStopId = -1;
            AppState.departureTime = -1;
        }

        Log.v(TAG, "Выбрано время =" + AppState.departureTime);


        // Lets listeners in the app react to the new selection.
        Intent iIntent = new Intent("com.valbetor.busschedule.NEWTIME_EVENT");
        context.sendBroadcast(iIntent);
        // Redraws the countdown and widgets for the new selection.
        updateTimeLeft();

    }

    /**
     * Asks the timetable widget's list to reload. It does nothing when no bus is selected or
     * ratingFlag is false; searchNewTime sets that flag.
     */
    public void notifyWidgetDataChanged() {
        // Рейс не выбран
        if (AppState.selectedBusId == -1) return;
        if (!AppState.apiService.ratingFlag) return;
        Log.v("TAG", "Widget4x2_Timetable_notifyDataChanged");

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, Widget.Widget4x2_Timetable.class);


        int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);


        if (appWidgetIds.length == 0) {
            // Нет активных виджетов
            return;
        }

        // Only the first timetable widget instance's list is told that its data changed.
        widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[0], R.id.listView1);

    }


    /**
     * Removes the pending departure alarm and clears AppState.initialized, which scheduleAlarm
     * sets.
     */
    public void cancelAlarm() {
        AppState.initialized = false;
        Intent intent = new Intent(context, AlarmActivity.class);
        // Built like the one in scheduleAlarm (AlarmActivity, request code 12345), so
        // AlarmManager.cancel matches the alarm that was set.
        PendingIntent pIntent = PendingIntent.getActivity(context, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        Log.v(TAG, "Будильник отключен");
    }

    /**
     * Returns true as soon as one of the three widget kinds has an instance; any error gives
     * false.
     */
    public boolean hasWidgets() {
        try {

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName w1 = new ComponentName(context, Widget.Widget4x1.class);

            int[] appWidgetIds = widgetManager.getAppWidgetIds(w1);


            if (appWidgetIds.length != 0) {
                // Найден виджет 4X1
                return true;
            }

            ComponentName w2 = new ComponentName(context, Widget.Widget4x2.class);

            appWidgetIds = widgetManager.getAppWidgetIds(w2);


            if (appWidgetIds.length != 0) {
                // Найден виджет 4X2
                return true;
            }

            ComponentName w3 = new ComponentName(context, Widget.Widget4x2_Timetable.class);

            appWidgetIds = widgetManager.getAppWidgetIds(w3);


            if (appWidgetIds.length != 0) {
                // Найден виджет 4X2 с расписанием
                return true;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Registers the three receivers and the first midnight alarm. The tickReceiver guard prevents
     * registering twice.
     */
    public void startTimeService() {
        Log.v(TAG, "Запуск службы времени");

        if (tickReceiver != null) {
            Log.e(TAG, "Служба времени ранее запущена");
        } else {
            // Обновление по тику времени
            tickReceiver = new TickReceiver();
            // ACTION_TIME_TICK arrives once a minute and reaches only receivers registered at run
            // time, as this one is.
            context.registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

            // Обработчики изменения времени, даты и часового пояса
            timeChangeReceiver = new TimeChangeReceiver();
            IntentFilter timeFilter = new IntentFilter();
            timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
            timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
            timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // Clock, date and time zone changes share one receiver, which branches on the action.
            context.registerReceiver(timeChangeReceiver, timeFilter);


            // Дополнительный обработчик полуночи
            midnightReceiver = new MidnightReceiver();
            // Receives the broadcast that scheduleMidnightAlarm's PendingIntent sends.
            context.registerReceiver(midnightReceiver, new IntentFilter("com.valbetor.busschedule.ALARMCLOCK_EVENT"));
            scheduleMidnightAlarm();
        }


    }


    /**
     * Removes the receivers and the midnight alarm, then clears the selection and redraws the
     * small widgets.
     */
    public void stopTimeService() {
        if (tickReceiver == null) {
            Log.e(TAG, "Служба времени ранее была остановлена");
        } else {


            if (tickReceiver != null) {
                // Each receiver is unregistered and set to null, so startTimeService can register
                // it again.
                context.unregisterReceiver(tickReceiver);
                tickReceiver = null;
            }
            if (timeChangeReceiver != null) {
                context.unregisterReceiver(timeChangeReceiver);
                timeChangeReceiver = null;
            }

            if (midnightReceiver != null) {
                context.unregisterReceiver(midnightReceiver);
                midnightReceiver = null;
            }
            cancelMidnightAlarm();


            try {

                // With these cleared, the widgets show the no-trips text when a bus is chosen, or
                // the choose prompt when none is.
                AppState.selectedStopId = -1;
                AppState.departureTime = -1;


                updateWidget4x1();
                updateWidget4x2();


            } catch (Exception e) {
                e.printStackTrace();

            }

        }


    }

    public void setContext(Context context) {
        this.context = context;
    }

    // Запуск службы: настройки, базы данных и обработчики времени
    public void init(Context context) {
        // Order matters: the context is needed by startService, and startService fills
        // AppState.apiService, which the receivers read on their first tick.
        setContext(context);
        startService();
        startTimeService();
        initialized = true;
    }

    // Настройки из каталога данных: на первом запуске они восстанавливаются из резервной копии
    public void loadSettings() {
        // The storage directory is located before the settings are read.
        AppState.dataStorage.findStorageDirectory();
        AppState.apiService.loadSettings();
        if (AppState.apiService.firstStart) {
            // The backup copied into the preferences reaches the fields on a second read.
            AppState.apiService.loadSettings();
            AppState.apiService.firstStart = false;
            // Saving persists firstStart as false, so the backup path runs once.
            AppState.apiService.saveSettings();
        }
        // Copies the freshly loaded values into AppState.
        applySettings();
    }

    // Открытие расписания сохраненного города
    public void loadSavedItems() {
        // Rebuilds AppState's derived state from the values already applied.
        AppState.initialize();
    }

    // Выбор времени из найденных ранее рейсов
    public void applySavedItems() {
        // Reselects the next departure from the trips already in events without searching again.
        refresh();
    }

    // Сохранение выбора пользователя в настройках
    public void save() {
        // Writes the current bus, alarm switch and lead time back into the settings object before
        // resetToDefaults runs.
        AppState.apiService.flightId = AppState.selectedBusId;
        AppState.apiService.alarmClock = AppState.alarmEnabled;
        AppState.apiService.timeInterval = AppState.leadMinutes;
        AppState.apiService.resetToDefaults();
    }

    public void release() {
        // Receivers are removed before the settings object is set to null, since TickReceiver
        // reads AppState.apiService on every tick.
        stopTimeService();
        stopService();
        initialized = false;
    }

    public boolean isReleased() {
        // True once stopService has set the settings object to null, or before startService has
        // run.
        return AppState.apiService == null;
    }

    public void close() {
        // Pauses time updates only; storage and settings stay loaded.
        stopTimeService();
    }

    public void open() {
        // Resumes time updates with storage and settings as they were.
        startTimeService();
    }

    /**
     * Rebuilds events with the trips of the selected bus and direction that run today, then
     * reselects the departure.
     */
    public void searchNewTime() {
        try {

            // Without storage there is nothing to search, and the existing events and selection
            // stay as they were.
            if (AppState.dataStorage == null) return;
            // A closed database or no selected bus also returns before events is cleared and
            // before refresh.
            if (!AppState.dataStorage.isDatabaseOpen() | (AppState.selectedBusId == -1))
                return;


            Log.v(TAG, "searchnewtime");
            // A Calendar.DAY_OF_WEEK value, as matchesDay and runsOnDay expect.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);


            // Обновление текущего времени


            Calendar rightNow = Calendar.getInstance(Locale.getDefault());


            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int minute = rightNow.get(Calendar.MINUTE);

            // Current time as minutes since midnight, the unit used by departureMinute and
            // departureTime. Example: 14:07 gives 847.
            AppState.minuteOfDay = hour * 60 + minute;


            // Links for the selected bus in the chosen direction; each link owns a list of trips.
            ArrayList<ScheduleStorage.Link> links = AppState.dataStorage.loadLinks(AppState.selectedBusId
                    , AppState.direction);
            // Cleared before refilling. If a NumberFormatException stops the loop, events keeps
            // the trips added before it.
            events.clear();




            for (int i = 0; i < links.size(); i++) {

                long linkId = links.get(i).linkId;
                // The link's settings index; 0 means the link has no day settings of its own.
                long position = links.get(i).settingsId;

                ScheduleStorage.ScheduleSettings settings = AppState.dataStorage.loadSettings(links.get(i).settingsId);


                // An inactive link drops all of its trips without loading them.
                boolean isActive = isActiveToday(0, linkId, 0);
                if (!isActive) {
                    // линия неактивна
                    continue;
                }

                // Пропуск линии
                boolean isSkip = false;
                // A link is skipped only when it has its own settings and matchesDay rejects
                // today. For example, settingsId 7 with monday 1 on a Tuesday is skipped, while
                // settingsId 0 is never skipped here.
                isSkip |= position != 0;
                isSkip &= !matchesDay(day, settings);
                if (isSkip)
                    continue;

                ArrayList<ScheduleStorage.Trip> trips = AppState.dataStorage.loadTrips(linkId);

                // Отбор рейсов линии, действующих сегодня
                for (int j = 0; j < trips.size(); j++) {
                    // A trip's settings are loaded even when the index is 0.
                    long tripSettingsId = trips.get(j).settingsId;
                    ScheduleStorage.ScheduleSettings tripSettings = AppState.dataStorage.loadSettings(tripSettingsId);

                    isActive = isActiveToday(trips.get(j).tripId, 0, 0);

                    if (position == 0 & tripSettingsId == 0 & !isActive)
                        continue;


                    // Only trips that pass isActiveToday are ever added.
                    if (isActive) {
                        // A trip with its own settings index is kept only if runsOnDay allows
                        // today.
                        if ((tripSettingsId != 0 & !runsOnDay(day, tripSettings)))
                            continue;
                        events.add(trips.get(j));
                    }

                }
                // Clears the per-link list once its trips have been copied.
                trips.clear();
            }
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here; other exceptions leave the method before
            // refresh.
            e.printStackTrace();
        }

        Log.v(TAG, "Найдено " + events.size());
        // Lets notifyWidgetDataChanged run now that events has been rebuilt.
        AppState.apiService.ratingFlag = true;
        // Runs even after a caught exception, so the selection follows whatever events now holds.
        refresh();
    }


    /**
     * Sets a wake-up alarm that opens AlarmActivity leadMinutes before the selected departure. It
     * needs the alarm switch on, a bus, a trip and a departure time.
     */
    public void scheduleAlarm() {

        if (!AppState.alarmEnabled) return;

        if (AppState.selectedBusId == -1) return;
        if (AppState.selectedStopId == -1) return;
        if (AppState.departureTime == -1) return;

        // Marks an alarm as requested; cancelAlarm clears it.
        AppState.initialized = true;
        Calendar rightNow = Calendar.getInstance(Locale.getDefault());

        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);
        // Current minute of the day, compared against the departure below.
        int hmMin = hour * 60 + minute;
        // Alarm minute = departure minus the lead time in leadMinutes, split into hours and minutes
        // for the log text. Example: 510 - 10 = 500, so alH 8 and alM 20, logged as "8ч 20мин".
        int alM = AppState.departureTime - AppState.leadMinutes;
        int alH = alM / 60;
        alM = alM % 60;
        String sAlarm = "";


        // Hours are left out of the log text when the alarm is in the first hour of the day.
        if (alH != 0) {
            sAlarm = String.format("%d" + "ч %02d" + "мин", alH, alM);
        } else
            sAlarm = String.format("%02d" + "мин", alM);


        Log.v(TAG, context.getString(R.string.alarm_time_message) + " " + sAlarm);


        // Skips an alarm time that has already passed. For example, departure 510, now 505 and
        // lead 10 give 510 - 505 - 10 = -5, so EVENTS is broadcast with "05мин" to departure and
        // no alarm is set.
        if (AppState.departureTime - hmMin - AppState.leadMinutes < 0) {
            Log.v(TAG, "Skip");
            if (context != null) {
                Intent iIntent = new Intent("com.valbetor.busschedule.EVENTS");
                iIntent.putExtra("message", context.getString(R.string.skip_time_alarm) + " " + String.format("%02d" + "мин", AppState.departureTime - hmMin));
                context.sendBroadcast(iIntent);
            }
            return;
        }

        // Minutes from now until the alarm. For example, an alarm at 8:20 with the time now 7:45
        // gives 20 - 45 + 60 * (8 - 7) = 35.
        int tDiff = alM - minute; //Интервал в минутах до будильника
        tDiff += 60 * (alH - hour); //Интервал в минутах до будильника

        Calendar calendar = Calendar.getInstance();
        // Starting from the current time keeps the current seconds, so the alarm fires at that
        // second of the alarm minute.
        calendar.setTimeInMillis(System.currentTimeMillis());


        calendar.add(Calendar.MINUTE, tDiff);

        Log.v(TAG, calendar.getTime().toString());

        Intent intent = new Intent(context, AlarmActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M onward, setAndAllowWhileIdle lets the alarm fire while the device is in Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat onward, plain set may be delayed or batched, so setExact is used.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), pIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), pIntent);
            }


        }
    }

    // Обновление по событиям времени
    public void scheduleMidnightAlarm() {

        // Время будильника полночь следующего дня
        Calendar midnight = Calendar.getInstance();
        // Tomorrow at 00:00 in local time. Seconds and milliseconds are not reset, so a call at
        // 14:07:35 targets 00:00:35.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long dayInMillis =
                midnight.getTimeInMillis();

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent =
                new Intent("com.valbetor.busschedule.ALARMCLOCK_EVENT");
        // Request code 0 and this action must match cancelMidnightAlarm for the cancel to find the
        // alarm.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Будильник с периодом в один день. From KitKat on it fires once, within the half hour
        // that MidnightReceiver accepts; MidnightReceiver sets the next one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, dayInMillis,
                    AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        } else {
            // Before KitKat the alarm repeats every day, so the reschedule in MidnightReceiver
            // replaces it with a new start time.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dayInMillis,
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }


    }

    public void cancelMidnightAlarm() {
        try {
            // Rebuilt with the same action and request code 0 that scheduleMidnightAlarm used, so
            // cancel matches it.
            Intent intent =
                    new Intent("com.valbetor.busschedule.ALARMCLOCK_EVENT");

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Redraws every 4x1 widget instance from line1, line2 and the selected route. It returns early
     * when none is placed.
     */
    public void updateWidget4x1() {

        try {

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, Widget.Widget4x1.class);

            int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);


            if (appWidgetIds.length == 0) {
                // Нет активных виджетов
                return;
            }

            // These stay empty unless a departure is selected, which hides the route row below.
            String name = "";
            String vendor = "";


            // With a bus and a departure, the route title and code are shown and line1 and line2
            // keep their countdown. Otherwise line1 gets the no-trips text or the choose-a-trip
            // prompt.
            if (AppState.selectedBusId != -1) {
                if (AppState.departureTime != -1) {

                    name = AppState.dataStorage.getRouteTitle(AppState.selectedBusId);
                    vendor = AppState.dataStorage.getRouteCode(AppState.selectedBusId);
                    // An empty route title falls back to the city name.
                    if ((name == "") | (name.length() == 0))
                        name = AppState.cityName;
                } else {
                    line1 = "Нет рейсов";
                    line2 = "";
                }
            } else {
                line1 = "Выберите рейс!";
                line2 = "";
            }

            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(), R.layout.widget_4x1);

            remoteViews.setTextViewText(R.id.Status, line1);
            remoteViews.setTextViewText(R.id.Status2, line2);

            // The route row is hidden when there is no countdown text and no route to show.
            if ((line2 == "") & (name == "") & (vendor == "")) {
                remoteViews.setViewVisibility(R.id.table_td, View.GONE);
            } else {

                // The direction decides whether the title or the code goes in the main text view.
                if (AppState.direction == 0) {
                    remoteViews.setTextViewText(R.id.FlightName, name);
                    remoteViews.setTextViewText(R.id.FlightVendor, vendor);
                } else {
                    remoteViews.setTextViewText(R.id.FlightName, vendor);
                    remoteViews.setTextViewText(R.id.FlightVendor, name);
                }

                remoteViews.setViewVisibility(R.id.table_td, View.VISIBLE);
            }

            // Intent extras do not tell PendingIntents apart, so this shares one PendingIntent
            // with the other widget launch intents that use the same action and request code 0.
            // FLAG_UPDATE_CURRENT makes the last call's MAIN_TAB value apply to all of them.
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.putExtra("MAIN_TAB", 1);
            launchIntent.setAction(context.getPackageName() + "WIDGET_ACTION4");
            PendingIntent piCurr4 = PendingIntent.getActivity(context,
                    0 /* no requestCode */, launchIntent, PendingIntent
                            .FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.spinner, piCurr4);

            // Updating by component applies the views to every instance of this widget.
            widgetManager.updateAppWidget(thisWidget, remoteViews);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Redraws every 4x2 widget instance with the same rules as updateWidget4x1, and also shows or
     * hides the second row and Status2.
     */
    public void updateWidget4x2() {

        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, Widget.Widget4x2.class);

            int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);


            if (appWidgetIds.length == 0) {
                // Нет активных виджетов
                return;
            }

            String name = "";
            String vendor = "";


            // Same selection logic as updateWidget4x1: route text for a selected departure,
            // otherwise a status message in line1.
            if (AppState.selectedBusId != -1) {
                if (AppState.departureTime != -1) {

                    name = AppState.dataStorage.getRouteTitle(AppState.selectedBusId);
                    vendor = AppState.dataStorage.getRouteCode(AppState.selectedBusId);
                    if ((name == "") | (name.length() == 0))
                        name = AppState.cityName;
                } else {
                    line1 = "Нет рейсов";
                    line2 = "";
                }
            } else {
                line1 = "Выберите рейс!";
                line2 = "";
            }

            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(), R.layout.widget_4x2);

            remoteViews.setTextViewText(R.id.Status, line1);
            remoteViews.setTextViewText(R.id.Status2, line2);

            // With nothing to show, both route rows and the countdown view are hidden, leaving
            // only Status.
            if ((line2 == "") & (name == "") & (vendor == "")) {
                remoteViews.setViewVisibility(R.id.table_td2, View.GONE);
                remoteViews.setViewVisibility(R.id.table_td, View.GONE);
                remoteViews.setViewVisibility(R.id.Status2, View.GONE);
            } else {

                // Direction 0 puts the title in the main text view; any other direction puts the
                // code there.
                if (AppState.direction == 0) {
                    remoteViews.setTextViewText(R.id.FlightName, name);
                    remoteViews.setTextViewText(R.id.FlightVendor, vendor);
                } else {
                    remoteViews.setTextViewText(R.id.FlightName, vendor);
                    remoteViews.setTextViewText(R.id.FlightVendor, name);
                }
                remoteViews.setViewVisibility(R.id.table_td2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.table_td, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.Status2, View.VISIBLE);
            }

            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.putExtra("MAIN_TAB", 1);
            launchIntent.setAction(context.getPackageName() + "WIDGET_ACTION4");
            PendingIntent piCurr4 = PendingIntent.getActivity(context,
                    0 /* no requestCode */, launchIntent, PendingIntent
                            .FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.spinner, piCurr4);


            // Calling the update method.
            widgetManager.updateAppWidget(thisWidget, remoteViews);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the timetable widget. Its list comes from WigetListService, and its header shows
     * and toggles the direction given by departureTo (0 or 1).
     */
    public void updateWidget4x2Timetable(int departureTo) {


        try {
            // Records which bus the timetable widget was last built for, before the instance
            // check.
            busId = AppState.selectedBusId;
            Log.v("TAG", "updateWidget4x2_Timetable");


            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, Widget.Widget4x2_Timetable.class);

            int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);


            if (appWidgetIds.length == 0) {
                // Нет активных виджетов
                return;
            }


            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_4x2_timetable);
            // Set up the collection
            Intent intent = new Intent(context, WigetListService.class);
            // Only the first instance's id is passed to the list service.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);
            // Tells the list service which direction to list.
            intent.putExtra("DEPARTURE", departureTo);

            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.putExtra("HELLO", "WORLD");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(R.id.listView1, intent);

            // The empty view is displayed when the collection has no items.
            // It should be in the same layout used to instantiate the RemoteViews
            // object above.
            rv.setEmptyView(R.id.listView1, R.id.emptyElement);

            // Without a bus, the empty view shows the prompt and the direction toggle is hidden.
            if (AppState.selectedBusId == -1) {
                rv.setTextViewText(R.id.emptyElement, "Выберите рейс!");
                rv.setViewVisibility(R.id.Spinner4x2, View.GONE);
            } else {

                rv.setViewVisibility(R.id.Spinner4x2, View.VISIBLE);

                int leftIcon = 0;
                int rightIcon = 0;
                String text = null;

                // Direction 0 shows the city name with a right arrow; the other direction shows
                // the route code with a left arrow.
                if (departureTo == 0) {
                    rightIcon = R.drawable.arrow_right_5563;
                    text = AppState.cityName;
                } else {
                    leftIcon = R.drawable.arrow_left_5563;
                    text = AppState.dataStorage.getRouteCode(AppState.selectedBusId);
                }

                rv.setTextViewCompoundDrawables(R.id.Spinner4x2, leftIcon, 0, rightIcon, 0);
                rv.setTextViewText(R.id.Spinner4x2, text);


                // Переключение направления по нажатию
                Intent intentClick = new Intent(context, Widget.Widget4x2_Timetable.class);
                // Each tap asks the widget provider for the other direction, so the direction
                // flips 0 → 1 → 0.
                intentClick.putExtra("CHANGE_DEPARTURE", departureTo == 0 ? 1 : 0);


                intentClick.setAction(context.getPackageName() + "WIDGET_ACTION4");
                // Putting the intent into its data makes the two directions give different
                // PendingIntents, despite the shared request code.
                intentClick.setData(Uri.parse(intentClick.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context,
                        0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);


                rv.setOnClickPendingIntent(R.id.Spinner4x2, pendingIntentClick);

            }


            // Individuals items of a collection cannot setup their own pending intents,
            // instead, the collection as a whole can setup a pending intent template,
            // and the individual items can set a fillInIntent to create unique behavior on
            // an item-by-item basis.

            Intent toastIntent = new Intent(context, Widget.Widget4x2_Timetable.class);
            // List items supply fill-in intents that merge into this template, which goes to the
            // widget provider with the WIDGET_ACTION3 action.
            toastIntent.putExtra("MAIN_TAB", 0);
            toastIntent.setAction(context.getPackageName() + "WIDGET_ACTION3");
            toastIntent.setData(Uri.parse(toastIntent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context,
                    0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            rv.setPendingIntentTemplate(R.id.listView1, toastPendingIntent);


            // When user clicks on widget, the app opens.
            Intent launchIntent = new Intent(context, MainActivity.class);
            // The header opens MainActivity on tab 0.
            launchIntent.putExtra("MAIN_TAB", 0);
            launchIntent.setAction(context.getPackageName() + "WIDGET_ACTION4");
            PendingIntent piCurr = PendingIntent.getActivity(context,
                    0 /* no requestCode */, launchIntent, PendingIntent
                            .FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.spinner, piCurr);


            // Instruct the widget manager to update the widget
            widgetManager.updateAppWidget(thisWidget, rv);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Recomputes the countdown for the selected departure, posts the reminder at its minute, moves
     * on to the next trip once the departure has passed, then broadcasts and redraws the small
     * widgets.
     */
    public void updateTimeLeft() {
        // Without a bus nothing is recomputed, broadcast or redrawn.
        if (AppState.selectedBusId == -1) return;

        Calendar rightNow = Calendar.getInstance(Locale.getDefault());

        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);

        // Cleared so the widgets show no stale countdown when there is no departure.
        line1 = "";
        line2 = "";
        AppState.minuteOfDay = hour * 60 + minute;


        if (AppState.selectedStopId != -1) {
            if (AppState.minuteOfDay < AppState.departureTime) {

                // Example: departure 510 at minute 487 gives line1 "08:30" and a delta of 23,
                // shown as "23мин"; a delta of 85 is shown as "1ч 25мин".
                int nH = AppState.departureTime / 60;
                int nM = AppState.departureTime % 60;
                line1 = String.format("%02d:%02d", nH, nM);

                long deltaMin = AppState.departureTime - AppState.minuteOfDay;

                nH = (int) (deltaMin / 60);
                nM = (int) (deltaMin % 60);
                if (nH != 0)
                    line2 = context.getString(R.string.next_time_message) + " " + String.format("%d" + "ч %02d" + "мин", nH, nM);
                else
                    line2 = context.getString(R.string.next_time_message) + " " + String.format("%02d" + "мин", nM);

                Log.v(TAG, line2);
                // The reminder fires only during the single minute equal to departure minus the
                // lead time, for example 510 - 10 = 500; the minute tick is what reaches that
                // minute.
                if (AppState.apiService.notificationEnabled)
                    if (AppState.minuteOfDay == (AppState.departureTime - AppState.leadMinutes))
                        showNotification();
            } else {
                // Once the departure is reached, a new trip is chosen. selectNextTime calls
                // updateTimeLeft itself, so this call then broadcasts and redraws a second time.
                selectNextTime();
            }
        }


        // Tells listeners in the app that the countdown changed.
        Intent iIntent = new Intent("com.valbetor.busschedule.TIMELEFT_EVENT");
        context.sendBroadcast(iIntent);
        updateWidget4x1();
        updateWidget4x2();
    }

    public void refresh() {
        // The old alarm is cancelled first; selectNextTime sets a new one for the trip it picks.
        cancelAlarm();
        selectNextTime();
    }

    public class TickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs once a minute while registered.
            Log.v(TAG, "Обновление времени");

            // Автообновление, если с последнего обновления прошел день
            if (AppState.apiService.autoUpdatesEnabled) {
                // Whole days since the last update. A background update is requested on every tick
                // while this count is non-zero and a loader exists.
                int uPeriod = AppUtils.daysBetween(AppState.apiService.lastUpdated, new Date());
                if ((AppState.updateLoader != null) & (uPeriod != 0))
                    AppState.updateLoader.startBackgroundUpdate();
            }
            // Advances the countdown every minute.
            updateTimeLeft();


        }
    }

    public class MidnightReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The partial wake lock keeps the CPU running while the next alarm is set and the
            // selection is refreshed.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            // The next midnight alarm is set before the window check, so the chain continues even
            // when this call does nothing else.
            scheduleMidnightAlarm();

            Calendar rightNow = Calendar.getInstance(Locale.getDefault());

            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int minute = rightNow.get(Calendar.MINUTE);
            // Acts only inside the half-hour window that the alarm was allowed to fire in.
            if (hour == 0 && minute >= 0 && minute <= 30) {
                AppState.minuteOfDay = hour * 60 + minute;
                Log.v(TAG, "Обновление времени в полночь");
                // Reselects from the trips already in events; it does not call searchNewTime.
                refresh();


            }

            wakeLock.release();

        }
    }

    public class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles clock, date and time zone changes, recomputing the minute of the day before
            // acting.
            Calendar rightNow = Calendar.getInstance(Locale.getDefault());

            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int minute = rightNow.get(Calendar.MINUTE);

            // Several time broadcasts can arrive for one minute. If the stored minute already
            // equals the current one, a clock change recomputes nothing; a date or timezone
            // change still searches, as the minute tick may have stored the minute first.
            if (AppState.minuteOfDay == hour * 60 + minute
                    && Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) return;


            // Stored before searchNewTime or refresh reads it.
            AppState.minuteOfDay = hour * 60 + minute;
            String action = intent.getAction();
            Log.v(TAG, "intent: " + action);

            // A date or time zone change can change which trips run today, so the whole list is
            // rebuilt.
            if (Intent.ACTION_DATE_CHANGED.equals(action) |
                    Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                Log.v(TAG, "Пользователь поменял настройки даты/часовой пояс");
                searchNewTime();

            }


            // A clock change keeps today's list and only reselects the departure; refresh already
            // ends in updateTimeLeft, so the countdown is redrawn twice.
            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                Log.v(TAG, "Пользователь поменял настройки времени на: " + String.format("%02dч-%02dмин", hour, minute));

                refresh();
                updateTimeLeft();

            }


        }
    }


}
