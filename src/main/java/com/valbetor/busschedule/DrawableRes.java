/*
 * Collects R.drawable ids under constant names: row and time backgrounds, expand and collapse
 * icons, seek bar parts, weather icons and wind arrows, so code refers to drawables through this
 * class.
 */
package com.valbetor.busschedule;

/** Drawable resource ID constants */
final public class DrawableRes {
    public final static int collapsedIcon = R.drawable.collapsed_icon;
    public final static int default_weather_icon = R.drawable.default_weather_icon;
    public final static int evenRowBackground = R.drawable.even_row_background;
    public final static int expandedIcon = R.drawable.expanded_icon;
    public final static int helperMissing = R.drawable.helper_missing;
    public final static int notificationIcon = R.drawable.notification_icon;
    public final static int oddRowBackground = R.drawable.odd_row_background;
    /**
     * StopViewHolder.applyTheme uses this for a past departure's time cell and timeBackground
     * otherwise.
     */
    public final static int pastTimeBackground = R.drawable.past_time_background;
    public final static int seekBarBackground = R.drawable.seek_bar_background;
    public final static int seekBarThumbEnd = R.drawable.seek_bar_thumb_end;
    public final static int selectedRowBackground = R.drawable.selected_row_background;
    public final static int timeBackground = R.drawable.time_background;
    public final static int weather_icon_default = R.drawable.weather_icon_default;
    /**
     * Arrows for the eight compass points, one drawable per direction.
     */
    public final static int wind_e = R.drawable.wind_e;
    public final static int wind_n = R.drawable.wind_n;
    public final static int wind_ne = R.drawable.wind_ne;
    public final static int wind_nw = R.drawable.wind_nw;
    public final static int wind_s = R.drawable.wind_s;
    public final static int wind_se = R.drawable.wind_se;
    public final static int wind_sw = R.drawable.wind_sw;
    public final static int wind_w = R.drawable.wind_w;
}
