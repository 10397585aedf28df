package com.valbetor.busschedule;

/** Drawable resource ID constants of the list row backgrounds */
final public class DrawableIds {
    /**
     * Plain, alternate and selected list row backgrounds.
     */
    public final static int row_background = R.drawable.row_background;
    public final static int row_background_alt = R.drawable.row_background_alt;
    public final static int row_background_selected = R.drawable.row_background_selected;
}
