/*
 * Lists every row of table "c" from AppState.dataStorage, ordered by column a, as single-line text
 * items. The constructor installs a TableQuery and runs requery() at once. bindView() turns the
 * blob in column c into display text through the storage's stringFromBytes().
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CompanyAdapter extends CursorBaseAdapter {

    String tableName;
    private final LayoutInflater inflater;

    public CompanyAdapter(Context context) {
        super(context);

        tableName = "c";
        cursorSource = new TableQuery();
        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requery();
    }

    @Override
    public void bindView(final int position, View view, Context context,
                         Cursor cursor) {
        CompanyAdapter.ViewHolder holder = (CompanyAdapter.ViewHolder)view.getTag();
        if (holder != null) {
            // On an empty cursor the text is cleared instead of reading column c.
            if (cursor.getCount() > 0) {
                holder.text.setText(AppState.dataStorage.stringFromBytes(cursor.getBlob(cursor.getColumnIndex("c"))));
            } else {
                holder.text.setText("");
            }
        }
    }

    @Override
    public View newView(int position, Context context, ViewGroup parent) {

        View view = inflater.inflate(LayoutIds.textListItem, parent, false);
        CompanyAdapter.ViewHolder holder = new CompanyAdapter.ViewHolder();
        holder.text =
                (TextView)view.findViewById(android.R.id.text1);
        view.setTag(holder);
        return view;
    }

    class TableQuery implements CursorProvider {

        @Override
        public Cursor queryAll() {
            // A version of -1 is only logged; the query still runs.
            if (AppState.currentVersion == -1){
                Log.i("aCompanyAdapter", "Не выборан AppId");
            }

            return AppState.dataStorage.getDatabase().rawQuery("SELECT * FROM " + tableName
                    + "  ORDER BY a", null);

        }

        @Override
        public Cursor queryById(long id) {
            // The id is passed as a bound argument, so it is matched as a value rather than
            // spliced into the SQL text.
            return AppState.dataStorage.getDatabase().rawQuery("SELECT * FROM " + tableName + " WHERE a = ?",
                    new String[] { Long.toString(id) });
        }
    }

    class ViewHolder {
        TextView text;
    }

}
