/*
 * Fills a route detail layout from stored schedule records. findViews must run first on the
 * inflated layout to cache every view into the fields. bind then loads the route record, optional
 * trip info, the station's event record and the company's note from AppState.dataStorage, and sets
 * texts and visibility. It also reads the shared AppState.cityName and AppState.direction, so the
 * same route can render differently when those globals change. hideExtraPanels and showExtraPanels
 * switch the four group containers in one call.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Helper class to assist in binding stored route details to the views of a layout */
public class ScheduleItemBinder {

    /**
     * Used only in bind, to resolve the string templates that wrap stored values through
     * getString.
     */
    Context context;

    /**
     * Booking rows inside bookingPanel, filled from a RouteInfo record found by trip or by the
     * trip's linkId.
     */
    TextView headerText;
    TextView detailAText;
    TextView detailBText;
    TextView detailCText;

    /**
     * Event rows inside eventPanel, filled from the EventRecord of the route's station.
     */
    TextView eventLabelText;
    TextView eventEndText;
    TextView eventStartText;
    TextView eventExtraText;

    /**
     * noteText and the three extras sit in routeInfoLayout and are filled from the company's note
     * text and Note record.
     */
    TextView noteText;
    TextView firstExtraText;
    TextView secondExtraText;
    TextView thirdExtraText;

    TextView titleText;
    TextView subtitleText;
    TextView codeText;
    TextView shortNameText;
    TextView nameText;
    TextView descriptionText;
    TextView colorText;
    TextView urlText;

    TextView ratingText;
    TextView durationText;

    /**
     * Containers whose visibility bind sets on each call; all stay null until findViews runs.
     */
    LinearLayout headerLayout;
    LinearLayout bookingPanel;
    LinearLayout eventPanel;
    LinearLayout detailsLayout;
    LinearLayout routeInfoLayout;
    LinearLayout countsLayout;
    LinearLayout startLayout;
    LinearLayout endLayout;
    LinearLayout urlLayout;

    LinearLayout nameLayout;

    LinearLayout dateLayout;
    LinearLayout timeLayout;
    LinearLayout stopLayout;
    LinearLayout adultsLayout;
    LinearLayout childrenLayout;

    /**
     * Stores only the context; every view field is null until findViews is called, so bind and the
     * panel helpers need it first.
     */
    ScheduleItemBinder(Context context){
        this.context = context;
    }

    /**
     * Used by bind when routeId is -1. It hides only the four group containers and leaves inner
     * rows with whatever visibility they had.
     */
    public void hideExtraPanels() {
        detailsLayout.setVisibility(View.GONE);
        routeInfoLayout.setVisibility(View.GONE);

        bookingPanel.setVisibility(View.GONE);
        eventPanel.setVisibility(View.GONE);
    }

    /**
     * bind calls this first for a real route; later steps may hide bookingPanel, eventPanel or
     * routeInfoLayout again when their data is missing.
     */
    public void showExtraPanels() {
        detailsLayout.setVisibility(View.VISIBLE);
        routeInfoLayout.setVisibility(View.VISIBLE);

        bookingPanel.setVisibility(View.VISIBLE);
        eventPanel.setVisibility(View.VISIBLE);

    }

