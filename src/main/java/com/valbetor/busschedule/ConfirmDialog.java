/*
 * Asks for a yes/no confirmation: yes dismisses the dialog and finishes the hosting activity,
 * while no only dismisses it.
 */
package com.valbetor.busschedule;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialogFragment;

public class ConfirmDialog extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the dialog window supplies the container.
        View rootView = inflater.inflate(LayoutIds.dialogConfirm, null);
        ((Button) rootView.findViewById(ViewIds.confirmYes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
               getActivity().finish();
            }
        });
        ((Button) rootView.findViewById(ViewIds.confirmNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }
}
