/*
 * Three AppWidgetProvider subclasses drive home-screen widgets through the shared
 * AppState.timeService. The first onUpdate of a process, while the service is not initialized,
 * runs init with the application context, loadSettings, loadSavedItems and searchNewTime in that
 * order; later updates only redraw their widget. A CHANGE_DEPARTURE extra either flips
 * AppState.direction and searches again (4x1, 4x2) or redraws the timetable widget for the given
 * value. Deleting a widget saves and releases the service only when AppState holds no
 * MainActivity.
 */
package com.valbetor.busschedule;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The home-screen widget providers. Each is a nested class, so its binary name (Widget$Widget4x1 and
 * so on) is the one the manifest gives.
 */
public class Widget {

    /**
     * Home-screen widget sized 4x1. It shares the AppState time service with the activity and the other
     * widgets.
     */
    public static class Widget4x1 extends AppWidgetProvider {

        String tag = "Widget4x1";

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v(tag,"onReceive Widget4x1");

            // A broadcast without extras returns before super.onReceive, so the AppWidgetProvider
            // callbacks never run for it.
            if (intent.getExtras() == null)
                return;

            //Слушатель смены места отправления
             if (intent.getExtras().containsKey("CHANGE_DEPARTURE")){
                 // Toggles between 0 and 1, and any other non-zero value becomes 0; the search
                 // then runs again with the new direction.
                 if (AppState.direction == 0)
                    AppState.direction = 1;
                 else
                    AppState.direction = 0;

                 AppState.timeService.searchNewTime();
             }

            // AppWidgetProvider dispatches the update and delete actions from here to onUpdate and
            // onDeleted.
            super.onReceive(context, intent);

        }

        @Override
        public void onDeleted(Context context, int[] appWidgetIds) {
            Log.v(tag,"onDeleted Widget4x1");
            // The time service is saved and released only while the activity is not alive; otherwise
            // onDestroy does it.
            if(!AppState.timeService.isReleased() && AppState.timeService.initialized & AppState.mainActivity == null)
            {
                // Save runs before release, and any failure is only printed, so the deletion
                // itself never throws.
                try {
                    AppState.timeService.save();
                    AppState.timeService.release();
                }catch (Exception ee){
                    ee.printStackTrace();
                }

            }
        }

        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

            Log.v(tag,"onUpdate Widget4x1");

