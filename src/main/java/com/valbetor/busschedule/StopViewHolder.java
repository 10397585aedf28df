/*
 * Holds the views of one timetable row and fills them. bindViews must run first: it looks up the
 * title, the clickable header, the linked panel and two StopViews blocks of the same shape, one
 * for the trip and one for its linked trip. applyTheme then colours the row as past or current
 * from AppState.selectedIndex, and bindStop fills one block from AppState.dataStorage, showing
 * each line only when it has text and hiding the rest with GONE.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Views of one schedule_list_item row. The rows follow the same rules as the widget's rows in
 * WidgetRemoteViewsFactory (bindDeparture, applyRowColors), applied to real views.
 */
public class StopViewHolder {
    Context context;
    TextView titleView;
    /** Clickable part of the row. */
    View headerLayout;
    /** Panel of the linked trip; ScheduleAdapter shows it only when the trip has a pair. */
    View timesLayout;
    StopViews primaryViews;
    StopViews secondaryViews;

    /** One block of trip lines, as the widget's RowViews. */
    static class StopViews {
        /** Primary block: the current-time marker; linked block: its status mark. */
        View root;
        /** Linked block only: hidden when none of its lines is shown. */
        View infoPanel;
        View statusPanel;
        TextView labelView, timeView, routeView, stopsView, notesView, alertView, tripView, countdownView;
    }

    public void bindViews(View v) {
        titleView = v.findViewById(ViewIds.departureTime);
        headerLayout = v.findViewById(ViewIds.rowLayout);
        timesLayout = v.findViewById(ViewIds.transferPanel);
        // The primary block's root is the current-time marker and its infoPanel stays null;
        // bindStop touches infoPanel only when transferId is non-zero, so the primary block must
        // be bound with transferId 0.
        primaryViews = group(v, ViewIds.currentMarker, ViewIds.labelText, ViewIds.timeText, ViewIds.routeText,
                ViewIds.stopsText, ViewIds.notesText, ViewIds.alertText, ViewIds.tripText, ViewIds.statusPanel,
                ViewIds.countdownText);
        secondaryViews = group(v, ViewIds.transferStatus, ViewIds.labelTextTransfer, ViewIds.timeTextTransfer,
                ViewIds.routeTextTransfer, ViewIds.stopsTextTransfer, ViewIds.notesTextTransfer,
                ViewIds.alertTextTransfer, ViewIds.tripTextTransfer, ViewIds.statusPanelTransfer,
                ViewIds.countdownTextTransfer);
        secondaryViews.infoPanel = v.findViewById(ViewIds.transferInfoPanel);
    }

    /**
     * Every parameter is an int id, so the compiler cannot catch a swapped argument; the call's
     * order must match this parameter order or text lands in the wrong view.
     */
    private static StopViews group(View v, int root, int label, int time, int route, int stops, int notes,
                                   int alert, int trip, int status, int countdown) {
        StopViews g = new StopViews();
        g.root = v.findViewById(root);
        g.labelView = v.findViewById(label);
        g.timeView = v.findViewById(time);
        g.routeView = v.findViewById(route);
        g.stopsView = v.findViewById(stops);
        g.notesView = v.findViewById(notes);
        g.alertView = v.findViewById(alert);
        g.tripView = v.findViewById(trip);
        g.statusPanel = v.findViewById(status);
        g.countdownView = v.findViewById(countdown);
        return g;
    }

    /** Past departures (before the selected time) are greyed, as in the widget. */
    public void applyTheme(Context c, int tripTime) {
        // Strict comparison: with selectedIndex 5, a trip at 4 is past and a trip at 5 is not.
        boolean past = AppState.selectedIndex > tripTime;
        titleView.setBackgroundResource(past ? DrawableRes.pastTimeBackground : DrawableRes.timeBackground);
        int text = ContextCompat.getColor(c, past ? ColorRes.pastText : ColorRes.normalText);
        StopViews p = primaryViews;
        // Only these text views share the plain colour; stops and notes get their own past and
        // normal colours, and the panels keep theirs.
        for (TextView t : new TextView[]{titleView, p.labelView, p.timeView, p.routeView, p.alertView,
                p.countdownView, p.tripView}) {
            t.setTextColor(text);
        }
        p.stopsView.setTextColor(ContextCompat.getColor(c, past ? ColorRes.pastStopsText : ColorRes.stopsText));
        p.notesView.setTextColor(ContextCompat.getColor(c, past ? ColorRes.pastNotesText : ColorRes.notesText));
    }

