/*
 * Shows a notification message with an optional ring area and an OK button. Message text and ring
 * visibility are saved under "message" and "ring" and restored when the dialog is recreated; on a
 * fresh start both come from the layout. Pressing OK may start UpdateLoader.NotificationService
 * before the dialog is dismissed.
 */
package com.valbetor.busschedule;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class NotificationDialog extends AppCompatDialogFragment {

    Button okButton;
    TextView messageView;
    LinearLayout ringContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.dialogNotification, null);
        ringContainer = (LinearLayout) rootView.findViewById(ViewIds.notificationRing);
        messageView = (TextView) rootView.findViewById(ViewIds.notificationMessage);
        okButton = (Button) rootView.findViewById(ViewIds.notificationOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Если текст кнопки не «Оk», запустить сервис уведомлений
                    if (!okButton.getText().equals("\u041ek")) {
                        Intent intent = new Intent(getActivity(), UpdateLoader.NotificationService.class);
                        intent.setAction("com.valbetor.busschedule.NOTIFICATION_ACTION");
                        getActivity().startService(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dismiss();
            }
        });

        // Only a recreated dialog has a bundle. Missing keys give null text and a hidden ring
        // area, since getBoolean defaults to false.
        if (savedInstanceState != null) {
            try {
                messageView.setText(savedInstanceState.getString("message"));
                if (savedInstanceState.getBoolean("ring")) ringContainer.setVisibility(View.VISIBLE);
                else ringContainer.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guarded so views not yet created only skip these two entries, while the superclass state
        // is still saved.
        try {
            outState.putString("message", messageView.getText().toString());
            outState.putBoolean("ring", ringContainer.getVisibility() == View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

}