    /**
     * routeId of -1 means no route, which hides all extra panels; tripId of -1 skips the booking
     * panel. Every branch sets the visibility of each view it owns, so a recycled view never keeps
     * the state of a previous bind.
     */
    public void bind(long routeId, long tripId, boolean full_display) {

        // If route ID is specified, display additional info about route
        if (routeId != -1) {
            // Display extra info boxes
            showExtraPanels();
            // Everything below reads the fields of this record, including stationId and companyId
            // for the event and note lookups.
            ScheduleStorage.RouteRecord route = AppState.dataStorage.loadRouteRecord(routeId);

            detailsLayout.setVisibility(View.VISIBLE);
            // The title and fallback description come from the city name held in AppState, not
            // from the route record.
            String routeName = AppState.cityName;
            // Starts as the station's event name; when the route has a code it is replaced by
            // route.shortName, and that is what the start or end row shows later.
            String eventName = AppState.dataStorage.getEventName(route.stationId);

            // With full_display false the header is hidden and codeText and colorText are not
            // written further down.
            if (full_display == false) {
                headerLayout.setVisibility(View.GONE);
            }
            else headerLayout.setVisibility(View.VISIBLE);

            // Stays empty unless full_display is true; then it holds the route code, or the city
            // name when there is no code.
            String full_description = "";
            // A route with a code gets the city and event name as title and subtitle and shows the
            // date, time and stop rows.
            if ((route.code != "") && (route.code.length() != 0)) {
                if (full_display) {
                    full_description = route.code;
                }
                titleText.setText(routeName);
                subtitleText.setText(eventName);
                this.dateLayout.setVisibility(View.VISIBLE);
                this.timeLayout.setVisibility(View.VISIBLE);
                this.stopLayout.setVisibility(View.VISIBLE);
                eventName = route.shortName;
            } else {
                // Without a code, titleText and subtitleText are not set here, so they keep
                // whatever text they held before.
                if (full_display) {
                    full_description = routeName;
                }
                this.dateLayout.setVisibility(View.GONE);
                this.timeLayout.setVisibility(View.GONE);
                this.stopLayout.setVisibility(View.GONE);
            }

            // Only a non-blank URL is shown; a value of only spaces hides the row like null does.
            if ((route.url != null) && (!route.url.trim().isEmpty())) {
                this.urlLayout.setVisibility(View.VISIBLE);
                this.urlText.setText(route.url);
            } else {
                this.urlLayout.setVisibility(View.GONE);
            }

            // Direction 0 shows the short name first and the description second; the other direction
            // swaps both the order of these two rows and the texts of codeText and colorText.
            if (AppState.direction == 0) {
                if (full_display) {
                    this.codeText.setText(full_description);
                    this.colorText.setText(route.color);
                }

                // Example: a route with code "12" and shortName "A" shows "A" here; with no code
                // it shows the station's event name.
                if (eventName.equals("") == false) {
                    this.startLayout.setVisibility(View.VISIBLE);
                    this.shortNameText.setText(eventName);
                } else {
                    this.startLayout.setVisibility(View.GONE);
                }

                if (route.description.equals("") == false) {
                    this.endLayout.setVisibility(View.VISIBLE);
                    this.descriptionText.setText(route.description);
                } else {
                    this.endLayout.setVisibility(View.GONE);
                }
            } else {
                if (full_display) {
                    this.codeText.setText(route.color);
                    this.colorText.setText(full_description);
                }

                // In the other direction the description moves to the start row and eventName to
                // the end row.
                if (route.description.equals("") == false) {
                    this.startLayout.setVisibility(View.VISIBLE);
                    this.shortNameText.setText(route.description);
                } else {
                    this.startLayout.setVisibility(View.GONE);
                }

                if (eventName.equals("") == false) {
                    this.endLayout.setVisibility(View.VISIBLE);
                    this.descriptionText.setText(eventName);
                } else {
                    this.endLayout.setVisibility(View.GONE);
                }

            }

            // Same non-blank test as the URL row: null or spaces hide the name row.
            if ((route.name != null)&&(!route.name.trim().isEmpty())){
                this.nameLayout.setVisibility(View.VISIBLE);
                this.nameText.setText(route.name);
            } else {
                this.nameLayout.setVisibility(View.GONE);
            }

            // The counts row shows when either value is positive, and each inner row is decided on
            // its own. Example: distance 3.5 and 0 minutes shows the counts and distance rows and
            // hides the duration row.
            if ((route.distanceKm > 0.0)||(route.travelMinutes > 0)) {
                this.countsLayout.setVisibility(View.VISIBLE);
                if (route.distanceKm > 0.0) {
                    adultsLayout.setVisibility(View.VISIBLE);
                    // distanceKm is a boxed number here, so its toString text is shown, e.g. 3.5
                    // becomes "3.5" followed by the unit suffix.
                    ratingText.setText(route.distanceKm.toString()+" км");
                } else {
                    adultsLayout.setVisibility(View.GONE);
                }
                if (route.travelMinutes > 0) {
                    childrenLayout.setVisibility(View.VISIBLE);
                    // travelMinutes counts minutes. Example: 135 gives 2 and 15, shown as "2ч
                    // 15мин"; 45 gives "45мин" with no hour part.
                    int hours = route.travelMinutes / 60;
                    int minutes = route.travelMinutes % 60;
                    String dur;
                    if (hours != 0) {
                        // Minutes are padded to two digits: 125 gives "2ч 05мин", and 5 with no
                        // hour part gives "05мин".
                        dur = String.format("%dч %02dмин", hours, minutes);
                    } else {
                        dur = String.format("%02dмин", minutes);
                    }
                    durationText.setText(dur);
                } else {
                    childrenLayout.setVisibility(View.GONE);
                }
            } else {
                // The inner rows are hidden as well, so a later bind that shows countsLayout does
                // not reveal stale rows.
                countsLayout.setVisibility(View.GONE);
                adultsLayout.setVisibility(View.GONE);
                childrenLayout.setVisibility(View.GONE);
            }

            // Search for trip specific info first
            if (tripId != -1) {
                // An id of 0 in the result means nothing was found for the trip. The code then
                // falls back to info keyed by the trip's linkId; for example, trip 7 with no own
                // info and linkId 3 leads to loadRouteInfo(0, 3, 0).
                ScheduleStorage.RouteInfo ri = AppState.dataStorage.loadRouteInfo(tripId, 0, 0);
                if (ri.id == 0) {
                    ScheduleStorage.Trip trip = AppState.dataStorage.loadTrip(tripId);
                    ri = AppState.dataStorage.loadRouteInfo(0, trip.linkId, 0);
                }
                // Each of the four rows is shown only for a non-empty value and wraps it in its
                // own string template; detailB is first passed through AppUtils.formatPhone.
                if (ri.id != 0) {
                    bookingPanel.setVisibility(View.VISIBLE);
                    if (ri.header.equals("") == false) {
                        headerText.setVisibility(View.VISIBLE);
                        headerText.setText(context.getString(R.string.extra_header_template, ri.header));
                    } else {
                        headerText.setVisibility(View.GONE);
                    }
                    if (ri.detailA.equals("") == false) {
                        detailAText.setVisibility(View.VISIBLE);
                        detailAText.setText(context.getString(R.string.extra_detail_a_template, ri.detailA));
                    } else {
                        detailAText.setVisibility(View.GONE);
                    }
                    if (ri.detailB.equals("") == false) {
                        detailBText.setVisibility(View.VISIBLE);
                        detailBText.setText(context.getString(R.string.extra_detail_b_template, AppUtils.formatPhone(ri.detailB)));
                    } else {
                        detailBText.setVisibility(View.GONE);
                    }
                    if (ri.detailC.equals("") == false) {
                        detailCText.setVisibility(View.VISIBLE);
                        detailCText.setText(context.getString(R.string.extra_detail_c_template, ri.detailC));
                    } else {
                        detailCText.setVisibility(View.GONE);
                    }
                } else {
                    bookingPanel.setVisibility(View.GONE);
                }
            } else {
                // With tripId -1 no booking lookup is made and the panel stays hidden.
                bookingPanel.setVisibility(View.GONE);
            }

            // Event info
            if (AppState.dataStorage.hasNoLabel(route.stationId) == false) {
                ScheduleStorage.EventRecord er = AppState.dataStorage.loadEvent(route.stationId);
                if (er.eventId != 0) {
                    eventPanel.setVisibility(View.VISIBLE);
                    if (er.label.equals("") == false) {
                        eventLabelText.setVisibility(View.VISIBLE);
                        eventLabelText.setText(context.getString(R.string.event_title_template, er.label));
                    } else {
                        eventLabelText.setVisibility(View.GONE);
                    }
                    if (er.endText.equals("") == false) {
                        eventEndText.setVisibility(View.VISIBLE);
                        eventEndText.setText(context.getString(R.string.event_end_template, er.endText));
                    } else {
                        eventEndText.setVisibility(View.GONE);
                    }
                    if (er.startText.equals("") == false) {
                        eventStartText.setVisibility(View.VISIBLE);
                        // The start text goes through AppUtils.formatPhone before it is placed in
                        // the template.
                        eventStartText.setText(context.getString(R.string.event_start_template, AppUtils.formatPhone(er.startText)));
                    } else {
                        eventStartText.setVisibility(View.GONE);
                    }
                    if (er.extra.equals("") == false) {
                        eventExtraText.setVisibility(View.VISIBLE);
                        eventExtraText.setText(context.getString(R.string.event_extra_template, er.extra));
                    } else {
                        eventExtraText.setVisibility(View.GONE);
                    }
                } else {
                    eventPanel.setVisibility(View.GONE);
                }
            } else {
                eventPanel.setVisibility(View.GONE);
            }

            // Route panel
            String text = AppState.dataStorage.getNoteText(route.companyId);
            if (text.equals("") == false) {
                routeInfoLayout.setVisibility(View.VISIBLE);
                noteText.setText(context.getString(R.string.route_note_text, text));

                ScheduleStorage.Note note = AppState.dataStorage.loadNote(route.companyId);
                // A noteId of 0 keeps noteText visible but hides all three extra rows. The rows
                // reuse the event end and booking detail B and C templates.
                if (note.noteId != 0) {
                    if (note.text.equals("") == false) {
                        firstExtraText.setVisibility(View.VISIBLE);
                        firstExtraText.setText(context.getString(R.string.event_end_template, note.text));
                    } else {
                        firstExtraText.setVisibility(View.GONE);
                    }

                    if (note.title.equals("") == false) {
                        secondExtraText.setVisibility(View.VISIBLE);
                        secondExtraText.setText(context.getString(R.string.extra_detail_b_template, note.title));
                    } else {
                        secondExtraText.setVisibility(View.GONE);
                    }

                    if (note.author.equals("") == false) {
                        thirdExtraText.setVisibility(View.VISIBLE);
                        thirdExtraText.setText(context.getString(R.string.extra_detail_c_template, note.author));
                    } else {
                        thirdExtraText.setVisibility(View.GONE);
                    }
                } else {
                    firstExtraText.setVisibility(View.GONE);
                    secondExtraText.setVisibility(View.GONE);
                    thirdExtraText.setVisibility(View.GONE);
                }

            } else {
                routeInfoLayout.setVisibility(View.GONE);
            }
        } else {
            // Only the group containers are hidden; inner rows keep their last state until a later
            // bind with a route sets them again.
            hideExtraPanels();
        }

    }

