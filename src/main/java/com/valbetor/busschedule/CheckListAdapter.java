/*
 * Shows the rows of the table named by AppState.dbHelper as a list of labelled checkboxes and
 * collects the ids of the rows the user ticks. The constructor copies the table and column names,
 * installs a CursorQuery as the cursor source and runs requery(). setFilter() narrows the LIKE
 * match and requeries. bindView() shows the flag column as a locked tick and merges in
 * selectedIds, which the click listeners keep updated, so picks survive rebinding and filtering.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class CheckListAdapter extends CursorBaseAdapter {

    private final LayoutInflater inflater;

    private String tableName;
    private String flagColumn;
    private String labelColumn;

    /**
     * Ids the user has ticked, each held at most once. getSelectedIds() returns this same list
     * object, and neither setFilter() nor requery() clears it.
     */
    public ArrayList<Long> selectedIds;

    private String filterText = "";

    public CheckListAdapter(Context context) {
        super(context);

        // Инициализация полей названиями из хранилища данных
        tableName = AppState.dbHelper.tableName;
        flagColumn = AppState.dbHelper.boundColumn;
        labelColumn = AppState.dbHelper.textColumn;

        selectedIds = new ArrayList<>();
        // The cursor source must be set before requery() below, which relies on it.
        cursorSource = new CursorQuery();
        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requery();
    }

    @Override
    public void bindView(final int position, View view, Context context,
                         Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        if (holder != null) {
            holder.label.setText(cursor.getString(cursor.getColumnIndex(labelColumn)));
            // A flag value of 1 marks the row as already bound. Its box is shown ticked and
            // disabled so it cannot be unticked, and its label gets the checked colour.
            boolean checked = (cursor.getInt(cursor.getColumnIndex(this.flagColumn)) == 1);
            holder.checkBox.setChecked(checked);
            holder.checkBox.setEnabled(!checked);
            if (checked)
                holder.label.setTextColor(context.getResources().getColor(ColorRes.checkedText));
            else
                holder.label.setTextColor(context.getResources().getColor(ColorRes.uncheckedText));

            final long ID = cursor.getLong(cursor.getColumnIndex("a"));

            // A row picked earlier is shown ticked even when its flag is 0, so a reused view keeps
            // the pick after scrolling or a new filter.
            if (selectedIds.indexOf(ID) != -1) {
                holder.checkBox.setChecked(true);
            }
            // The row id is stored on the checkbox so the listener reads the id of the row the
            // view shows now, not the row it was first bound to.
            holder.checkBox.setTag(ID);

            holder.checkBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    long rowId = (long )v.getTag();
                    // The box is already toggled when onClick runs, so isChecked() gives the new
                    // state. The index checks keep each id in the list at most once.
                    if (holder.checkBox.isChecked()){
                        if (selectedIds.indexOf(rowId) == -1) {
                            selectedIds.add(rowId);
                        }
                    } else {
                        if (selectedIds.indexOf(rowId) != -1) {
                            selectedIds.remove(rowId);
                        }
                    }
                }
            });
        }
    }

    @Override
    public View newView(int position, Context context, ViewGroup parent) {

        View view = inflater.inflate(LayoutIds.checkListItem, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.label =
                (TextView)view.findViewById(ViewIds.itemLabel);
        holder.checkBox = (CheckBox)view.findViewById(ViewIds.itemCheckBox);
        view.setTag(holder);
        return view;
    }


    public ArrayList<Long> getSelectedIds(){
        return selectedIds;
    }


    class CursorQuery implements CursorProvider {

        @Override
        public Cursor queryAll() {
            String filter = "";
            String[] args = null;
            // An empty filter adds no LIKE clause.
            if (!filterText.equals("")) {
                // The clause ends in "and" so it joins the fixed condition below. For the filter
                // "ab" the query becomes ... WHERE table.label LIKE ? and d!='' ORDER BY b, with
                // "%ab%" bound as the argument.
                filter = tableName + "." + labelColumn + " LIKE ? and ";
                args = new String[] { "%" + filterText + "%" };
            }

            HeaderStorage dbHelper = AppState.dbHelper;
            return dbHelper.getDatabase().rawQuery("SELECT a FROM " + tableName
                    + " WHERE " + filter + "d!='' ORDER BY b", args);
        }

        @Override
        public Cursor queryById(long id) {
            HeaderStorage dbHelper = AppState.dbHelper;
            return dbHelper.getDatabase().rawQuery("SELECT * FROM " + tableName + " WHERE a = ?",
                    new String[] { Long.toString(id) });
        }
    }

    class ViewHolder {
        TextView label;
        CheckBox checkBox;
    }

    /**
     * Stores the text as given, with no case folding, and reruns the query at once.
     */
    public void setFilter(String filter){
        filterText = filter;
        requery();
    }
}
