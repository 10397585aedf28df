/*
 * Lists schedule records in a list view, one row per record in table k that has a matching p row
 * for the current AppState.direction. The list is narrowed by the company, station and filter-mode
 * values held in AppState, and by an optional bus-number text. The constructor installs a
 * RecordQueryProvider as the cursor source and calls requery. setFilter stores new text and
 * requeries, and queryAll reads the filter field each time it builds SQL. newView inflates a row
 * and caches its child views in a RowHolder on the view's tag. bindView reads that holder back and
 * fills the row's text and background, plus an icon click handler that opens FlightInfoFragment
 * for the row's record id.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class RecordCursorAdapter extends CursorBaseAdapter {
    /**
     * The click handler casts this context to MainActivity, so the adapter has to be built with a
     * MainActivity or a click throws ClassCastException.
     */
    private Context activityContext; //Для обработчика onClick
    private final LayoutInflater inflater;
    /**
     * Starts empty so the requery run by the constructor adds no LIKE clause.
     */
    private String filter = "";

    public RecordCursorAdapter(Context context) {
        super(context);
        activityContext = context;
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cursorSource = new RecordQueryProvider();
        requery();
    }

    @Override
    public void bindView(int position, View view, Context context, Cursor cursor) {
        // Rows alternate backgrounds by position: position 0 gives 1, which is odd, so it uses
        // tablerowslave; position 1 gives 2, which uses tablerowmaster.
        if ((position + 1) % 2 != 0) {
            view.setBackgroundResource(R.drawable.tablerowslave);
        }
        else {
            view.setBackgroundResource(R.drawable.tablerowmaster);
        }

        // A view without a RowHolder tag only gets its background set here.
        RowHolder holder = (RowHolder) view.getTag();
        if (holder != null) {
            // Any exception while reading columns or setting views is printed, and binding stops
            // at that step with the rest of the row left as it was.
            try {
                long recordId = cursor.getLong(cursor.getColumnIndex("a"));
                long timeId = cursor.getLong(cursor.getColumnIndex("c"));
                String stopName = cursor.getString(cursor.getColumnIndex("f"));
                String busNumber = cursor.getString(cursor.getColumnIndex("h"));
                String branchName = cursor.getString(cursor.getColumnIndex("i"));
                // The stop name is prefixed only when it has non-blank text. For example, stop
                // "Central" with bus "12" gives "Central-12", and a blank stop gives "12".
                String title = (stopName != null && !stopName.trim().isEmpty()) ? stopName + "-" : "";
                title += busNumber;
                holder.titleView.setText(title);
                holder.iconView.setContentDescription(context.getString(R.string.alt_bus, title));
                // The subtitle is the city name when a stop name is present, otherwise the branch
                // name. With neither, the detail area is made INVISIBLE, which still keeps its
                // space in the row.
                if (stopName != null && !stopName.trim().isEmpty()) {
                    holder.subtitleView.setText(AppState.cityName);
                    holder.detailLayout.setVisibility(View.VISIBLE);
                }
                else if (branchName != null && !branchName.trim().isEmpty()) {
                    holder.subtitleView.setText(branchName);
                    holder.detailLayout.setVisibility(View.VISIBLE);
                }
                else holder.detailLayout.setVisibility(View.INVISIBLE);
                // The time text is the event name that dataStorage gives for the id in column c.
                holder.timeView.setText(AppState.dataStorage.getEventName(timeId));
                String stopNumber = cursor.getString(cursor.getColumnIndex("e"));
                // numberView is cleared when there is no number, so a recycled row never keeps a
                // number from an earlier row.
                if (stopNumber != null && stopNumber.length() > 0) {
                    holder.numberView.setText("\u2116" + stopNumber);
                }
                else holder.numberView.setText("");
                // The record id is stored on the icon, and the listener reads it from the clicked
                // view. A recycled icon therefore always carries the id of the row it was last
                // bound to.
                holder.iconView.setTag(recordId);
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag was stored as an autoboxed Long, so this cast unboxes it.
                        long id = (long)view.getTag();
                        Fragment fragment = new FlightInfoFragment();
                        Bundle args = new Bundle();
                        args.putLong("id", id);
                        fragment.setArguments(args);

                        FragmentManager fragmentManager = ((MainActivity) activityContext).getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // The fragment replaces whatever is in flight_info_frame. Adding the
                        // transaction to the back stack under "FInfo" lets Back return to the
                        // previous content.
                        ft.replace(R.id.flight_info_frame, fragment);
                        ft.addToBackStack("FInfo");
                        ft.commit();
                    }
                });
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public View newView(int position, Context context, ViewGroup parent) {
        View view = inflater.inflate(R.layout.record_row, null);

        // Child views are looked up once per inflated row and kept in the holder, so bindView does
        // no findViewById calls.
        RowHolder holder = new RowHolder();
        holder.titleView = (TextView) view.findViewById(R.id.record_number);
        holder.numberView = (TextView) view.findViewById(R.id.stopNumber);
        holder.subtitleView = (TextView) view.findViewById(R.id.record_name);
        holder.detailLayout = (LinearLayout) view.findViewById(R.id.record_detail);
        holder.timeView = (TextView) view.findViewById(R.id.start_time);
        LinearLayout cell = (LinearLayout) view.findViewById(R.id.flight_running_icon_rowlayout);
        holder.iconView = (ImageView) view.findViewById(R.id.end_stop);
        view.setTag(holder);

        return view;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        // The query is rebuilt right away with the new text.
        requery();
    }

    class RowHolder {
        TextView titleView, numberView, subtitleView, timeView;
        ImageView iconView;
        LinearLayout detailLayout;
    }

    /**
     * This provider is an inner class, so queryAll reads the outer adapter's current filter field.
     */
    class RecordQueryProvider implements CursorProvider {
        public Cursor queryAll() {
            DataStorage storage = AppState.dataStorage;
            String userFilter = "";
            // Stays null when no text filter is set, which matches a query with no ? placeholder.
            String[] args = null;

            // Each filter is added only when its value is set. For example, companyId 5 adds
            // "k.b=5 and ". Numbers are inlined, and only the bus-number text is bound.
            if (AppState.companyId != 0) userFilter += "k.b=" + AppState.companyId + " and ";
            if (AppState.stationId != 0) userFilter += "k.c=" + AppState.stationId + " and ";
            // A filterMode of 0 or below adds no k.d condition.
            if (AppState.filterMode >= 1) userFilter += "k.d=" + AppState.filterMode + " and ";
            // Номер автобуса
            if (!filter.equals("")) {
                userFilter += "k.h LIKE ? and ";
                args = new String[] { "%" + filter + "%" };
            }

            String sortingColumn = " ORDER BY k.h ";

            // The query joins k to p on p.b=k.a for the current direction. GROUP BY k.a gives one
            // row per record, even with several matching p rows.
            String selQuery = "select k.a from k,p where " + userFilter + "p.b=k.a and p.c=" + AppState.direction + " GROUP BY k.a" + sortingColumn;

            return storage.getDatabase().rawQuery(selQuery, args);
        }

        /**
         * Returns every column of k for one record, with the id bound as a string argument.
         */
        public Cursor queryById(long id) {
            return AppState.dataStorage.getDatabase().rawQuery(
                    "SELECT * FROM k WHERE a = ?", new String[] { Long.toString(id) });
        }
    }
}
