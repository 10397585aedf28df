package com.valbetor.busschedule;

/**
 * Constant table of view IDs passed to findViewById by the binder and the list fragment. Each
 * value must equal the ID the resource build assigned to the matching view; if the layouts are
 * rebuilt and IDs shift, these numbers must be updated too, or findViewById returns null or a view
 * of the wrong type and the casts or later calls fail.
 */
final public class ViewIds {
    public final static int bookingPanel = 2131296376;
    public final static int childrenLayout = 2131296487;
    /**
     * Constants named viewNNN carry their own numeric value as the name, so renaming one does not
     * change the ID it resolves to; only the right-hand value matters to lookups.
     */
    public final static int view2131296658 = 2131296658;
    public final static int view2131296776 = 2131296776;
    public final static int view2131296379 = 2131296379;
    /**
     * The list fragment casts the view found under this ID to EditText and watches it for filter
     * input.
     */
    public final static int searchBox = 2131296492;
    public final static int view2131296659 = 2131296659;
    public final static int view2131296778 = 2131296778;
    public final static int view2131296380 = 2131296380;
    public final static int view2131296499 = 2131296499;
    public final static int view2131296660 = 2131296660;
    public final static int view2131296807 = 2131296807;
    public final static int view2131296382 = 2131296382;
    public final static int view2131296500 = 2131296500;
    public final static int view2131296661 = 2131296661;
    public final static int view2131296808 = 2131296808;
    public final static int view2131296388 = 2131296388;
    public final static int view2131296501 = 2131296501;
    public final static int view2131296664 = 2131296664;
    public final static int view2131296809 = 2131296809;
    public final static int view2131296389 = 2131296389;
    public final static int view2131296502 = 2131296502;
    public final static int view2131296665 = 2131296665;
    public final static int view2131296815 = 2131296815;
    public final static int view2131296392 = 2131296392;
    public final static int view2131296506 = 2131296506;
    public final static int view2131296666 = 2131296666;
    public final static int view2131296831 = 2131296831;
    public final static int codeText = 2131296401;
    public final static int view2131296507 = 2131296507;
    public final static int nameLayout = 2131296667;
    public final static int view2131296832 = 2131296832;
    public final static int shortNameText = 2131296402;
    public final static int view2131296508 = 2131296508;
    public final static int view2131296669 = 2131296669;
    public final static int view2131296834 = 2131296834;
    public final static int colorText = 2131296403;
    public final static int view2131296509 = 2131296509;
    public final static int view2131296670 = 2131296670;
    public final static int view2131296835 = 2131296835;
    public final static int descriptionText = 2131296404;
    public final static int view2131296510 = 2131296510;
    public final static int view2131296671 = 2131296671;
    public final static int view2131296836 = 2131296836;
    public final static int urlText = 2131296405;
    /**
     * Looked up by findViews into a local that is never stored, so changing this value affects no
     * field of the binder.
     */
    public final static int dummyField1 = 2131296512;
    public final static int view2131296672 = 2131296672;
    public final static int view2131296837 = 2131296837;
    public final static int urlLayout = 2131296406;
    public final static int view2131296513 = 2131296513;
    public final static int view2131296673 = 2131296673;
    public final static int view2131296838 = 2131296838;
    public final static int view2131296412 = 2131296412;
    public final static int view2131296514 = 2131296514;
    public final static int view2131296675 = 2131296675;
    public final static int headerLayout = 2131296841;
    public final static int view2131296413 = 2131296413;
    /**
     * Looked up by findViews into a local that is never stored, so changing this value affects no
     * field of the binder.
     */
    public final static int dummyField2 = 2131296515;
    public final static int view2131296677 = 2131296677;
    public final static int view2131296844 = 2131296844;
    public final static int view2131296414 = 2131296414;
    public final static int view2131296516 = 2131296516;
    public final static int view2131296678 = 2131296678;
    public final static int titleText = 2131296848;
    public final static int firstExtraText = 2131296415;
    public final static int view2131296523 = 2131296523;
    public final static int view2131296681 = 2131296681;
    public final static int subtitleText = 2131296849;
    public final static int thirdExtraText = 2131296416;
    public final static int view2131296524 = 2131296524;
    public final static int view2131296692 = 2131296692;
    public final static int view2131296850 = 2131296850;
    public final static int noteText = 2131296417;
    public final static int view2131296525 = 2131296525;
    public final static int view2131296693 = 2131296693;
    public final static int timeLayout = 2131296851;
    public final static int secondExtraText = 2131296418;
    public final static int view2131296526 = 2131296526;
    public final static int view2131296694 = 2131296694;
    public final static int dateLayout = 2131296859;
    public final static int routeInfoLayout = 2131296419;
    public final static int view2131296530 = 2131296530;
    public final static int view2131296695 = 2131296695;
    public final static int view2131296865 = 2131296865;
    public final static int view2131296420 = 2131296420;
    public final static int view2131296531 = 2131296531;
    public final static int view2131296698 = 2131296698;
    public final static int view2131296866 = 2131296866;
    public final static int view2131296421 = 2131296421;
    public final static int view2131296536 = 2131296536;
    public final static int view2131296700 = 2131296700;
    public final static int view2131296870 = 2131296870;
    public final static int view2131296422 = 2131296422;
    public final static int view2131296541 = 2131296541;
    public final static int view2131296701 = 2131296701;
    public final static int view2131296871 = 2131296871;
    public final static int view2131296423 = 2131296423;
    public final static int view2131296543 = 2131296543;
    public final static int view2131296702 = 2131296702;
    public final static int view2131296872 = 2131296872;
    public final static int view2131296424 = 2131296424;
    public final static int view2131296545 = 2131296545;
    public final static int view2131296703 = 2131296703;
    public final static int view2131296873 = 2131296873;
    public final static int view2131296263 = 2131296263;
    public final static int view2131296425 = 2131296425;
    public final static int view2131296548 = 2131296548;
    public final static int view2131296704 = 2131296704;
    public final static int view2131296874 = 2131296874;
    public final static int view2131296271 = 2131296271;
    public final static int view2131296426 = 2131296426;
    public final static int view2131296549 = 2131296549;
    public final static int view2131296705 = 2131296705;
    public final static int view2131296875 = 2131296875;
    public final static int view2131296272 = 2131296272;
    public final static int view2131296427 = 2131296427;
    public final static int view2131296554 = 2131296554;
    public final static int view2131296706 = 2131296706;
    public final static int view2131296877 = 2131296877;
    public final static int view2131296326 = 2131296326;
    public final static int view2131296428 = 2131296428;
    public final static int view2131296557 = 2131296557;
    public final static int view2131296707 = 2131296707;
    public final static int view2131296878 = 2131296878;
    public final static int view2131296328 = 2131296328;
    public final static int view2131296429 = 2131296429;
    public final static int view2131296561 = 2131296561;
    public final static int view2131296708 = 2131296708;
    public final static int view2131296879 = 2131296879;
    public final static int view2131296335 = 2131296335;
    public final static int view2131296430 = 2131296430;
    public final static int view2131296563 = 2131296563;
    public final static int view2131296709 = 2131296709;
    public final static int view2131296880 = 2131296880;
    public final static int view2131296336 = 2131296336;
    public final static int view2131296433 = 2131296433;
    public final static int view2131296564 = 2131296564;
    public final static int view2131296710 = 2131296710;
    public final static int view2131296881 = 2131296881;
    public final static int view2131296338 = 2131296338;
    public final static int view2131296435 = 2131296435;
    public final static int view2131296569 = 2131296569;
    public final static int view2131296713 = 2131296713;
    public final static int view2131296882 = 2131296882;
    public final static int view2131296345 = 2131296345;
    public final static int view2131296437 = 2131296437;
    public final static int view2131296570 = 2131296570;
    public final static int view2131296715 = 2131296715;
    public final static int view2131296883 = 2131296883;
    public final static int view2131296346 = 2131296346;
    public final static int view2131296445 = 2131296445;
    public final static int view2131296578 = 2131296578;
    public final static int view2131296718 = 2131296718;
    public final static int view2131296884 = 2131296884;
    /**
     * Used in onCreateOptionsMenu to find an item of the inflated options menu, so it must name an
     * item inside the menu resource MenuIds.optionsMenu or findItem returns null.
     */
    public final static int optionsMenuItem = 2131296347;
    public final static int view2131296447 = 2131296447;
    /**
     * The list fragment casts the view found under this ID to ListView.
     */
    public final static int listView = 2131296580;
    public final static int view2131296720 = 2131296720;
    public final static int view2131296885 = 2131296885;
    public final static int view2131296348 = 2131296348;
    public final static int view2131296448 = 2131296448;
    public final static int view2131296583 = 2131296583;
    public final static int view2131296724 = 2131296724;
    public final static int view2131296886 = 2131296886;
    public final static int view2131296354 = 2131296354;
    public final static int view2131296453 = 2131296453;
    public final static int view2131296604 = 2131296604;
    public final static int detailsLayout = 2131296726;
    public final static int view2131296888 = 2131296888;
    public final static int view2131296363 = 2131296363;
    public final static int view2131296455 = 2131296455;
    public final static int view2131296639 = 2131296639;
    public final static int view2131296727 = 2131296727;
    public final static int view2131296889 = 2131296889;
    public final static int eventEndText = 2131296364;
    public final static int view2131296456 = 2131296456;
    public final static int view2131296640 = 2131296640;
    public final static int nameText = 2131296728;
    public final static int view2131296890 = 2131296890;
    public final static int view2131296365 = 2131296365;
    public final static int view2131296462 = 2131296462;
    public final static int view2131296641 = 2131296641;
    public final static int view2131296751 = 2131296751;
    public final static int view2131296891 = 2131296891;
    public final static int startLayout = 2131296366;
    public final static int view2131296464 = 2131296464;
    public final static int view2131296642 = 2131296642;
    public final static int stopLayout = 2131296754;
    public final static int view2131296894 = 2131296894;
    public final static int eventExtraText = 2131296367;
    public final static int view2131296465 = 2131296465;
    public final static int view2131296643 = 2131296643;
    public final static int countsLayout = 2131296755;
    public final static int eventPanel = 2131296368;
    public final static int view2131296466 = 2131296466;
    public final static int view2131296644 = 2131296644;
    public final static int view2131296756 = 2131296756;
    public final static int eventLabelText = 2131296369;
    public final static int view2131296472 = 2131296472;
    public final static int view2131296645 = 2131296645;
    public final static int view2131296757 = 2131296757;
    public final static int eventStartText = 2131296370;
    public final static int ratingText = 2131296474;
    public final static int view2131296647 = 2131296647;
    public final static int view2131296765 = 2131296765;
    public final static int endLayout = 2131296371;
    public final static int adultsLayout = 2131296475;
    public final static int view2131296648 = 2131296648;
    public final static int view2131296771 = 2131296771;
    public final static int headerText = 2131296372;
    public final static int view2131296476 = 2131296476;
    public final static int view2131296649 = 2131296649;
    public final static int view2131296772 = 2131296772;
    public final static int detailCText = 2131296373;
    public final static int view2131296484 = 2131296484;
    public final static int view2131296650 = 2131296650;
    public final static int view2131296773 = 2131296773;
    public final static int detailBText = 2131296374;
    public final static int view2131296485 = 2131296485;
    public final static int view2131296651 = 2131296651;
    public final static int view2131296774 = 2131296774;
    public final static int detailAText = 2131296375;
    public final static int durationText = 2131296486;
    public final static int view2131296653 = 2131296653;
    public final static int view2131296775 = 2131296775;
}
