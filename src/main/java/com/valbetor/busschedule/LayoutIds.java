/*
 * Collects R.layout ids under constant names so code refers to layouts through this class. The
 * names mix camelCase with the layout files' own snake_case, so a field name does not always match
 * its file: dialogNotification, for example, points to dialog_notification while checkListItem
 * points to check_list_item. Renaming a layout file means changing its line here too.
 */
package com.valbetor.busschedule;

/** Layout resource ID constants */
final public class LayoutIds {
    public final static int activityAlarm = R.layout.activity_alarm;
    public final static int checkListItem = R.layout.check_list_item;
    public final static int deleteDialog = R.layout.delete_dialog;
    public final static int dialogMessage = R.layout.dialog_message;
    public final static int filterFragment = R.layout.filter_fragment;
    public final static int flightTimeList = R.layout.flight_time_list;
    /**
     * Both weather layouts keep their snake_case file names as field names.
     */
    public final static int forecast_row = R.layout.forecast_row;
    public final static int fragment_flight_tabs = R.layout.fragment_flight_tabs;
    public final static int fragment_weather = R.layout.fragment_weather;
    public final static int fragmentFlightInfo = R.layout.fragment_flight_info;
    public final static int fragmentFlightList = R.layout.fragment_flight_list;
    public final static int fragmentMain = R.layout.fragment_main;
    public final static int fragmentMovementInfo = R.layout.fragment_movement_info;
    public final static int dialogNotification = R.layout.dialog_notification;
    public final static int hourly_item = R.layout.hourly_item;
    public final static int dialogConfirm = R.layout.dialog_confirm;
    public final static int itemList = R.layout.item_list;
    public final static int dialogHelperImage = R.layout.dialog_helper_image;
    public final static int dialogRating = R.layout.dialog_rating;
    public final static int mainPager = R.layout.main_pager;
    public final static int progressNotification = R.layout.progress_notification;
    /**
     * StopViewHolder.bindViews looks up its views in a row of this layout.
     */
    public final static int schedule_list_item = R.layout.schedule_list_item;
    public final static int simpleItem = R.layout.simple_item;
    public final static int stop_list_item = R.layout.stop_list_item;
    public final static int stopListLayout = R.layout.stop_list_layout;
    public final static int stopPicker = R.layout.stop_picker;
    public final static int stopPickerItem = R.layout.stop_picker_item;
    public final static int textListItem = R.layout.text_list_item;
    public final static int textListItemLayout = R.layout.text_list_item_layout;
    public final static int timeLeft = R.layout.time_left;
    public final static int widgetListItem = R.layout.widget_list_item;
}
