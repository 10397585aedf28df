/*
 * Gives code one place to refer to R.color ids; StopViewHolder picks a past* colour or its normal
 * partner to grey departures before the selected time.
 */
package com.valbetor.busschedule;

/** Color resource ID constants */
final public class ColorRes {
    public final static int checkedText = R.color.checkedText;
    public final static int forecast_wind_arrow = R.color.forecast_wind_arrow;
    public final static int normalText = R.color.normalText;
    public final static int notesText = R.color.notesText;
    public final static int notificationColor = R.color.notificationColor;
    public final static int pastNotesText = R.color.pastNotesText;
    public final static int pastStopsText = R.color.pastStopsText;
    public final static int pastText = R.color.pastText;
    public final static int stopsText = R.color.stopsText;
    public final static int uncheckedText = R.color.uncheckedText;
}
