/*
 * Backs a list or spinner with a fixed set of strings read from resources once, in the
 * constructor. Each row shows its string in android.R.id.text1 of the simple item layout.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the strings of the ExtraResIds.periodTypes array resource, using the row position as the
 * item id.
 */
public class StringArrayAdapter extends BaseAdapter
{
    private List<String> items;

    Context context;

    private final LayoutInflater inflater;

    public StringArrayAdapter(Context context)
    {
        this.context=context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Arrays.asList returns a fixed-size list, so items cannot be added or removed after
        // construction.
        items = Arrays.asList(this.context.getResources().getStringArray(ExtraResIds.periodTypes));

        this.notifyDataSetChanged();
    }

    @Override
    public String getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        String item = getItem(position);

        // A recycled row is reused, and only a missing one is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.simpleItem, parent, false);
        }

        // The simpleItem layout must contain a TextView with id android.R.id.text1, or the cast or
        // setText fails.
        TextView list = (TextView) convertView.findViewById(android.R.id.text1);
        list.setText(item);

        return convertView;
    }
}
