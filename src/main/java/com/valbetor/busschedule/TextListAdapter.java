/*
 * Lists the rows of the dbHelper table whose flag column equals 1 as plain text items showing the
 * label column, with an optional substring filter. Table and column names are read from
 * AppState.dbHelper at construction. Both constructors install a FilterQuery and requery at once,
 * and setFilter() requeries with the new text.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Адаптер текстового списка

public class TextListAdapter extends CursorBaseAdapter {

    private final LayoutInflater inflater;

    private String tableName;
    private String flagColumn;
    private String labelColumn;

    private String filterText = "";

    public TextListAdapter(Context context) {
        super(context);

        // Инициализация полей названиями из хранилища данных
        tableName = AppState.dbHelper.tableName;
        flagColumn = AppState.dbHelper.boundColumn;
        labelColumn = AppState.dbHelper.textColumn;

        cursorSource = new FilterQuery();
        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requery();
    }

    public TextListAdapter(Context context, int i) {
        super(context);

        // Инициализация полей названиями из хранилища данных
        tableName = AppState.dbHelper.tableName;
        flagColumn = AppState.dbHelper.boundColumn;
        labelColumn = AppState.dbHelper.textColumn;

        cursorSource = new FilterQuery();
        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requery();
    }

    @Override
    public void bindView(final int position, View view, Context context,
                         Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        if (holder != null) {
            // Only the label is shown, since the query already limits rows to a flag of 1.
            holder.text.setText(cursor.getString(cursor.getColumnIndex(labelColumn)));
        }
    }

    @Override
    public View newView(int position, Context context, ViewGroup parent) {

        View view = inflater.inflate(LayoutIds.textListItem, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.text =
                (TextView)view.findViewById(android.R.id.text1);
        view.setTag(holder);
        return view;
    }

    class FilterQuery implements CursorProvider {
        @Override
        public Cursor queryAll() {
            String filter = "";
            // An empty array when the SQL below has no placeholder.
            String[] args = new String[] {};
            // An empty filter skips the LIKE clause.
            if (!filterText.equals("")) {
                filter = " WHERE " + tableName + "." + labelColumn + " LIKE ?";
                args = new String[] { "%" + filterText + "%" };
            }
            // Joins the LIKE clause to the flag condition. With no filter the query is SELECT a
            // FROM t WHERE flag=1. With the filter "ab" it is ... WHERE t.label LIKE ? and flag=1,
            // with "%ab%" bound.
            if (filter != "")
                filter = filter + " and ";
            else
                filter = " WHERE ";

            HeaderStorage dbHelper = AppState.dbHelper;

            return dbHelper.getDatabase().rawQuery("SELECT a FROM " + tableName
                    + filter + flagColumn + "=1", args);
        }

        @Override
        public Cursor queryById(long id) {
            HeaderStorage dbHelper = AppState.dbHelper;
            return dbHelper.getDatabase().rawQuery("SELECT * FROM " + tableName + " WHERE a = ?",
                    new String[] { Long.toString(id) });
        }
    }

    class ViewHolder {
        TextView text;
    }

    /**
     * Stores the text as given and reruns the query at once.
     */
    public void setFilter(String filter){
        filterText = filter;
        requery();
    }
}
