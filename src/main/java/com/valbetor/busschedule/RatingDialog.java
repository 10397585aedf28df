/*
 * Shows a star rating bar. Any rating under five replaces the bar with a thank-you title and a
 * skip button that dismisses. A rating of five or more calls AppState.apiService.disableRating(),
 * opens the app's store page and dismisses.
 */
package com.valbetor.busschedule;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class RatingDialog extends AppCompatDialogFragment {

    RatingBar ratingBar;
    Button skipButton;
    TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.dialogRating, null);

        ratingBar = (RatingBar) rootView.findViewById(ViewIds.ratingBar);

        titleView = (TextView) rootView.findViewById(ViewIds.dialogTitle);
        titleView.setText(StringIds.ratingTitle);
        skipButton = (Button) rootView.findViewById(ViewIds.ratingSkip);

        // Each new view starts with the bar shown and skip hidden.
        ratingBar.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.GONE);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // fromUser is ignored, so a rating set in code takes the same path. Example: 4.5
                // stars lands here; only 5.0 or higher reaches the store branch.
                if (rating < 5.0f) {
                    titleView.setText(StringIds.ratingThanks);
                    ratingBar.setVisibility(View.GONE);
                    skipButton.setVisibility(View.VISIBLE);
                } else {
                    AppState.apiService.disableRating();
                    try {
                        String packageName = getActivity().getPackageName();
                        Uri uri;
                        // Tries the market: scheme first; if no activity handles it, the same
                        // package id is opened as an https store page.
                        try {
                            uri = Uri.parse("market://details?id=" + packageName);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException anfe) {
                            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    dismiss();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }


}