    /**
     * Caches each view of the inflated layout by its ViewIds id. It must run once for every new
     * layout before bind, and the casts require each id to name a view of the cast type.
     */
    public void findViews(View v) {

        // findViewById returns null for an id the layout lacks, and that field then stays null.
        this.headerLayout = (LinearLayout) v.findViewById(ViewIds.headerLayout);
        bookingPanel = (LinearLayout) v.findViewById(ViewIds.bookingPanel);
        eventPanel = (LinearLayout) v.findViewById(ViewIds.eventPanel);

        this.startLayout = (LinearLayout) v.findViewById(ViewIds.startLayout);
        this.endLayout = (LinearLayout) v.findViewById(ViewIds.endLayout);
        detailsLayout = (LinearLayout) v.findViewById(ViewIds.detailsLayout);

        this.codeText = (TextView) v.findViewById(ViewIds.codeText);
        this.shortNameText = (TextView) v.findViewById(ViewIds.shortNameText);
        this.dateLayout = (LinearLayout) v.findViewById(ViewIds.dateLayout);
        this.timeLayout = (LinearLayout) v.findViewById(ViewIds.timeLayout);
        this.stopLayout = (LinearLayout) v.findViewById(ViewIds.stopLayout);
        this.countsLayout = (LinearLayout) v.findViewById(ViewIds.countsLayout);
        this.adultsLayout = (LinearLayout) v.findViewById(ViewIds.adultsLayout);
        this.childrenLayout = (LinearLayout) v.findViewById(ViewIds.childrenLayout);

        this.titleText = (TextView) v.findViewById(ViewIds.titleText);
        this.subtitleText = (TextView) v.findViewById(ViewIds.subtitleText);
        this.colorText = (TextView) v.findViewById(ViewIds.colorText);
        this.urlText = (TextView) v.findViewById(ViewIds.urlText);
        urlLayout = (LinearLayout) v.findViewById(ViewIds.urlLayout);

        this.descriptionText = (TextView) v.findViewById(ViewIds.descriptionText);
        this.nameText = (TextView) v.findViewById(ViewIds.nameText);
        this.nameLayout = (LinearLayout) v.findViewById(ViewIds.nameLayout);

        this.ratingText = (TextView) v.findViewById(ViewIds.ratingText);
        this.durationText = (TextView) v.findViewById(ViewIds.durationText);

        TextView dummy_field1 = (TextView) v.findViewById(ViewIds.dummyField1);
        TextView dummy_field2 = (TextView) v.findViewById(ViewIds.dummyField2);

        routeInfoLayout = (LinearLayout) v.findViewById(ViewIds.routeInfoLayout);
        this.noteText = (TextView) v.findViewById(ViewIds.noteText);
        this.firstExtraText = (TextView) v.findViewById(ViewIds.firstExtraText);
        this.secondExtraText = (TextView) v.findViewById(ViewIds.secondExtraText);
        this.thirdExtraText = (TextView) v.findViewById(ViewIds.thirdExtraText);

        this.headerText = (TextView) v.findViewById(ViewIds.headerText);
        this.detailAText = (TextView) v.findViewById(ViewIds.detailAText);
        this.detailBText = (TextView) v.findViewById(ViewIds.detailBText);
        this.detailCText = (TextView) v.findViewById(ViewIds.detailCText);

        this.eventLabelText = (TextView) v.findViewById(ViewIds.eventLabelText);
        this.eventEndText = (TextView) v.findViewById(ViewIds.eventEndText);
        this.eventStartText = (TextView) v.findViewById(ViewIds.eventStartText);
        this.eventExtraText = (TextView) v.findViewById(ViewIds.eventExtraText);
    }

}
