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
     * Home-screen widget sized 4x1. It shares the AppState preferences with the activity and the other
     * widgets.
     */
    public static class Widget4x1 extends AppWidgetProvider {

        String tag = "Widget4x1";

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v(tag,"onReceive Widget4x1");

            if (intent.getExtras() == null)
                return;

            //Слушатель смены места отправления
             if (intent.getExtras().containsKey("CHANGE_DEPARTURE")){
                 if (AppState.sortMode == 0)
                    AppState.sortMode = 1;
                 else
                    AppState.sortMode = 0;

                 AppState.preferences.searchNewTime();
             }

            super.onReceive(context, intent);

        }

        @Override
        public void onDeleted(Context context, int[] appWidgetIds) {
            Log.v(tag,"onDeleted Widget4x1");
            // Preferences are saved and released only while the activity is not alive; otherwise
            // onDestroy does it.
            if(!AppState.preferences.isReleased() && AppState.preferences.initialized & AppState.mainActivity == null)
            {
                try {
                    AppState.preferences.save();
                    AppState.preferences.release();
                }catch (Exception ee){
                    ee.printStackTrace();
                }

            }
        }

        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

            Log.v(tag,"onUpdate Widget4x1");

            try{

                // Only the first update after process start initialises preferences. Later updates
                // just redraw.
                if(!AppState.preferences.initialized & appWidgetIds.length > 0)// Чтобы не срабатывал каждый раз, только на первом виджете
                {
                    try {

                        AppState.preferences.init(context.getApplicationContext());
                        AppState.preferences.loadSettings();
                        AppState.preferences.loadSavedItems();
                        AppState.preferences.searchNewTime();

                        // The widget is drawn here only if no bus is selected; otherwise it is not
                        // drawn on this first pass.
                        if (AppState.selectedBusId == -1)
                            AppState.preferences.updateWidget4x1();
                    }catch (Exception ee){
                        ee.printStackTrace();
                    }
                }
                else
                {
                    AppState.preferences.updateWidget4x1();
                }

            }catch (Exception ee){
                ee.printStackTrace();
            }
        }


    }
}
