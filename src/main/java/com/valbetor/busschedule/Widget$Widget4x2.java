package com.valbetor.busschedule;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Home-screen widget sized 4x2. Its lifecycle rules are the same as the 4x1 widget's.
 */
public class Widget$Widget4x2 extends AppWidgetProvider {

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

            // Initialisation happens once per process; later calls only redraw the 4x2 widget.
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
