/*
 * Pages through help pictures loaded from the app's assets. The alternate flag picks the
 * eight-name sequence instead of the four-name one. imageIndex, shared by both button handlers,
 * selects the current picture. The previous button reads the close label on the first picture and
 * dismisses when pressed there. The next button switches to the close label on the last picture
 * and dismisses when pressed there.
 */
package com.valbetor.busschedule;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;

public class HelperImageDialog extends AppCompatDialogFragment {
    String[] primaryImages = new String[]{"helper_ru", "helper_ru1", "helper_ru2", "helper_ru3"};
    String[] alternateImages = new String[]{"helper_ru4", "helper_ru5", "helper_ru", "helper_ru1", "helper_ru6", "helper_ru7", "helper_ru2", "helper_ru3"};
    Button nextButton;
    Button previousButton;
    boolean alternate;
    /**
     * Opens "<name>.jpg" from the assets and decodes it; if the asset can't be opened, a fixed
     * drawable resource is returned instead.
     */
    Drawable loadImage(String fileName) {
        try (InputStream stream = getContext().getAssets().open(fileName + ".jpg")) {
            return Drawable.createFromStream(stream, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ContextCompat.getDrawable(getActivity(), DrawableRes.helperMissing);
    }

    /**
     * Held in the fragment rather than the view, so it isn't reset when onCreateView runs again;
     * the first image shown uses its current value.
     */
    int imageIndex = 0;
    ImageView imageView;


    /**
     * The flag is set before show() so onCreateView sees it when the dialog view is built.
     */
    public void showHelper(FragmentManager manager, String tag, boolean alternate) {
        this.alternate = alternate;
        show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.dialogHelperImage, null);

        imageView = rootView.findViewById(ViewIds.helperImage);

        //init
        if (!alternate)
            imageView.setImageDrawable(loadImage(primaryImages[imageIndex]));
        else
            imageView.setImageDrawable(loadImage(alternateImages[imageIndex]));

        TextView message = rootView.findViewById(ViewIds.dialogTitle);
        if (!alternate)
            message.setText(StringIds.helperText);
        else
            message.setText(StringIds.helperTextAlt);


        previousButton = rootView.findViewById(ViewIds.helperPrevious);
        // The first picture has nothing before it, so this button starts as close.
        previousButton.setText(StringIds.close_label);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from index 1 a press moves to 0, x becomes -1 and the button reads
                // close again; a second press reaches -1 and dismisses. On other steps the next
                // button gets its normal label back, undoing the close label set on the last
                // picture.
                imageIndex--;
                if (imageIndex == -1) {
                    dismiss();
                    return;
                }
                int x = imageIndex - 1;
                if (-1 == x) previousButton.setText(StringIds.close_label);
                else nextButton.setText(StringIds.nextLabel);

                if (imageIndex >= 0) {
                    if (!alternate)
                        imageView.setImageDrawable(loadImage(primaryImages[imageIndex]));
                     else
                        imageView.setImageDrawable(loadImage(alternateImages[imageIndex]));
                }
            }
        });

        nextButton = rootView.findViewById(ViewIds.helperNext);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with the four primary pictures: from index 2 a press moves to 3, x
                // equals the length 4 and the button reads close; the next press reaches 4 and
                // dismisses. On other steps the previous button changes from close to its normal
                // label.
                imageIndex++;
                if (!alternate) {
                    if (primaryImages.length == imageIndex) {
                        dismiss();
                        return;
                    }
                    int x = imageIndex + 1;
                    if (primaryImages.length == x) nextButton.setText(StringIds.close_label);
                    else previousButton.setText(StringIds.previousLabel);
                    if (imageIndex <= primaryImages.length - 1) {
                        imageView.setImageDrawable(loadImage(primaryImages[imageIndex]));
                    }
                } else {
                    // Same stepping as the primary branch, bounded by the eight alternate names.
                    if (alternateImages.length == imageIndex) {
                        dismiss();
                        return;
                    }
                    int x = imageIndex + 1;
                    if (alternateImages.length == x) nextButton.setText(StringIds.close_label);
                    else previousButton.setText(StringIds.previousLabel);
                    if (imageIndex <= alternateImages.length - 1) {
                        imageView.setImageDrawable(loadImage(alternateImages[imageIndex]));
                    }
                }
            }
        });

        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }
}
