/*
 * Holds menu resource IDs for inflation calls such as the one in StopListFragment. Some are fixed
 * integer literals and others are read from the generated R.menu class, so both kinds are reached
 * through one set of names.
 */
package com.valbetor.busschedule;

/** Menu resource ID constants */
final public class MenuIds {
        public final static int optionsMenu = 2131558401;
        public final static int menu2131558402 = 2131558402;
        public final static int menu2131558403 = 2131558403;
        public final static int menu2131558408 = 2131558408;
        public final static int flightMenu = R.menu.flight_menu;
        public final static int mainMenu = R.menu.main_menu;
        public final static int menu_flight_tabs = R.menu.menu_flight_tabs;
        public final static int movementInfoMenu = R.menu.movement_info_menu;
        public final static int weather_menu = R.menu.weather_menu;
}
