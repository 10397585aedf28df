/*
 * A small stand-in for the colour-picker library that SettingsFragment calls in its minified form
 * (b.a.b_2). Written from the callers only: b_2(Activity) builds it, j() shows the dialog,
 * i(c) sets the listener (it may be set after j(), the listener is read when a colour is picked),
 * c.b(position, color) reports the chosen swatch and c.a() a cancel.
 */
package b.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class b_2 {

    /** Listener of the picker. */
    public interface c {
        /** The dialog was cancelled. */
        void a();

        /** A swatch was chosen: its position in the row and its colour. */
        void b(int position, int color);
    }

    private static final int[] COLORS = {
            0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFFEF6C00, 0xFF6A1B9A, 0xFF455A64
    };

    private final Activity activity;
    private c listener;
    private AlertDialog dialog;

    public b_2(Activity activity) {
        this.activity = activity;
    }

    /** Sets the listener. */
    public void i(c listener) {
        this.listener = listener;
    }

    /** Shows the dialog. */
    public void j() {
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = (int) (12 * dp);
        row.setPadding(pad, pad, pad, pad);
        for (int n = 0; n < COLORS.length; n++) {
            final int position = n;
            final int color = COLORS[n];
            View swatch = new View(activity);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            shape.setStroke((int) dp, Color.DKGRAY);
            swatch.setBackground(shape);
            swatch.setContentDescription("#" + Integer.toHexString(color).substring(2).toUpperCase());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (40 * dp), 1f);
            lp.setMargins((int) (4 * dp), 0, (int) (4 * dp), 0);
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.b(position, color);
                }
            });
            row.addView(swatch);
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Выберите цвет")
                .setView(row)
                .setNegativeButton("Отмена", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int which) {
                        if (listener != null) listener.a();
                    }
                })
                .create();
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface d) {
                if (listener != null) listener.a();
            }
        });
        dialog.show();
    }
}
