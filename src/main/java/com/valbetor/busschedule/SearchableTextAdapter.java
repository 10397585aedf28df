/*
 * Lists the rows of table "a" from AppState.dataStorage as text items showing column c, optionally
 * narrowed by a substring filter. Both constructors do the same work: they install a FilterQuery
 * as the cursor source and run requery(). setFilter() stores the new text and requeries.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Адаптер текстового списка

public class SearchableTextAdapter extends CursorBaseAdapter {

    private final LayoutInflater inflater;

    private String filterText = "";

    private String tableName;

    public SearchableTextAdapter(Context context) {
        super(context);

        // Имя таблицы в хранилище данных
        tableName = "a";

        // Must be set before requery() below.
        cursorSource = new FilterQuery();
        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requery();
    }

    public SearchableTextAdapter(Context context, int i) {
        super(context);

        // Имя таблицы в хранилище данных
        tableName = "a";

        cursorSource = new FilterQuery();
        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requery();
    }

    @Override
    public void bindView(final int position, View view, Context context,
                         Cursor cursor) {
        SearchableTextAdapter.ViewHolder holder = (SearchableTextAdapter.ViewHolder)view.getTag();
        if (holder != null) {
            // An empty cursor clears the text instead of reading column c.
            if (cursor.getCount() > 0) {
                holder.text.setText(cursor.getString(cursor.getColumnIndex("c")));
            } else {
                holder.text.setText("");
            }
        }
    }

    @Override
    public View newView(int position, Context context, ViewGroup parent) {

        View view = inflater.inflate(LayoutIds.textListItem, parent, false);
        SearchableTextAdapter.ViewHolder holder = new SearchableTextAdapter.ViewHolder();
        holder.text =
                (TextView)view.findViewById(android.R.id.text1);
        view.setTag(holder);
        return view;
    }

    class FilterQuery implements CursorProvider {
        @Override
        public Cursor queryAll() {
            String filter = "";
            String[] args = null;
            // With an empty filter every row of the table is returned.
            if (!filterText.equals("")) {
                // The WHERE keyword is part of the clause, so with no filter the query is plain
                // SELECT a FROM a. With the filter "sk" it becomes ... WHERE a.c LIKE ?, with
                // "%sk%" bound as the argument.
                filter = " WHERE " + tableName + ".c LIKE ?";
                args = new String[] { "%" + filterText + "%" };
            }

            DataStorage dbHelper = AppState.dataStorage;
            // Only column a is selected. A null args array is passed when the SQL has no
            // placeholder.
            return dbHelper.getDatabase().rawQuery("SELECT a FROM " + tableName + " " + filter, args);
        }

        @Override
        public Cursor queryById(long id) {
            DataStorage dbHelper = AppState.dataStorage;
            return dbHelper.getDatabase().rawQuery("SELECT * FROM " + tableName + " WHERE a = ?",
                    new String[] { Long.toString(id) });
        }
    }

    class ViewHolder {
        TextView text;
    }

    /**
     * No case folding happens here; callers pass the text in the form it should match.
     */
    public void setFilter(String filter){
        filterText = filter;
        requery();
    }
}