    /**
     * Fills one block for a trip (flight) or a linked trip (transferId) with the settings row
     * scheduleId; 0 means none.
     */
    public void bindStop(Context c, StopViews v, long flight, long transferId, long scheduleId) {
        ScheduleStorage s = AppState.dataStorage;
        // As in the widget, a block without settings keeps its linked panel visible.
        boolean any = scheduleId == 0;
        if (scheduleId != 0) {
            ScheduleStorage.ScheduleSettings st = s.loadSettings(scheduleId);
            // In a linked block the root is its status mark, shown only when the trip is
            // cancelled; a primary block's root is never changed here.
            if (transferId != 0) show(v.root, st.cancelled);

            ArrayList<String> info = new ArrayList<String>();
            if (st.weekends == 1) info.add(c.getString(StringIds.iconIndexText));
            // Cancellation becomes text only in the primary block, since a linked block shows it
            // by its mark.
            if (st.cancelled && transferId == 0) info.add(c.getString(StringIds.showOnMapText));
            if (st.isFavorite) info.add(c.getString(StringIds.favoriteText));
            if (st.zoom == 1) info.add(c.getString(StringIds.zoomOneText));
            else if (st.zoom == 2) info.add(c.getString(StringIds.zoomTwoText));
            if (st.width != 0) info.add(c.getString(StringIds.widthText));
            // any records whether any line of the block is shown and later decides the linked info
            // panel; items are joined by a bare comma.
            any |= line(v.labelView, info.isEmpty() ? null : AppUtils.joinNonBlank(",", info));

            // Days set to 1 and days set to 2 go to separate lines, each through its own format
            // string.
            ArrayList<String> days1 = days(c, st, 1);
            any |= line(v.stopsView, days1.isEmpty() ? null
                    : c.getString(StringIds.firstValueFormat, AppUtils.joinNonBlank(",", days1)));
            ArrayList<String> days2 = days(c, st, 2);
            any |= line(v.notesView, days2.isEmpty() ? null
                    : c.getString(StringIds.secondValueFormat, AppUtils.joinNonBlank(",", days2)));

            info = new ArrayList<String>();
            if (st.paymentMode == 1) info.add(c.getString(StringIds.sortOrderOneText));
            else if (st.paymentMode == 2) info.add(c.getString(StringIds.sortOrderTwoText));
            if (st.enabled) info.add(c.getString(StringIds.enabledText));
            any |= line(v.alertView, info.isEmpty() ? null : AppUtils.joinNonBlank(",", info));
        } else {
            // Without settings the four setting lines are hidden but keep their old text.
            show(v.labelView, false);
            show(v.stopsView, false);
            show(v.notesView, false);
            show(v.alertView, false);
        }

        // Descriptions are loaded only when the count is non-zero; an empty result hides the
        // countdown line.
        String periods = s.countPeriods(flight, transferId, 0L) != 0
                ? s.loadPeriodDescriptions(flight, transferId, 0L) : "";
        any |= line(v.countdownView, periods.equals("") ? null : c.getString(StringIds.periodsFormat, periods));

        boolean tallyShown = false;
        if (s.countTallies(flight, transferId, 0) > 0) {
            ScheduleStorage.Tally tally = s.loadTally(flight, transferId, 0);
            // The time and route views are reused for the tally, each shown only for a non-zero
            // value, and the status panel shows when either is; a tally of 0 and 0 hides all
            // three.
            line(v.timeView, tally.count != 0 ? c.getString(StringIds.tallyCountFormat, tally.count) : null);
            line(v.routeView, tally.limit != 0 ? c.getString(StringIds.tallyLimitFormat, tally.limit) : null);
            tallyShown = tally.count != 0 || tally.limit != 0;
        }
        show(v.statusPanel, tallyShown);
        any |= tallyShown;

        String routeInfo = null;
        if (s.countRouteInfos(flight, transferId, 0L) > 0) {
            // The count uses both ids, while the load first asks by the trip alone and, when that
            // returns id 0, by the linked trip alone.
            ScheduleStorage.RouteInfo ri = s.loadRouteInfo(flight, 0L, 0L);
            if (ri.id == 0) ri = s.loadRouteInfo(0L, transferId, 0L);
            if (ri.id != 0) {
                String data = "";
                if (!ri.header.equals("")) data += ri.header + ", ";
                if (!ri.detailA.equals("")) data += ri.detailA + ", ";
                // Each part is followed by a comma and a space, and the phone part goes through
                // AppUtils.formatPhone.
                if (!ri.detailB.equals("")) data += AppUtils.formatPhone(ri.detailB) + ", ";
                if (!ri.detailC.equals("")) data += ri.detailC;
                routeInfo = c.getString(StringIds.routeInfoFormat, data);
            }
        }
        any |= line(v.tripView, routeInfo);

        // Only a linked block has an infoPanel; it hides when the block had settings and showed no
        // line.
        if (transferId != 0) show(v.infoPanel, any);
    }

    /** Day names whose setting equals value (1: runs on, 2: does not run on). */
    private static ArrayList<String> days(Context c, ScheduleStorage.ScheduleSettings st, int value) {
        Integer[] set = {st.monday, st.tuesday, st.wednesday, st.thursday, st.friday,
                st.saturday, st.sunday};
        int[] names = {StringIds.startHourText, StringIds.startMinuteText, StringIds.endHourText,
                StringIds.endMinuteText, StringIds.intervalMinutesText, StringIds.maxCountText,
                StringIds.colorIndexText};
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < set.length; i++) {
            // The i-th setting, Monday first, pairs with the i-th string id, so both arrays must
            // keep the same order and length of seven.
            if (set[i] == value) list.add(c.getString(names[i]));
        }
        return list;
    }

    /** Shows text in t, or hides t when text is null; returns whether it is shown. */
    private static boolean line(TextView t, String text) {
        // A null text leaves the old text in place and only hides the view.
        if (text != null) t.setText(text);
        show(t, text != null);
        return text != null;
    }

    private static void show(View v, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden line also gives up its space in the row.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
