/*
 * Supplies two sort options to a Spinner: by number and by time. Each label is a string resource
 * followed by the city name. populate fills the items only when a version is loaded and the
 * storage database is open, then selects the position given by AppState.direction. getView shows
 * position 0 left-aligned with the number icon on its right, and other positions right-aligned
 * with the time icon on their left. Items are SpinnerItem id/label pairs kept in a list.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerOptionAdapter extends BaseAdapter {
    Context context;

    private final ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();

    private final LayoutInflater inflater;

    public SpinnerOptionAdapter(Context context) {
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public void populate(Spinner spinner)
    {
        // A currentVersion of -1 leaves the items and selection as they were.
        if (AppState.currentVersion == -1) return;
        if (AppState.dataStorage.isDatabaseOpen() == true) {
            String route = AppState.cityName;
            // Clearing first keeps repeated populate calls from duplicating the two options.
            clearItems();
            addItem(0, context.getString(R.string.menusortbynumber) + " " + route);
            addItem(1, context.getString(R.string.menusortbytime) + " " + route);
            // The spinner is told about the new items before the selection is applied.
            notifyDataSetChanged();
            // Selection uses AppState.direction as a position, so direction has to be 0 or 1 to
            // match the two items. Passing false applies it without animation.
            spinner.setSelection(AppState.direction, false);
        }
    }

    public boolean addItem(int id, String label) {
        return items.add(new SpinnerItem(id, label));
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public SpinnerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not SpinnerItem.id. The two are equal here because populate adds
        // ids 0 and 1 in order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SpinnerItem item = getItem(position);

        // A recycled view is reused as is, and only its text, tag, gravity and icons are reset
        // below.
        if (view == null) {
            view = inflater.inflate(R.layout.option_row, parent, false);
        }

        TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
        textView1.setTag(item);
        textView1.setText(item.label);

        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.spinerItemLayout);
        if (position == 0) linearLayout.setGravity(Gravity.LEFT);
        else linearLayout.setGravity(Gravity.RIGHT);

        Drawable img1;
        Drawable img2;
        if (position == 0) {
            img1 = context.getResources().getDrawable(R.drawable.ic_sort_number_small);
            img2 = null;
        }
        else {
            img1 = null;
            img2 = context.getResources().getDrawable(R.drawable.ic_sort_time_small);
        }
        // The drawable arguments run left, top, right, bottom. Position 0 puts img1 on the right,
        // and other positions put img2 on the left.
        textView1.setCompoundDrawablesWithIntrinsicBounds(img2, null, img1, null);
        textView1.setCompoundDrawablePadding(25);

        return view;
    }

    public class SpinnerItem {
        public int id;
        public String label;

        public SpinnerItem(int id, String label){
            this.id = id;
            this.label = label;
        }
    }
}
