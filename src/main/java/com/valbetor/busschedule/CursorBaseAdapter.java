/*
 * List adapter base driven by a CursorProvider. requery pulls a cursor over all rows whose first
 * column is the row id, getItemId reads that id by position, and getItem asks queryById for a
 * fresh cursor for it. getView fetches that cursor and creates a view through newView only when no
 * recycled view is passed in. It then hands both to bindView and closes the cursor. cursorSource
 * must be set and requery called before getCount returns anything but 0.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CursorBaseAdapter extends BaseAdapter {
    private final Context context;
    public CursorProvider cursorSource = null;
    private int count = 0;
    private Cursor cursor = null;

    public CursorBaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Заново получить курсор из источника
     */
    public void requery() {
        // The old cursor is closed first. If the query then throws, the error is printed and count
        // keeps its previous value.
        if (cursor != null) cursor.close();
        try {
            cursor=cursorSource.queryAll();
            count = cursor.getCount();
        } catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Linear scan over positions; an id that is not found yields position 0, the same as the first
     * row.
     */
    public int positionForId(long id) {
        for (int i = 0; i < getCount(); i++) {
            if (getItemId(i) == id) return i;
        }
        return 0;
    }

    @Override
    public int getCount() { return count;}

    @Override
    public Object getItem(int i) {
        try {
            if (i < 0 || i > getCount()) return null;
            // The id comes from column 0 of the list cursor. The returned object is a new Cursor
            // from queryById, which the caller must close.
            if (cursor.moveToPosition(i)) {
                long id = cursor.getLong(0);
                return cursorSource.queryById(id);
            } else return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        long id = 0;
        try {
            // Returns 0 when the position can't be reached or reading fails, so 0 also stands for
            // a missing row.
            if (cursor.moveToPosition(position)) id = cursor.getLong(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor c = null;
        View result = convertView;

        try {
            c = (Cursor) getItem(position);
            // If getItem returned null, the exception here is printed and bindView receives null,
            // so implementations must accept a null cursor.
            c.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (convertView == null) {
            result = newView(position,context, parent);
        }
        try {
            bindView(position,result, context, c);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (c != null) c.close();
        return result;
    }
    /**
     * Receives the row's own cursor, already moved to its first row; it is closed as soon as this
     * call returns.
     */
    public abstract void bindView(int position,View view, Context context, Cursor cursor);

    public abstract View newView(int position,Context context, ViewGroup parent);

    public interface CursorProvider {
        Cursor queryById(long id);
        Cursor queryAll();

    }
}
