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
 * About dialog that MainActivity shows for the toolbar item action_info: the app's title, a short
 * description and a close button.
 */
public class RetryDialogFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout_ attributes are ignored.
        View rootView = inflater.inflate(R.layout.dialog_app_info, null);

        ((Button) rootView.findViewById(R.id.info_close)).setOnClickListener(new View.OnClickListener() {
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
