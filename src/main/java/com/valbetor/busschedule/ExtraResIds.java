package com.valbetor.busschedule;

public final class ExtraResIds {
    /**
     * Consecutive resource ids in one resource type block.
     */
    public static final int firstResId = 0x7f030000;
    public static final int secondResId = 0x7f030001;
    public static final int thirdResId = 0x7f030002;

}