            try{

                // Only the first update after process start initialises the time service. Later updates
                // just redraw.
                if(!AppState.timeService.initialized & appWidgetIds.length > 0)// Чтобы не срабатывал каждый раз, только на первом виджете
                {
                    // The application context is kept rather than the receiver's, and the setup
                    // runs in a fixed order: init, then settings and saved items, then the search.
                    try {

                        AppState.timeService.init(context.getApplicationContext());
                        AppState.timeService.loadSettings();
                        AppState.timeService.loadSavedItems();
                        AppState.timeService.searchNewTime();

                        // Redraws here only while no bus is selected (-1); with a selection this
                        // first pass draws nothing itself.
                        if (AppState.selectedBusId == -1)
                            AppState.timeService.updateWidget4x1();
                    }catch (Exception ee){
                        ee.printStackTrace();
                    }
                }
                else
                {
                    // Reached when the service is already initialized, or when the update carries
                    // no widget ids.
                    AppState.timeService.updateWidget4x1();
                }

            }catch (Exception ee){
                ee.printStackTrace();
            }
        }


    }

    /**
     * Same life cycle as Widget4x1, drawing through updateWidget4x2 instead.
     */
    public static class Widget4x2 extends AppWidgetProvider {

        String tag = "Widget4x2";

        @Override
        public void onDeleted(Context context, int[] appWidgetIds) {
            Log.v(tag,"onDeleted Widget4x2");
            if(!AppState.timeService.isReleased() && AppState.timeService.initialized & AppState.mainActivity == null)
            {
                try {
                    AppState.timeService.save();
                    AppState.timeService.release();
                }catch (Exception ee){
                    ee.printStackTrace();
                }

            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(tag,"onReceive Widget4x2");
            if (intent.getExtras() == null)
                return;

            //Слушатель смены места отправления
            if (intent.getExtras().containsKey("CHANGE_DEPARTURE")){
                if (AppState.direction == 0)
                    AppState.direction = 1;
                else
                    AppState.direction = 0;

                AppState.timeService.searchNewTime();
            }

            super.onReceive(context, intent);

        }

        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            Log.v(tag,"onUpdate Widget4x2");

            try {

                if(!AppState.timeService.initialized & appWidgetIds.length > 0)// Чтобы не срабатывал каждый раз, только на первом виджете
                {
                    try {
                        AppState.timeService.init(context.getApplicationContext());

                        AppState.timeService.loadSettings();
                        AppState.timeService.loadSavedItems();
                        AppState.timeService.searchNewTime();

                        if (AppState.selectedBusId == -1)
                            AppState.timeService.updateWidget4x2();
                    }catch (Exception ee){
                        ee.printStackTrace();
                    }
                }
                else
                {
                    AppState.timeService.updateWidget4x2();
                }

            }catch(Exception ee){
                ee.printStackTrace();
            }
        }

    }

    /**
     * Timetable widget: it never toggles AppState.direction, redraws on every update, and marks
     * the timetable as active whenever a bus is selected.
     */
    public static class Widget4x2_Timetable extends AppWidgetProvider {

        String tag = "Widget4x2_Timetable";

        @Override
        public void onDeleted(Context context, int[] appWidgetIds) {
            Log.v(tag,"onDeleted Widget4x2_Timetable");
            if(!AppState.timeService.isReleased() && AppState.timeService.initialized & AppState.mainActivity == null)
            {
                try {
                    AppState.timeService.save();
                    AppState.timeService.release();
                }catch (Exception ee){
                    ee.printStackTrace();
                }

            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(tag,"onReceive Widget4x2_Timetable");
            if (intent.getExtras() == null)
                return;
            else
            {
                // A tap on a list item opens MainActivity on tab 0; FLAG_ACTIVITY_NEW_TASK is
                // required to start an activity from a receiver's context.
                if (intent.getExtras().containsKey("EXTRA_ITEM")){
                    Intent intent1 = new Intent(context, MainActivity.class);
                    intent1.putExtra("MAIN_TAB", 0);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                }

                if (intent.getExtras().containsKey("CHANGE_DEPARTURE")) {
                    // The extra's int goes straight to the redraw; getInt returns 0 when the key
                    // holds no int.
                    int dep = intent.getExtras().getInt("CHANGE_DEPARTURE");
                    AppState.timeService.updateWidget4x2Timetable(dep);
                }
                super.onReceive(context, intent);
            }
        }

        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            Log.v(tag,"onUpdate Widget4x2_Timetable");

            try {
                if (!AppState.timeService.initialized & appWidgetIds.length > 0)// Чтобы не срабатывал каждый раз, только на первом виджете
                {
                    try {
                        AppState.timeService.init(context.getApplicationContext());
                        AppState.timeService.loadSettings();
                        AppState.timeService.loadSavedItems();
                        AppState.timeService.searchNewTime();

                        // After setup the timetable is always drawn with departure 0.
                        AppState.timeService.updateWidget4x2Timetable(0);

                        if (AppState.selectedBusId != -1) {
                            // With a selected bus the flag is raised and the list data refreshed;
                            // with none the flag keeps whatever value it had.
                            AppState.timetableWidgetActive = true;
                            AppState.timeService.notifyWidgetDataChanged();
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else {
                    AppState.timeService.updateWidget4x2Timetable(0);
                    if (AppState.selectedBusId != -1) {
                        AppState.timetableWidgetActive = true;
                        AppState.timeService.notifyWidgetDataChanged();
                    }

                }
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }

    }
}
