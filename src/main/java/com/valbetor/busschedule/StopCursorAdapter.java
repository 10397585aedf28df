/*
 * Builds a checkbox list over a table whose table and column names come from AppState.dbHelper at
 * construction. It shows rows whose active column equals 1, ordered by b, optionally narrowed by a
 * LIKE on the name column. The row whose id equals AppState.fallbackVersion is always shown
 * checked and disabled. Other rows show as checked when their id is in selectedIds. Checkbox
 * clicks keep selectedIds in step with what the user sees, and getSelectedIds hands out that same
 * list. setFilter stores new text and requeries.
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

/**
 * Row adapter for installed city databases, where each row pairs a name with a checkbox that adds
 * or removes its id in selectedIds.
 */
public class StopCursorAdapter extends CursorBaseAdapter {
    private final LayoutInflater inflater;
    private String filter = "";
    private String tableName;
    private String nameColumn;
    private String activeColumn;

    public ArrayList<Long> selectedIds;

    public StopCursorAdapter(Context context) {
        super(context);
        // Database table and column
        tableName = AppState.dbHelper.tableName;
        activeColumn = AppState.dbHelper.boundColumn;
        nameColumn = AppState.dbHelper.textColumn;

        selectedIds = new ArrayList<>();
        cursorSource = new StopQueryProvider();
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requery();
    }

    @Override
    public void bindView(int position, View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            holder.label.setText(cursor.getString(cursor.getColumnIndex(nameColumn)));
            final long recordId = cursor.getLong(cursor.getColumnIndex("a"));
            // The fallback row is locked checked so the user cannot deselect it.
            if (recordId == AppState.fallbackVersion) {
                holder.checkBox.setChecked(true);
                holder.checkBox.setEnabled(false);
            }
            else {
                // Other rows are reset first so a recycled row drops the checked or disabled state
                // of an earlier row.
                holder.checkBox.setChecked(false);
                holder.checkBox.setEnabled(true);
            }
            // Membership in selectedIds overrides the reset. For example, with selectedIds [3, 7]
            // the row with id 7 shows checked.
            if (selectedIds.indexOf(recordId) != -1) {
                holder.checkBox.setChecked(true);
            }
            // The id is re-tagged on each bind, and the listener reads it from the tag, so a click
            // always acts on the row currently shown.
            holder.checkBox.setTag(recordId);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long rowId = (long) view.getTag();
                    // By the time onClick runs, the checkbox has already toggled, so isChecked is
                    // the new state.
                    if (holder.checkBox.isChecked() == true) {
                        // The indexOf check keeps each id in the list at most once.
                        if (selectedIds.indexOf(rowId) == -1) {
                            selectedIds.add(rowId);
                        }
                    }
                    else {
                        if (selectedIds.indexOf(rowId) != -1) {
                            // rowId is boxed here, so the call resolves to remove(Object) and
                            // removes the value rather than an index.
                            selectedIds.remove(rowId);
                        }
                    }
                }
            });
        }
    }

    @Override
    public View newView(int position, Context context, ViewGroup parent) {
        View view = inflater.inflate(R.layout.fragment_filter_row, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.label = (TextView) view.findViewById(R.id.filterLabel);
        holder.checkBox = (CheckBox) view.findViewById(R.id.filterCheckBox);
        view.setTag(holder);

        return view;
    }

    public ArrayList<Long> getSelectedIds() {
        // Returns the live list, so later clicks keep changing what callers hold.
        return this.selectedIds;
    }

    class ViewHolder {
        TextView label;
        CheckBox checkBox;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        requery();
    }

    class StopQueryProvider implements CursorProvider {
        public Cursor queryAll() {
            // An empty filter skips the LIKE clause. Either way the string ends ready for the
            // activeColumn condition.
            String userFilter = !filter.equals("") ? " WHERE " + tableName + "." + nameColumn + " LIKE ? and " : " WHERE ";
            // An empty array is passed when there is no placeholder to bind.
            String[] args = !filter.equals("") ? new String[] {"%" + filter + "%"} : new String[] {};
            // With an empty filter this is "SELECT a FROM " plus the table, " WHERE ", the active
            // column, "=1 ORDER BY b". With a filter, the LIKE condition bound to "%text%" comes
            // before the active-column test.
            String sql = "SELECT a FROM " + tableName + userFilter + " " + activeColumn + "=1 ORDER BY b";
            return AppState.dbHelper.getDatabase().rawQuery(sql, args);
        }

        public Cursor queryById(long id) {
            // Returns every column of one row, with the id bound as a string.
            return AppState.dbHelper.getDatabase().rawQuery(
                    "SELECT * FROM " + tableName + " WHERE a = ?", new String[]{Long.toString(id)});
        }
    }
}
