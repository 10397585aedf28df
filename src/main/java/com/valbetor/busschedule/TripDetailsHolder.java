/*
 * Fills a trip details panel for one trip from stored schedule data. bind loads the trip and its
 * route (Link) and merges their two optional settings records through mergeRestrictions. It then
 * picks the stop text and two counts from trip-level records, falling back to route-level ones,
 * and passes everything to bindDetails, which sets each row's text and visibility. findViews must
 * run first, since every other method works on the view fields it fills. Day fields act as
 * classes: 1 puts a day in the weekday row and 2 puts it in the booking row.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.valbetor.busschedule.ScheduleStorage.Link;
import com.valbetor.busschedule.ScheduleStorage.ScheduleSettings;
import com.valbetor.busschedule.ScheduleStorage.Tally;
import com.valbetor.busschedule.ScheduleStorage.Trip;

public class TripDetailsHolder {
    /**
     * The root panel. show and hide toggle only this view and leave each inner row as the last
     * bind set it.
     */
    public LinearLayout container;
    LinearLayout detailsLayout;
    LinearLayout flagsLayout;
    TextView flagsText;
    LinearLayout weekdaysLayout;
    TextView weekdaysText;
    LinearLayout bookingLayout;
    TextView bookingText;
    LinearLayout alertLayout;
    LinearLayout priceLayout;
    TextView priceText;
    LinearLayout stopLayout;
    TextView stopText;
    LinearLayout countsLayout;
    TextView adultsCountText;
    TextView childrenCountText;

    // Combines route and trip settings, taking the larger value of each field (trip wins ties).
    private ScheduleSettings mergeRestrictions(ScheduleSettings linkSettings, ScheduleSettings tripSettings) {
        // With both sides null a fresh default record is returned. With one side null the other
        // loaded object is returned as is, so no max rule and no isFavorite or width clearing is
        // applied.
        if ((linkSettings == null) && (tripSettings == null)) return AppState.dataStorage.createSettings();
        if (linkSettings == null) return tripSettings;
        if (tripSettings == null) return linkSettings;
        // Fields not assigned below keep the values createSettings gives. In particular, notFound
        // is only ever set to true here.
        ScheduleSettings result = AppState.dataStorage.createSettings();
        // Each numeric field takes the larger value. For example, trip monday 1 and route monday 2
        // give 2, while equal values take the trip's.
        if (tripSettings.monday >= linkSettings.monday) {
            result.monday = tripSettings.monday;
        } else {
            result.monday = linkSettings.monday;
        }
        if (tripSettings.tuesday >= linkSettings.tuesday) {
            result.tuesday = tripSettings.tuesday;
        } else {
            result.tuesday = linkSettings.tuesday;
        }
        if (tripSettings.wednesday >= linkSettings.wednesday) {
            result.wednesday = tripSettings.wednesday;
        } else {
            result.wednesday = linkSettings.wednesday;
        }
        if (tripSettings.thursday >= linkSettings.thursday) {
            result.thursday = tripSettings.thursday;
        } else {
            result.thursday = linkSettings.thursday;
        }
        if (tripSettings.friday >= linkSettings.friday) {
            result.friday = tripSettings.friday;
        } else {
            result.friday = linkSettings.friday;
        }
        if (tripSettings.saturday >= linkSettings.saturday) {
            result.saturday = tripSettings.saturday;
        } else {
            result.saturday = linkSettings.saturday;
        }
        if (tripSettings.sunday >= linkSettings.sunday) {
            result.sunday = tripSettings.sunday;
        } else {
            result.sunday = linkSettings.sunday;
        }
        // weekends uses the same max rule. bindDetails treats only 1 as a flag, so a merged 2 adds
        // nothing to the flag row.
        if (tripSettings.weekends >= linkSettings.weekends) {
            result.weekends = tripSettings.weekends;
        } else {
            result.weekends = linkSettings.weekends;
        }
        // For example, trip paymentMode 0 and route paymentMode 2 give 2, which bindDetails shows
        // with the second price text.
        if (tripSettings.paymentMode >= linkSettings.paymentMode) {
            result.paymentMode = tripSettings.paymentMode;
        } else {
            result.paymentMode = linkSettings.paymentMode;
        }
        // cancelled is a plain OR of the two sides.
        result.cancelled = tripSettings.cancelled || linkSettings.cancelled;
        // isFavorite is false unless at least one side sets it.
        if (!(tripSettings.isFavorite || linkSettings.isFavorite)) {
            result.isFavorite = false;
        } else {
            // A trip-level isFavorite is always kept. A route-level isFavorite is inherited only
            // when no trip day class equals 1. Otherwise result.isFavorite is left as
            // createSettings produced it.
            if (tripSettings.isFavorite) {
                result.isFavorite = tripSettings.isFavorite;
            } else if ((tripSettings.monday != 1) & (tripSettings.tuesday != 1) & (tripSettings.wednesday != 1) & (tripSettings.thursday != 1) & (tripSettings.friday != 1) & (tripSettings.saturday != 1) & (tripSettings.sunday != 1)) {
                result.isFavorite = linkSettings.isFavorite;
            }
        }
        // For example, trip zoom 0 and route zoom 1 give 1, which adds the first zoom flag in
        // bindDetails.
        if (tripSettings.zoom >= linkSettings.zoom) {
            result.zoom = tripSettings.zoom;
        } else {
            result.zoom = linkSettings.zoom;
        }
        // width uses the same max rule as the class and mode fields.
        if (tripSettings.width >= linkSettings.width) {
            result.width = tripSettings.width;
        } else {
            result.width = linkSettings.width;
        }
        // This runs after width is merged, because a positive merged width clears isFavorite
        // whichever side set it.
        if ((result.isFavorite) & (result.width > 0)) {
            result.isFavorite = false;
        }
        // enabled is a plain OR of the two sides.
        if (!(tripSettings.enabled || linkSettings.enabled)) {
            result.enabled = false;
        } else {
            if (tripSettings.enabled) {
                result.enabled = tripSettings.enabled;
            } else {
                result.enabled = linkSettings.enabled;
            }
        }
        // notFound is set true only when both sides set it. Otherwise enabled is recomputed from
        // the same OR as above.
        if ((tripSettings.notFound) & (linkSettings.notFound)) {
            result.notFound = true;
        } else {
            if (tripSettings.enabled) {
                result.enabled = tripSettings.enabled;
            } else {
                result.enabled = linkSettings.enabled;
            }
        }
        return result;
    }

    /**
     * Turns merged settings, stop text and counts into row text and visibility. The counts must be
     * non-null because they are unboxed in comparisons. A null settings hides the whole details
     * block.
     */
    private void bindDetails(Context context, ScheduleSettings settings, String stop, Integer countAdults, Integer countKids) {
        // Because | binds tighter than &&, this reads as: settings is non-null, and either
        // notFound is false or the stop is non-empty. For example, notFound true with an empty
        // stop hides the block, while notFound true with a stop keeps it visible.
        if ((settings != null) && (!settings.notFound) | (!stop.equals(""))) {
            detailsLayout.setVisibility(View.VISIBLE);
        } else {
            detailsLayout.setVisibility(View.GONE);
        }
        // Checking the visibility just set guarantees that settings is non-null for every read
        // inside this block.
        if (detailsLayout.getVisibility() == View.VISIBLE) {
            // The flag list is built only if at least one flag-related field is set. It can still
            // end up empty, for example when weekends or zoom holds a value other than 1 or 2.
            if ((settings.weekends != 0) || (settings.cancelled) || (settings.isFavorite) || (settings.zoom != 0) || (settings.width != 0)) {
                ArrayList<String> elements = new ArrayList<>();
                if (settings.weekends == 1) elements.add(context.getString(StringIds.flag_mode_h));
                if (settings.cancelled) elements.add(context.getString(StringIds.flag_i));
                if (settings.isFavorite) elements.add(context.getString(StringIds.flag_k));
                if (settings.zoom == 1) {
                    elements.add(context.getString(StringIds.flag_mode_l_one));
                } else if (settings.zoom == 2) {
                    elements.add(context.getString(StringIds.flag_mode_l_two));
                }
                // Any nonzero width adds the same count flag. When both settings sides exist,
                // mergeRestrictions clears isFavorite for a positive width, so the two flags do
                // not appear together then.
                if (settings.width != 0) elements.add(context.getString(StringIds.flag_count_m));
                // Flags are joined with a bare comma, while the day rows below use a comma and a
                // space.
                if (elements.size() != 0) {
                    flagsText.setText(AppUtils.joinNonBlank(",", elements));
                    flagsLayout.setVisibility(View.VISIBLE);
                } else {
                    flagsLayout.setVisibility(View.GONE);
                }
            } else {
                flagsLayout.setVisibility(View.GONE);
            }
            // The weekday row lists each day whose class is 1, in the order of the day fields. For
            // example, monday 1 and friday 1 give two names joined by a comma and a space.
            if ((settings.monday != 1) && (settings.tuesday != 1) && (settings.wednesday != 1) && (settings.thursday != 1) && (settings.friday != 1) && (settings.saturday != 1) && (settings.sunday != 1)) {
                weekdaysLayout.setVisibility(View.GONE);
            } else {
                ArrayList<String> elements = new ArrayList<>();
                if (settings.monday == 1) elements.add(context.getString(StringIds.weekday_a));
                if (settings.tuesday == 1) elements.add(context.getString(StringIds.weekday_b));
                if (settings.wednesday == 1) elements.add(context.getString(StringIds.weekday_c));
                if (settings.thursday == 1) elements.add(context.getString(StringIds.weekday_d));
                if (settings.friday == 1) elements.add(context.getString(StringIds.weekday_e));
                if (settings.saturday == 1) elements.add(context.getString(StringIds.weekday_f));
                if (settings.sunday == 1) elements.add(context.getString(StringIds.weekday_g));
                weekdaysText.setText(AppUtils.joinNonBlank(", ", elements));
                weekdaysLayout.setVisibility(View.VISIBLE);
            }

            // The booking row uses class 2 the same way, so one day never appears in both rows. A
            // day with any other value appears in neither.
            if ((settings.monday != 2) && (settings.tuesday != 2) && (settings.wednesday != 2) && (settings.thursday != 2) && (settings.friday != 2) && (settings.saturday != 2) && (settings.sunday != 2)) {
                bookingLayout.setVisibility(View.GONE);
            } else {
                ArrayList<String> elements = new ArrayList<>();
                if (settings.monday == 2) elements.add(context.getString(StringIds.weekday_a));
                if (settings.tuesday == 2) elements.add(context.getString(StringIds.weekday_b));
                if (settings.wednesday == 2) elements.add(context.getString(StringIds.weekday_c));
                if (settings.thursday == 2) elements.add(context.getString(StringIds.weekday_d));
                if (settings.friday == 2) elements.add(context.getString(StringIds.weekday_e));
                if (settings.saturday == 2) elements.add(context.getString(StringIds.weekday_f));
                if (settings.sunday == 2) elements.add(context.getString(StringIds.weekday_g));
                bookingText.setText(AppUtils.joinNonBlank(", ", elements));
                bookingLayout.setVisibility(View.VISIBLE);
            }
            // The alert row follows the merged enabled flag alone.
            if (settings.enabled) {
                alertLayout.setVisibility(View.VISIBLE);
            } else {
                alertLayout.setVisibility(View.GONE);
            }
            // A paymentMode of 1 selects one price text, and any larger value selects the other.
            // Zero or negative hides the row.
            if (settings.paymentMode >= 1) {
                if (settings.paymentMode == 1) {
                    priceText.setText(StringIds.price_mode_one);
                } else {
                    priceText.setText(StringIds.price_mode_other);
                }
                priceLayout.setVisibility(View.VISIBLE);
            } else {
                priceLayout.setVisibility(View.GONE);
            }
            // The stop text is passed as the argument of the stop_format string. An empty stop
            // hides the row.
            if (!stop.equals("")) {
                stopText.setText(context.getString(StringIds.stop_format, stop));
                stopLayout.setVisibility(View.VISIBLE);
            } else {
                stopLayout.setVisibility(View.GONE);
            }
        }
        // The counts row is set outside the details block, so it shows even when that block is
        // hidden. Each count is shown only when nonzero; for example, adults 2 and kids 0 show the
        // row with only the adults text.
        if ((countAdults != 0) | (countKids != 0)) {
            countsLayout.setVisibility(View.VISIBLE);
            if (countAdults != 0) {
                adultsCountText.setVisibility(View.VISIBLE);
                adultsCountText.setText(context.getString(StringIds.adults_count_format, countAdults));
            } else {
                adultsCountText.setVisibility(View.GONE);
            }
            if (countKids != 0) {
                childrenCountText.setText(context.getString(StringIds.children_count_format, countKids));
                childrenCountText.setVisibility(View.VISIBLE);
            } else {
                childrenCountText.setVisibility(View.GONE);
            }
        } else {
            countsLayout.setVisibility(View.GONE);
        }
    }

    void hide() {
        // Inner rows keep their state, so a later show without bind displays the previous trip's
        // data.
        container.setVisibility(View.GONE);
    }

    /**
     * tripId is used both to load the trip and as the trip key for period and tally lookups.
     * The trip and route records must exist, because their fields are read without null checks.
     */
    void bind(Context context, long tripId) {
        // The trip's linkId selects the route whose settings, periods and tallies act as
        // fallbacks.
        Trip trip = AppState.dataStorage.loadTrip(tripId);
        Link link = AppState.dataStorage.loadLink(trip.linkId);
        ScheduleSettings tripSettings = null;
        // A settingsId of 0 means no settings are attached. A null is then passed on, and
        // mergeRestrictions falls back to the other side or to defaults.
        if (trip.settingsId != 0)
            tripSettings = AppState.dataStorage.loadSettings(trip.settingsId);
        ScheduleSettings linkSettings = null;
        if (link.settingsId != 0)
            linkSettings = AppState.dataStorage.loadSettings(link.settingsId);
        // Route settings go first and trip settings second. Swapping them would change tie
        // handling and the isFavorite rule.
        ScheduleSettings settings = mergeRestrictions(linkSettings, tripSettings);
        // These defaults leave the stop row and counts row hidden unless a lookup below finds a
        // value.
        String stop = "";
        Integer countAdults = 0;
        Integer countKids = 0;

        // Trip-level values take priority over route-level ones.
        if (AppState.dataStorage.countPeriods(tripId, 0L, 0L) != 0) {
            stop = AppState.dataStorage.loadPeriodDescriptions(tripId, 0L, 0L);
        } else if (AppState.dataStorage.countPeriods(0L, link.linkId, 0L) != 0) {
            stop = AppState.dataStorage.loadPeriodDescriptions(0L, link.linkId, 0L);
        }
        // A tally's count feeds the adults number and its limit feeds the children number. Only
        // positive values are taken.
        if (AppState.dataStorage.countTallies(tripId, 0L, 0L) > 0) {
            Tally tally = AppState.dataStorage.loadTally(tripId, 0L, 0L);
            if (tally.count > 0) countAdults = tally.count;
            if (tally.limit > 0) countKids = tally.limit;
        }
        // Route tallies fill each number independently, and only where the trip left it at 0. For
        // example, trip count 3 and limit 0 with route count 5 and limit 1 give adults 3 and kids
        // 1.
        if (AppState.dataStorage.countTallies(0L, link.linkId, 0L) > 0) {
            Tally tally = AppState.dataStorage.loadTally(0L, link.linkId, 0L);
            if ((tally.count > 0) & (countAdults == 0)) countAdults = tally.count;
            if ((tally.limit > 0) & (countKids == 0)) countKids = tally.limit;
        }
        // A count left at boxed zero is treated by bindDetails as nothing to show.
        bindDetails(context, settings, stop, countAdults, countKids);
    }

    void show() {
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Needs the inflated panel view. bind, show and hide read the fields set here, so this must be
     * called before them.
     */
    void findViews(View view) {
        container = view.findViewById(ViewIds.trip_details);
        detailsLayout = view.findViewById(ViewIds.trip_details_info);
        flagsLayout = view.findViewById(ViewIds.trip_details_flags);
        flagsText = view.findViewById(ViewIds.trip_details_flags_text);
        weekdaysLayout = view.findViewById(ViewIds.trip_details_weekdays);
        weekdaysText = view.findViewById(ViewIds.trip_details_weekdays_text);
        bookingLayout = view.findViewById(ViewIds.trip_details_booking);
        bookingText = view.findViewById(ViewIds.trip_details_booking_text);
        alertLayout = view.findViewById(ViewIds.trip_details_alert);
        TextView alertText = view.findViewById(ViewIds.trip_details_alert_text);
        priceLayout = view.findViewById(ViewIds.trip_details_price);
        priceText = view.findViewById(ViewIds.trip_details_price_text);
        stopLayout = view.findViewById(ViewIds.trip_details_stop);
        stopText = view.findViewById(ViewIds.trip_details_stop_text);
        ImageView stopInfo = view.findViewById(ViewIds.trip_details_stop_icon);
        countsLayout = view.findViewById(ViewIds.trip_details_counts);
        adultsCountText = view.findViewById(ViewIds.trip_details_adults_text);
        childrenCountText = view.findViewById(ViewIds.trip_details_children_text);
    }
}
