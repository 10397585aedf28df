/*
 * Shows a text message with an OK button that either dismisses by default or runs a
 * caller-supplied DismissListener. An optional extra button dismisses and starts a foreground
 * update through AppState.updateLoader. The string passed to either show method is both the
 * fragment tag and the displayed text.
 */
package com.valbetor.busschedule;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class MessageDialog extends AppCompatDialogFragment {
    String message;
    DismissListener dismissListener;
    boolean showExtraButton = false;

    /**
     * The fields are set after show() is called; this holds because the dialog view is created
     * later, not during show().
     */
    public void showWithListener(androidx.fragment.app.FragmentManager manager, String title, DismissListener listener) {
        show(manager, title);
        this.message = title;
        this.dismissListener = listener;
    }

    /**
     * Relies on the same late view creation as showWithListener; since no listener is given, OK
     * uses the default dismiss handler.
     */
    public void showWithExtraButton(androidx.fragment.app.FragmentManager manager, String title, boolean needShow) {
        show(manager, title);
        this.message = title;
        this.showExtraButton = needShow;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.dialogMessage, null);
        ((TextView) rootView.findViewById(ViewIds.messageText)).setText(message);
        Button okButton = (Button) rootView.findViewById(ViewIds.messageOk);
        // Without a caller listener, an anonymous DismissListener is used, whose onClick only runs
        // the inherited dismiss.
        if (dismissListener == null)
            okButton.setOnClickListener(new DismissListener() {
                                            @Override
                                            public void onClick(View v) {
                                                super.onClick(v);
                                            }
                                        }
            );
        else
            okButton.setOnClickListener(dismissListener);

        if (showExtraButton) {
            Button updateButton = (Button) rootView.findViewById(ViewIds.messageExtra);
            updateButton.setVisibility(View.VISIBLE);
            // Dismisses first and then starts the update, so the dialog is already closing when
            // the update begins.
            updateButton.setOnClickListener(new DismissListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    AppState.updateLoader.startForegroundUpdate();
                }
            });
            updateButton.setText(StringIds.updateNowLabel);
        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }


    /**
     * Non-static so it can call the enclosing fragment's dismiss(); a caller's subclass must call
     * super.onClick for the dialog to close.
     */
    public class DismissListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }
}
