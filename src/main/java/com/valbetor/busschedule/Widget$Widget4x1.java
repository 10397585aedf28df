package com.valbetor.busschedule;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Home-screen widget sized 4x1. It shares the AppState time service with the activity and the other
 * widgets.
 */
public class Widget$Widget4x1 extends AppWidgetProvider {

    String tag = "Widget4x1";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(tag,"onReceive Widget4x1");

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
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.v(tag,"onDeleted Widget4x1");
        // The time service is saved and released only while the activity is not alive; otherwise
        // onDestroy does it.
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
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.v(tag,"onUpdate Widget4x1");

        try{

            // Only the first update after process start initialises the time service. Later updates
            // just redraw.
            if(!AppState.timeService.initialized & appWidgetIds.length > 0)// Чтобы не срабатывал каждый раз, только на первом виджете
            {
                try {

                    AppState.timeService.init(context.getApplicationContext());
                    AppState.timeService.loadSettings();
                    AppState.timeService.loadSavedItems();
                    AppState.timeService.searchNewTime();

                    // The widget is drawn here only if no bus is selected; otherwise it is not
                    // drawn on this first pass.
                    if (AppState.selectedBusId == -1)
                        AppState.timeService.updateWidget4x1();
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }
            else
            {
                AppState.timeService.updateWidget4x1();
            }

        }catch (Exception ee){
            ee.printStackTrace();
        }
    }


}
