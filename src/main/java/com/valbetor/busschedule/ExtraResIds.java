/*
 * Holds three fixed integer resource identifiers as compile-time constants.
 */
package com.valbetor.busschedule;

public final class ExtraResIds {
    public static final int routeTypes = 0x7f030000;
    public static final int periodTypes = 0x7f030001;
    public static final int periodWords = 0x7f030002;

}
