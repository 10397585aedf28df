/*
 * Supplies the rows of an app widget list. A cursor of ids comes from table o joined with p for
 * the selected bus and for the departure value passed in the intent, and each row re-queries o for
 * its full record. onDataSetChanged reloads that cursor and the count that getCount reports.
 * getViewAt then formats the time, colours the row against AppState.selectedIndex and fills the
 * detail fields through bindDeparture. bindDeparture writes through one shared RowViews object
 * whose ids selectRowViews switches between the main and transfer halves of a row, so
 * selectRowViews must run right before each bindDeparture call.
 */
package com.valbetor.busschedule;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        Context context;

        /**
         * Mirrors cursor.getCount() after a successful reload and is zeroed whenever the old
         * cursor is closed, so a failing query leaves the list empty.
         */
        private int count = 0;
        private Cursor cursor = null;

        /**
         * Compared with c.c in queryRoutes; it stays 0 unless the intent carries a DEPARTURE
         * extra.
         */
        public int departure=0;

        /**
         * Holds the view ids bindDeparture writes to, plus flags recording which optional fields
         * it made visible; the defaults are the main-row ids.
         */
        class RowViews
        {
             boolean showLabel, showStops, showCountdown, showTrip, showStatus, showNotes, showAlert;

             int labelViewId=ViewIds.labelText;
             int timeViewId=ViewIds.timeText;
             int routeViewId=ViewIds.routeText;
             int stopsViewId=ViewIds.stopsText;
             int notesViewId=ViewIds.notesText;
             int alertViewId=ViewIds.alertText;
             int tripViewId=ViewIds.tripText;
             int statusViewId=ViewIds.statusPanel;
             int status=0;
             int countdownViewId=ViewIds.countdownText;
        }

     /**
      * Fills one half of a row from a departure (flight) or a transfer (transferId), with callers
      * passing 0 for the id that does not apply. Each optional field ends up either filled and
      * VISIBLE or GONE, and rv's flags record which were shown.
      */
     void bindDeparture(RemoteViews remoteView, RowViews rv,long flight,long transferId,long scheduleId)
    {
            // All flags start false so the panel decision at the end reflects only this call.
            rv.showLabel=rv.showStops=rv.showCountdown=rv.showTrip=rv.showStatus=rv.showNotes=rv.showAlert=false;
            // The schedule-based fields need a settings record; scheduleId 0 means there is none.
            if (scheduleId!=0)
            {

                // если задан идентификатор графика на линии
                ScheduleStorage.ScheduleSettings schedule=AppState.dataStorage.loadSettings(scheduleId);
                // The transferStatus view is touched only for transfers; it is visible exactly
                // when the schedule is cancelled.
                if (transferId !=0) {
                    if (!schedule.cancelled)
                        remoteView.setViewVisibility(ViewIds.transferStatus,View.GONE);
                    else
                        remoteView.setViewVisibility(ViewIds.transferStatus,View.VISIBLE);
                }

                // The label shows if any of these settings is set, and its text joins one string
                // per setting with commas. For example, weekends 1 and zoom 2 give two strings. A
                // weekends or zoom value other than the ones tested below makes the label visible
                // without adding text for it.
                if ((schedule.weekends!=0)||(schedule.cancelled && (transferId ==0))||(schedule.isFavorite)||(schedule.zoom!=0)||(schedule.width!=0))
                {
                    ArrayList<String> info=new ArrayList<String>();
                    if (schedule.weekends==1)
                        info.add(context.getString(StringIds.iconIndexText));
                    if (schedule.cancelled  && (transferId==0))
                        info.add(context.getString(StringIds.showOnMapText));
                    if (schedule.isFavorite)
                        info.add(context.getString(StringIds.favoriteText));
                    if (schedule.zoom==1)
                        info.add(context.getString(StringIds.zoomOneText));
                    else
                    if (schedule.zoom==2)
                        info.add(context.getString(StringIds.zoomTwoText));

                    if (schedule.width!=0)
                        info.add(context.getString(StringIds.widthText));

                    remoteView.setTextViewText(rv.labelViewId, AppUtils . joinNonBlank(",", info));
                    remoteView.setViewVisibility(rv.labelViewId,View.VISIBLE);
                    rv.showLabel=true;

                }
                else  remoteView.setViewVisibility(rv.labelViewId,View.GONE);

                // Each day field equal to 1 adds one string. For example, monday 1 and friday 1
                // give two entries inserted into firstValueFormat. The next block does the same
                // for the value 2 with secondValueFormat, and any other value is ignored by both.
                if ((schedule.monday==1)||(schedule.tuesday==1)||(schedule.wednesday==1)||(schedule.thursday==1)||
                        (schedule.friday==1)||(schedule.saturday==1)||(schedule.sunday==1))
                {
                    ArrayList<String> info=new ArrayList<String>();
                    if (schedule.monday==1)
                        info.add(context.getString(StringIds.startHourText));
                    if (schedule.tuesday==1)
                        info.add(context.getString(StringIds.startMinuteText));
                    if (schedule.wednesday==1)
                        info.add(context.getString(StringIds.endHourText));
                    if (schedule.thursday==1)
                        info.add(context.getString(StringIds.endMinuteText));
                    if (schedule.friday==1)
                        info.add(context.getString(StringIds.intervalMinutesText));
                    if (schedule.saturday==1)
                        info.add(context.getString(StringIds.maxCountText));
                    if (schedule.sunday==1)
                        info.add(context.getString(StringIds.colorIndexText));

                    remoteView.setTextViewText(rv.stopsViewId, context.getString(StringIds.firstValueFormat, AppUtils . joinNonBlank(",", info)));
                    remoteView.setViewVisibility(rv.stopsViewId,View.VISIBLE);
                    rv.showStops=true;

                }
                else  remoteView.setViewVisibility(rv.stopsViewId,View.GONE);

                if ((schedule.monday==2)||(schedule.tuesday==2)||(schedule.wednesday==2)||(schedule.thursday==2)||
                        (schedule.friday==2)||(schedule.saturday==2)||(schedule.sunday==2))
                {
                    ArrayList<String> info=new ArrayList<String>();
                    if (schedule.monday==2)
                        info.add(context.getString(StringIds.startHourText));
                    if (schedule.tuesday==2)
                        info.add(context.getString(StringIds.startMinuteText));
                    if (schedule.wednesday==2)
                        info.add(context.getString(StringIds.endHourText));
                    if (schedule.thursday==2)
                        info.add(context.getString(StringIds.endMinuteText));
                    if (schedule.friday==2)
                        info.add(context.getString(StringIds.intervalMinutesText));
                    if (schedule.saturday==2)
                        info.add(context.getString(StringIds.maxCountText));
                    if (schedule.sunday==2)
                        info.add(context.getString(StringIds.colorIndexText));

                    remoteView.setTextViewText(rv.notesViewId, context.getString(StringIds.secondValueFormat, AppUtils . joinNonBlank(",", info)));
                    remoteView.setViewVisibility(rv.notesViewId,View.VISIBLE);
                    rv.showNotes=true;

                }
                else  remoteView.setViewVisibility(rv.notesViewId,View.GONE);

                // The alert shows for any non-zero paymentMode or when enabled is set; a
                // paymentMode other than 1 or 2 contributes no text of its own.
                if ((schedule.paymentMode!=0)|(schedule.enabled))
                {
                    ArrayList<String> info=new ArrayList<String>();
                    if (schedule.paymentMode==1)
                        info.add(context.getString(StringIds.sortOrderOneText));
                    else
                    if (schedule.paymentMode==2)
                        info.add(context.getString(StringIds.sortOrderTwoText));

                    if (schedule.enabled)  info.add(context.getString(StringIds.enabledText));

                    remoteView.setTextViewText(rv.alertViewId, AppUtils . joinNonBlank(",", info));
                    remoteView.setViewVisibility(rv.alertViewId,View.VISIBLE);
                    rv.showAlert=true;
                }
                else  remoteView.setViewVisibility(rv.alertViewId,View.GONE);

            }
            else
            {
                // With no settings record all four fields are hidden but their flags are set true,
                // so for a transfer the info panel below stays visible.
                remoteView.setViewVisibility(rv.stopsViewId,View.GONE);
                remoteView.setViewVisibility(rv.notesViewId,View.GONE);
                remoteView.setViewVisibility(rv.alertViewId,View.GONE);
                remoteView.setViewVisibility(rv.labelViewId,View.GONE);
                rv.showStops=true;
                rv.showNotes=true;
                rv.showAlert=true;
                rv.showLabel=true;

            }

            // Periods are shown only when some exist and their joined description is non-empty.
            if (AppState.dataStorage.countPeriods(flight,transferId,0L)!=0)
            {
                String descriptions= AppState.dataStorage.loadPeriodDescriptions(flight, transferId,0L);
                if (!descriptions.equals(""))
                {
                    remoteView.setTextViewText(rv.countdownViewId, context.getString(StringIds.periodsFormat, descriptions));
                    remoteView.setViewVisibility(rv.countdownViewId,View.VISIBLE);
                    rv.showCountdown=true;
                }
                else remoteView.setViewVisibility(rv.countdownViewId,View.GONE);
            }
            else remoteView.setViewVisibility(rv.countdownViewId,View.GONE);



            // The count goes into the time view and the limit into the route view. The status
            // panel shows if either is non-zero: count 3 with limit 0 shows the count and the
            // panel but hides the limit.
            if (AppState.dataStorage.countTallies(flight,transferId,0)>0)
            {
                ScheduleStorage.Tally tally=AppState.dataStorage.loadTally(flight, transferId,0);
                if (tally.count!=0)
                {
                    remoteView.setTextViewText(rv.timeViewId, context.getString(StringIds.tallyCountFormat, tally.count));
                    remoteView.setViewVisibility(rv.timeViewId,View.VISIBLE);
                }
                else  remoteView.setViewVisibility(rv.timeViewId,View.GONE);

                if (tally.limit!=0)
                {
                    remoteView.setTextViewText(rv.routeViewId, context.getString(StringIds.tallyLimitFormat, tally.limit));
                    remoteView.setViewVisibility(rv.routeViewId,View.VISIBLE);
                }
                else   remoteView.setViewVisibility(rv.routeViewId,View.GONE);


                if (( tally.count!=0)|(tally.limit!=0))
                {
                    remoteView.setViewVisibility(rv.statusViewId,View.VISIBLE);
                    rv.showStatus=true;
                }
                else  remoteView.setViewVisibility(rv.statusViewId,View.GONE);


            }
            else  remoteView.setViewVisibility(rv.statusViewId,View.GONE);

            if (AppState.dataStorage.countRouteInfos(flight,transferId,0L)>0)
            {
                // Route info is looked up by flight first, then by transferId when that lookup
                // returns id 0.
                ScheduleStorage.RouteInfo info=AppState.dataStorage.loadRouteInfo(flight,0L, 0L);
                if (info.id==0)
                {
                    info=AppState.dataStorage.loadRouteInfo(0L,transferId, 0L);
                }

                if (info.id!=0)
                {
                    rv.showTrip=true;
                    remoteView.setViewVisibility(rv.tripViewId,View.VISIBLE);
                    // Non-empty parts are appended with ", " after each, and detailB is formatted
                    // as a phone number; header "A" with only detailC "C" gives "A, C".
                    String data="";
                    if (!info.header.equals("")) data+=info.header+", ";
                    if (!info.detailA.equals("")) data+=info.detailA+", ";
                    if (!info.detailB.equals("")) data+=AppUtils .formatPhone(info.detailB)+", ";
                    if (!info.detailC.equals("")) data+=info.detailC;
                    remoteView.setTextViewText(rv.tripViewId, context.getString(StringIds.routeInfoFormat, data));
                }
                else remoteView.setViewVisibility(rv.tripViewId,View.GONE);

            }
            else  remoteView.setViewVisibility(rv.tripViewId,View.GONE);

            // Only the transfer half has this outer panel, and it is hidden only when none of the
            // half's fields was shown.
            if (transferId!=0)
            {
                boolean noneShown=!(rv.showAlert | rv.showStops | rv.showStatus | rv.showLabel | rv.showTrip | rv.showCountdown );
                if (!(rv.showNotes) & noneShown)
                    remoteView.setViewVisibility(ViewIds.transferInfoPanel,View.GONE);
                else
                    remoteView.setViewVisibility(ViewIds.transferInfoPanel,View.VISIBLE);

            }

    }

    /**
     * The previous cursor is closed before querying again; if the query throws, count stays at 0.
     */
    public void reloadCursor()
    {

            if (cursor!=null)
            {
                cursor.close();
                count=0;
            }

        try
        {
            cursor = queryRoutes();
            count=cursor.getCount();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

    }

    /**
     * Only DEPARTURE is read from the intent; without extras, departure stays 0.
     */
    WidgetRemoteViewsFactory(Context ctxt, Intent intent) {
        context=ctxt;
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if ((intent.getExtras()!=null)&&(intent.getExtras(). containsKey("DEPARTURE")))
        {
        departure=intent.getExtras().getInt("DEPARTURE");

        }

    }

    /**
     * Points the shared ids object at the main or the transfer views; because ids is shared, each
     * bindDeparture call must follow its own selectRowViews call.
     */
    public void selectRowViews(boolean transfer)
    {
        if (!transfer)
        {
            ids.labelViewId=ViewIds.labelText;
            ids.timeViewId=ViewIds.timeText;
            ids.routeViewId=ViewIds.routeText;
            ids.stopsViewId=ViewIds.stopsText;
            ids.notesViewId=ViewIds.notesText;
            ids.alertViewId=ViewIds.alertText;
            ids.tripViewId=ViewIds.tripText;
            ids.statusViewId=ViewIds.statusPanel;
            ids.status=0;
            ids.countdownViewId=ViewIds.countdownText;

        }
        else
        {
            ids.labelViewId=ViewIds.labelTextTransfer;
            ids.timeViewId=ViewIds.timeTextTransfer;
            ids.routeViewId=ViewIds.routeTextTransfer;
            ids.stopsViewId=ViewIds.stopsTextTransfer;
            ids.notesViewId=ViewIds.notesTextTransfer;
            ids.alertViewId=ViewIds.alertTextTransfer;
            ids.tripViewId=ViewIds.tripTextTransfer;
            ids.statusViewId=ViewIds.statusPanelTransfer;
            ids.status=ViewIds.transferStatus;
            ids.countdownViewId=ViewIds.countdownTextTransfer;

        }
    }

    @Override public void onCreate() {
     Log.v("TAG", "onCreate");
    }

    /**
     * Rebuilds the cursor and count that getCount and getViewAt read; errors are printed rather
     * than propagated to the widget host.
     */
    @Override public void onDataSetChanged() {
        try  { Log.v("TAG", "WigetListAdapter onDataSetChanged");
            reloadCursor();

        }
        catch (Exception exc)
        {
        exc.printStackTrace();
        }
    }

    @Override public void onDestroy() {
        if (cursor!=null)
            cursor.close();
    }

    @Override
    public int getCount() {
        return(count);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return(null);
    }

    /**
     * A single instance is reused for every row and for both halves of a row.
     */
    RowViews ids=new RowViews();

    /**
     * Uses its departure parameter, not the field of the same name. Departures below
     * AppState.selectedIndex get the past background and colours, while equal or later ones get
     * the normal set; with selectedIndex 600, departure 590 is past and 600 is not. Only main-row
     * views are recoloured.
     */
    void applyRowColors(RemoteViews remoteView,int departure)
    {
        if (AppState.selectedIndex>departure)
        {
            remoteView.setInt(ViewIds.departureTime, "setBackgroundResource", DrawableRes.pastTimeBackground);
            remoteView.setTextColor(ViewIds.departureTime,  ContextCompat.getColor(this.context, ColorRes.pastText));
            remoteView.setTextColor(ViewIds.labelText,  ContextCompat.getColor(this.context, ColorRes.pastText));
            remoteView.setTextColor(ViewIds.timeText,  ContextCompat.getColor(this.context, ColorRes.pastText));
            remoteView.setTextColor(ViewIds.routeText,  ContextCompat.getColor(this.context, ColorRes.pastText));
            remoteView.setTextColor(ViewIds.alertText,  ContextCompat.getColor(this.context, ColorRes.pastText));
            remoteView.setTextColor(ViewIds.stopsText,  ContextCompat.getColor(this.context, ColorRes.pastStopsText));
            remoteView.setTextColor(ViewIds.notesText,  ContextCompat.getColor(this.context, ColorRes.pastNotesText));
            remoteView.setTextColor(ViewIds.countdownText,  ContextCompat.getColor(this.context, ColorRes.pastText));
            remoteView.setTextColor(ViewIds.tripText,  ContextCompat.getColor(this.context, ColorRes.pastText));

        }
        else
        {
            remoteView.setInt(ViewIds.departureTime, "setBackgroundResource", DrawableRes.timeBackground);
            remoteView.setTextColor(ViewIds.departureTime,  ContextCompat.getColor(this.context, ColorRes.normalText));
            remoteView.setTextColor(ViewIds.labelText, ContextCompat.getColor(this.context, ColorRes.normalText));
            remoteView.setTextColor(ViewIds.timeText,  ContextCompat.getColor(this.context, ColorRes.normalText));
            remoteView.setTextColor(ViewIds.routeText,  ContextCompat.getColor(this.context, ColorRes.normalText));
            remoteView.setTextColor(ViewIds.alertText,  ContextCompat.getColor(this.context, ColorRes.normalText));
            remoteView.setTextColor(ViewIds.stopsText,  ContextCompat.getColor(this.context, ColorRes.stopsText));
            remoteView.setTextColor(ViewIds.notesText,  ContextCompat.getColor(this.context, ColorRes.notesText));
            remoteView.setTextColor(ViewIds.countdownText,  ContextCompat.getColor(this.context, ColorRes.normalText));
            remoteView.setTextColor(ViewIds.tripText, ContextCompat.getColor(this.context, ColorRes.normalText));

        }
    }



    /**
     * Fetches the record for the row's id and builds both halves. Any exception is printed and
     * leaves a partly filled row instead of failing the list.
     */
    @Override
    public RemoteViews getViewAt(int position)
    {
          RemoteViews view = new RemoteViews(context.getPackageName(), LayoutIds.widgetListItem);
            try
            {
                Log.v("TAG", "WigetListAdapter "+position);
                Cursor cur=getCursorAt(position);
                long flight=cur.getLong(cur.getColumnIndex("a"));
                long transfer=cur.getLong(cur.getColumnIndex("b"));
                int departure=cur.getInt(cur.getColumnIndex("c"));
                long scheduleId=cur.getLong(cur.getColumnIndex("d"));
                int showPeriod=cur.getInt(cur.getColumnIndex("f"));
                // The per-row cursor from getCursorAt is closed once its values have been read.
                cur.close();

                // The selected stop's row is highlighted; otherwise rows alternate, with position
                // 0 taking the odd background.
                if (AppState.selectedStopId==flight)
                    view.setInt(ViewIds.rowLayout, "setBackgroundResource", DrawableRes.selectedRowBackground);
                else
                if ((position+1)%2!=0)
                    view.setInt(ViewIds.rowLayout, "setBackgroundResource", DrawableRes.oddRowBackground);
                else
                    view.setInt(ViewIds.rowLayout, "setBackgroundResource", DrawableRes.evenRowBackground);

                // The value is treated as minutes, so 754 becomes hour 12 and minute 34 and is
                // shown as "12:34".
                int hour=departure/60;
                int minute=departure%60;

                view.setTextViewText(ViewIds.departureTime, String.format("%02d", hour) + ":" + String.format("%02d", minute));

                // INVISIBLE keeps the marker's space, so rows with and without it line up.
                if (AppState.selectedIndex==departure)
                    view.setViewVisibility(ViewIds.currentMarker, View.VISIBLE);
                else
                    view.setViewVisibility(ViewIds.currentMarker,View.INVISIBLE);

                applyRowColors(view,departure);

                selectRowViews(false);
                // The main half is bound with transferId 0.
                bindDeparture(view,ids, flight, 0, scheduleId);

                // When column f is 1, the link is loaded by column b and bound into the transfer
                // views with flight 0 and the link's own id and settings id.
                if (showPeriod==1)
                {

                    ScheduleStorage.Link link=AppState.dataStorage.loadLink(transfer);
                    selectRowViews(true);

                        view.setViewVisibility(ViewIds.transferPanel, View.VISIBLE);
                        bindDeparture(view,ids, 0, link.linkId,link.settingsId);

                }
                else  view.setViewVisibility(ViewIds.transferPanel, View.GONE);

                Intent fillInIntent = new Intent();
                // The fill-in extras are merged into the click template the widget sets for the
                // list.
                fillInIntent.putExtra("EXTRA_ITEM", 0);

                view.setOnClickFillInIntent(ViewIds.itemRoot, fillInIntent);
            }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        return(view);
    }

    @Override
    public int getViewTypeCount() {
        return(1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return(position);
    }

    @Override
    public boolean hasStableIds() {
        return(false);
    }

    /**
     * Moves the list cursor to the position and uses its first column as the id. It returns a new
     * cursor from queryById, moved to its first row, which the caller must close. It returns null
     * when the position is out of range, the move fails or an exception occurs.
     */
    public Cursor getCursorAt(int position)
    {

        try {
            if ((position>=0)&(position<=getCount()))
            {

              if (cursor.moveToPosition(position))
              {
                  long id=cursor.getLong(0);
                  Cursor cur=queryById(  id );
                  cur.moveToFirst();
                  return cur;
              }
              else return   null;
            }

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        return null;
    }

    public Cursor queryById( long id )
    {
        // The id is passed as a bound argument to match column a of o.
        return  AppState.dataStorage.getDatabase().rawQuery("SELECT * FROM o WHERE a = ?", new String[] { Long.toString(id) })    ;
    }
    /**
     * Returns t.a for rows of o whose b matches p.a, where p.b is the selected bus and p.c equals
     * departure, ordered by o.b and then o.c.
     */
    public Cursor queryRoutes()
    {
        long routeId= AppState.selectedBusId;

         return AppState.dataStorage.getDatabase().rawQuery("SELECT t.a FROM o as t,p as c WHERE c.b ="+routeId+" and c.a=t.b and c.c="+departure+"  ORDER BY t.b,t.c", null);
    }
    }
