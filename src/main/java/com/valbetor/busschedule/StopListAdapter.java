/*
 * Lists stops from the stops table with alternating backgrounds, each row showing a title, up to
 * four tappable phone numbers and a set of optional values that are hidden when zero. The
 * constructor stores the table name and context, installs StopCursorSource and runs requery;
 * setFilter stores a substring and queries again, and queryAll turns a non-empty filter into a
 * LIKE clause. bindView reads columns c to j from the cursor it is given and writes them into the
 * StopRowHolder that newView attached as the view's tag. Tapping a phone hands it to dialPhone,
 * which opens the dialer with the number minus its hyphens.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StopListAdapter extends CursorBaseAdapter {

    private final LayoutInflater inflater;
    /**
     * An empty string means no filter; setFilter must not be given null, because queryAll calls
     * equals on this field.
     */
    private String filter = "";
    String tableName;
    /**
     * Kept for dialPhone, which starts the dial activity from this context.
     */
    private Context context;

    public StopListAdapter(Context context) {
        super(context);
        // tableName and cursorSource are set before requery, because the query reads the table
        // name.
        this.tableName = AppState.dataStorage.tbStops;
        this.context = context;
        cursorSource = new StopCursorSource();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requery();
    }

    @Override
    public void bindView(int position, View view, Context context, Cursor cursor) {
        // Backgrounds alternate by 1-based position, so the first row gets row_background; this is
        // set even for a view without a holder.
        if ((position + 1) % 2 != 0) {
            view.setBackgroundResource(DrawableIds.row_background);
        } else {
            view.setBackgroundResource(DrawableIds.row_background_alt);
        }

        StopRowHolder h = (StopRowHolder) view.getTag();
        if (h != null) {
            h.titleView.setText(cursor.getString(cursor.getColumnIndex("c")));

            // split drops trailing empty strings but always returns at least one element: 111,222
            // gives two entries, so slots 1 and 2 show and slots 3 and 4 are gone, and an empty
            // column still gives one empty entry, so slot 1 is shown.
            String[] phones = cursor.getString(cursor.getColumnIndex("d")).split(",");

            if (phones.length >= 1) {
                h.slot1View.setText(AppUtils.formatPhone(phones[0]));
                // The formatted number is kept in the tag so the listener reads it back from the
                // tapped view rather than from the cursor.
                h.slot1View.setTag(AppUtils.formatPhone(phones[0]));
                h.slot1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String phone = (String) view.getTag();
                        dialPhone(phone);
                    }
                });
                h.slot1View.setVisibility(View.VISIBLE);
            } else {
                // Every slot sets visibility in both branches, so a recycled row never keeps
                // numbers from a stop with more phones.
                h.slot1View.setVisibility(View.GONE);
            }

            if (phones.length >= 2) {
                h.slot2View.setText(AppUtils.formatPhone(phones[1]));
                h.slot2View.setTag(AppUtils.formatPhone(phones[1]));
                h.slot2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String phone = (String) view.getTag();
                        dialPhone(phone);
                    }
                });
                h.slot2View.setVisibility(View.VISIBLE);
            } else {
                h.slot2View.setVisibility(View.GONE);
            }

            if (phones.length >= 3) {
                h.slot3View.setText(AppUtils.formatPhone(phones[2]));
                h.slot3View.setTag(AppUtils.formatPhone(phones[2]));
                h.slot3View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String phone = (String) view.getTag();
                        dialPhone(phone);
                    }
                });
                h.slot3View.setVisibility(View.VISIBLE);
            } else {
                h.slot3View.setVisibility(View.GONE);
            }

            if (phones.length >= 4) {
                h.slot4View.setText(AppUtils.formatPhone(phones[3]));
                h.slot4View.setTag(AppUtils.formatPhone(phones[3]));
                h.slot4View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String phone = (String) view.getTag();
                        dialPhone(phone);
                    }
                });
                h.slot4View.setVisibility(View.VISIBLE);
            } else {
                h.slot4View.setVisibility(View.GONE);
            }

            // The price block is hidden only when columns e, f and g all read as the number zero;
            // if any is non-zero, each price is checked again below as text.
            boolean p1 = cursor.getDouble(cursor.getColumnIndex("e")) == 0;
            boolean p2 = cursor.getDouble(cursor.getColumnIndex("f")) == 0;
            boolean p3 = cursor.getDouble(cursor.getColumnIndex("g")) == 0;
            if (p1 & p2 & p3) {
                h.pricesLayout.setVisibility(View.GONE);
            } else {
                h.pricesLayout.setVisibility(View.VISIBLE);

                String p1s = cursor.getString(cursor.getColumnIndex("e"));
                if (p1s.equals("0")) {
                    // INVISIBLE rather than GONE keeps the remaining prices in their places; a
                    // shown price gets the р suffix, so 50 becomes 50р.
                    h.price1Layout.setVisibility(View.INVISIBLE);
                } else {
                    p1s += "р";
                    h.priceView1.setText(p1s);
                    h.price1Layout.setVisibility(View.VISIBLE);
                }

                // p1s is reused for the second and third price columns.
                p1s = cursor.getString(cursor.getColumnIndex("f"));
                if (p1s.equals("0")) {
                    h.price2Layout.setVisibility(View.INVISIBLE);
                } else {
                    p1s += "р";
                    h.priceView2.setText(p1s);
                    h.price2Layout.setVisibility(View.VISIBLE);
                }

                p1s = cursor.getString(cursor.getColumnIndex("g"));
                if (p1s.equals("0")) {
                    h.price3Layout.setVisibility(View.INVISIBLE);
                } else {
                    p1s += "р";
                    h.priceView3.setText(p1s);
                    h.price3Layout.setVisibility(View.VISIBLE);
                }
            }

            // Columns h, i and j are compared as text with 0; any other text is shown with a
            // suffix, р for h and j and км for i, and a 0 hides the whole layout with GONE.
            p1 = cursor.getString(cursor.getColumnIndex("h")).equals("0");
            if (!p1) {
                h.heightView.setText(cursor.getString(cursor.getColumnIndex("h")) + "р");
                h.heightLayout.setVisibility(View.VISIBLE);
            } else {
                h.heightLayout.setVisibility(View.GONE);
            }

            p1 = cursor.getString(cursor.getColumnIndex("i")).equals("0");
            if (!p1) {
                h.kmView.setText(cursor.getString(cursor.getColumnIndex("i")) + "км");
                h.kmLayout.setVisibility(View.VISIBLE);
            } else {
                h.kmLayout.setVisibility(View.GONE);
            }

            p1 = cursor.getString(cursor.getColumnIndex("j")).equals("0");
            if (!p1) {
                h.lengthView.setText(cursor.getString(cursor.getColumnIndex("j")) + "р");
                h.lengthLayout.setVisibility(View.VISIBLE);
            } else {
                h.lengthLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(int i, Context context, ViewGroup viewGroup) {
        // Every child view is looked up once here and cached in the holder, so bindView makes no
        // findViewById calls.
        View v = inflater.inflate(LayoutIds.stop_list_item, null);
        StopRowHolder h = new StopRowHolder();
        h.titleView = (TextView) v.findViewById(ViewIds.stop_title);
        h.slot1View = (TextView) v.findViewById(ViewIds.phone1);
        h.slot2View = (TextView) v.findViewById(ViewIds.phone2);
        h.slot3View = (TextView) v.findViewById(ViewIds.phone3);
        h.slot4View = (TextView) v.findViewById(ViewIds.phone4);
        h.priceView1 = (TextView) v.findViewById(ViewIds.price1);
        h.priceView2 = (TextView) v.findViewById(ViewIds.price2);
        h.priceView3 = (TextView) v.findViewById(ViewIds.price3);
        h.heightView = (TextView) v.findViewById(ViewIds.height_value);
        h.kmView = (TextView) v.findViewById(ViewIds.km_value);
        h.lengthView = (TextView) v.findViewById(ViewIds.length_value);
        h.pricesLayout = (LinearLayout) v.findViewById(ViewIds.prices_layout);
        h.price1Layout = (LinearLayout) v.findViewById(ViewIds.price1_layout);
        h.price2Layout = (LinearLayout) v.findViewById(ViewIds.price2_layout);
        h.price3Layout = (LinearLayout) v.findViewById(ViewIds.price3_layout);
        h.heightLayout = (LinearLayout) v.findViewById(ViewIds.height_layout);
        h.kmLayout = (LinearLayout) v.findViewById(ViewIds.km_layout);
        h.lengthLayout = (LinearLayout) v.findViewById(ViewIds.length_layout);
        // bindView skips a row whose tag is not set.
        v.setTag(h);
        return v;
    }

    void dialPhone(String call) {
        try {
            // Hyphens are removed before the tel: URI is built, so a tag of 12-34 dials tel:1234;
            // ACTION_DIAL only opens the dialer with the number filled in.
            call = call.replaceAll("-", "");
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + call));
            context.startActivity(callIntent);
        } catch (Exception ex) {
            // A failure to start the activity is only printed, and the tap then has no visible
            // effect.
            ex.printStackTrace();
        }
    }

    // ================ Фильтрация ================
    public void setFilter(String f) {
        this.filter = f;
        // Each change of filter runs queryAll again at once.
        requery();
    }

    // ================ Курсор ================
    class StopCursorSource implements CursorProvider {
        @Override
        public Cursor queryAll() {
            String where = "";
            String[] args = null;
            // An empty filter adds no clause, so stops with a null title are listed too.
            if (!filter.equals("")) {
                where = " WHERE " + tableName + ".c LIKE ?";
                // The filter is passed as an argument wrapped in %, so ab matches any title
                // containing ab; a % or _ typed into the filter acts as a LIKE wildcard.
                args = new String[]{"%" + filter + "%"};
            }
            SQLiteDatabase database = AppState.dataStorage.getDatabase();
            // Only column a is selected here, while queryById returns every column of one stop by
            // that value.
            return database.rawQuery("SELECT a FROM " + tableName + where, args);
        }

        @Override
        public Cursor queryById(long id) {
            SQLiteDatabase database = AppState.dataStorage.getDatabase();
            return database.rawQuery("SELECT * FROM " + tableName + " WHERE a = ?",
                    new String[]{Long.toString(id)});
        }
    }

    // ================ View Holder ================
    class StopRowHolder {
        /**
         * Plain holder filled by newView; the slot views carry their phone numbers in their tags.
         */
        TextView titleView;
        TextView priceView1, priceView2, priceView3, heightView, kmView, lengthView;
        TextView slot1View, slot2View, slot3View, slot4View;
        LinearLayout pricesLayout, price1Layout, price2Layout, price3Layout, heightLayout, kmLayout, lengthLayout;
    }
}
