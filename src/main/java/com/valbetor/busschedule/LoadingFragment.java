package com.valbetor.busschedule;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Shown by the settings screen's load button (only when a data directory exists). It asks
 * whether to load the timetable updates now; confirming closes it and starts the shared loader's
 * foreground update, which shows its own progress dialog.
 */
public class LoadingFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout_ attributes are ignored.
        View rootView = inflater.inflate(R.layout.dialog_load_updates, null);

        ((Button) rootView.findViewById(R.id.load_start)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog closes first; the update then shows its own progress dialog.
                dismiss();
                AppState.updateLoader.startForegroundUpdate();
            }
        });
        ((Button) rootView.findViewById(R.id.load_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The layout draws its own frame, as in the app's other dialogs.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // getDialog() above is non-null only when this fragment is shown as a dialog, not when
        // embedded.
        return rootView;
    }
}
