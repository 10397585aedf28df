/*
 * Shows the timetable of one bus in one direction as a cursor-backed list, each row holding a time
 * in hh:mm form plus one or two stop blocks. The constructor stores routeId and direction,
 * installs ScheduleCursorSource and runs requery, whose query reads both fields; setDirection
 * changes direction and queries again. When routeId is -1, queryAll falls back to
 * AppState.selectedBusId and bindView also makes each row selectable: a click toggles
 * AppState.selectedIndex, saves settings, rebinds all rows and shows a toast built from
 * AppState.timeService. The selection, the selected stop and the data storage all live in AppState
 * and are shared with the rest of the app.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valbetor.busschedule.ScheduleStorage.Link;

public class ScheduleAdapter extends CursorBaseAdapter {

    private final LayoutInflater inflater;
    /**
     * -1 means no route was passed: the list then follows AppState.selectedBusId and rows react to
     * clicks, while any other value pins the bus and leaves rows without click handling.
     */
    long routeId = -1;
    int direction = -1;

    public ScheduleAdapter(Context context, long routeId, int direction) {
        super(context);
        this.routeId = routeId;
        this.direction = direction;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cursor source must exist, and routeId and direction must already be set, before
        // requery runs, since queryAll reads them.
        cursorSource = new ScheduleCursorSource();
        requery();
    }

    @Override
    public void bindView(int position, View view, Context context, Cursor cursor) {
        ScheduleRowHolder h = (ScheduleRowHolder) view.getTag();
        if (h != null) {
            long tripId = cursor.getLong(cursor.getColumnIndex("a"));
            long linkId = cursor.getLong(cursor.getColumnIndex("b"));
            // Column c is treated as a count of minutes: 485 gives 485 / 60 = 8 and 485 % 60 = 5,
            // shown as 08:05.
            int tripTime = cursor.getInt(cursor.getColumnIndex("c"));
            long stopId = cursor.getLong(cursor.getColumnIndex("d"));
            int hasPair = cursor.getInt(cursor.getColumnIndex("f"));

            // Вывод значения времени
            int hours = tripTime / 60;
            int minutes = tripTime % 60;
            h.titleView.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));

            // Подсветка строки
            if ((AppState.selectedStopId == tripId) & (routeId == -1)) {
                // Reached only in list mode (routeId -1), when the global selected stop id equals
                // this row's column a value.
                view.setBackgroundResource(DrawableIds.row_background_selected);
            } else if ((position + 1) % 2 != 0) {
                // Otherwise rows alternate by 1-based position: position 0 gives (0 + 1) % 2 = 1
                // and row_background, and position 1 gives row_background_alt.
                view.setBackgroundResource(DrawableIds.row_background);
            } else {
                view.setBackgroundResource(DrawableIds.row_background_alt);
            }

            // Если это не деталка
            if (routeId == -1) {
                // Обработчик нажатия на строку
                h.headerLayout.setTag(tripTime);
                // The row's time travels in the header's tag, so the listener reads the clicked
                // value from the view rather than from the cursor, whose position may have moved
                // by the time of the click.
                h.headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = (int) view.getTag();
                        // Clicking the already selected time clears the selection: with
                        // selectedIndex 485, a click on the 08:05 row sets it to -1.
                        if (AppState.selectedIndex == index) AppState.selectedIndex = -1;
                        else AppState.selectedIndex = index;
                        AppState.apiService.ratingFlag = true;
                        AppState.apiService.saveSettings();
                        // notifyDataSetChanged rebinds every row so the marker moves to the new
                        // time, and refresh runs before the toasts below, which read
                        // timeService.line1 and line2.
                        notifyDataSetChanged();
                        AppState.timeService.refresh();

                        // Выбран ближайший рейс и остановка
                        if ((AppState.selectedStopId != -1) & (AppState.selectedIndex != -1)) {
                            // The toast mentions both stop and time only when the departure
                            // time does not exceed the selected time.
                            if (AppState.departureTime <= AppState.selectedIndex) {
                                Toast.makeText(context, context.getString(StringIds.stop_and_time_selected,
                                                AppState.timeService.line1, AppState.timeService.line2),
                                        Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                Toast.makeText(context, context.getString(StringIds.stop_selected,
                                                AppState.timeService.line1),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                        } else {
                            // Only a time is selected, so the toast repeats its hh:mm form; when
                            // the click cleared the selection, both checks fail and no toast
                            // appears.
                            if ((AppState.selectedStopId == -1) & (AppState.selectedIndex != -1)) {
                                int hours = index / 60;
                                int minutes = index % 60;
                                String time = String.format("%02d", hours) + ":"
                                        + String.format("%02d", minutes);
                                Toast.makeText(context, context.getString(StringIds.time_selected, time),
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        }

                    }
                });

                // Показываем выделение в ближней строке
                if (AppState.selectedIndex == tripTime) {
                    // Visibility is set in both branches because rows are recycled; INVISIBLE
                    // keeps the space the marker takes.
                    h.primaryViews.root.setVisibility(View.VISIBLE);
                } else {
                    h.primaryViews.root.setVisibility(View.INVISIBLE);
                }

                h.applyTheme(context, tripTime);
            }

            // The primary stop block is bound in both modes, after the list-mode setup.
            h.bindStop(context, h.primaryViews, tripId, 0, stopId);

            // When column f is 1, the link whose id is column b fills the secondary block;
            // otherwise the times layout is hidden, again set both ways for recycled rows.
            if (hasPair == 1) {
                Link link = AppState.dataStorage.loadLink(linkId);
                h.timesLayout.setVisibility(View.VISIBLE);
                h.bindStop(context, h.secondaryViews, 0, link.linkId, link.settingsId.intValue());
            } else {
                h.timesLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(int i, Context context, ViewGroup viewGroup) {
        View v = inflater.inflate(LayoutIds.schedule_list_item, null);
        ScheduleRowHolder h = new ScheduleRowHolder();
        h.context = context;
        h.bindViews(v);
        // bindView finds the holder through this tag and leaves a row untouched if the tag is
        // missing.
        v.setTag(h);
        return v;
    }

    public void setDirection(int direction) {
        this.direction = direction;
        // The query must run again because direction only takes effect inside queryAll.
        requery();
    }

    // ================ Курсор ================
    class ScheduleCursorSource implements CursorProvider {
        @Override
        public Cursor queryAll() {

            // Uses the globally selected bus unless the adapter was given a route.
            long idBus = AppState.selectedBusId;

            // Передан номер в параметре - используем его
            if (routeId != -1) idBus = routeId;

            SQLiteDatabase database = AppState.dataStorage.getDatabase();

            // Фильтруем по направлению и нужному автобусу
            String where = "SELECT t.* FROM " + AppState.dataStorage.tbSchedule
                    + " as t," + AppState.dataStorage.tbTripsLink
                    + " as c WHERE c.b ="
                    + idBus
                    + " and c.a=t.b and c.c="
                    + direction + "  ORDER BY t.b,t.c";

            // The ids are pasted into the text: bus 7 in direction 1 yields WHERE c.b =7 and
            // c.a=t.b and c.c=1  ORDER BY t.b,t.c, returning only the schedule table's columns.
            return database.rawQuery(where, null);
        }

        @Override
        public Cursor queryById(long id) {
            SQLiteDatabase database = AppState.dataStorage.getDatabase();

            String sql = "SELECT * FROM " + AppState.dataStorage.tbSchedule + " WHERE a = ?";
            // Fetches one schedule row by its a value, bound as a query argument.
            return database.rawQuery(sql, new String[]{Long.toString(id)});
        }
    }


    // ================ View Holder ================
    class ScheduleRowHolder extends StopViewHolder {
        // Нет полей расширения
    }
}
