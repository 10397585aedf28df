/*
 * Supplies the factory for a list widget: each bind request gets a new WidgetRemoteViewsFactory
 * built from the application context and that request's intent.
 */
package com.valbetor.busschedule;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class WigetListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.v("WigetListService", "onGetViewFactory");
        return new WidgetRemoteViewsFactory(getApplicationContext(), intent);
    }
}
