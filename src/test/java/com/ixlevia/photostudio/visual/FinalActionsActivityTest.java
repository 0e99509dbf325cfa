/*
 * Tests the screen shown after a save. It displays the saved picture, shares the saved file
 * through a chooser, returns to the main screen, and fits the button words inside the buttons at a
 * high density.
 */
package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionFactory;
import com.ixlevia.photostudiofd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinalActionsActivityTest {

    @Test
    public void showsSavedPictureSharesItAndGoesHome() {
        // A red 40x30 picture stands for the saved result.
        Bitmap saved = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.RED);
        // Creates the final action with type 1 for the picture and its saved path.
        PSApplication.getInstance().setFinalAction(ActionFactory.create(1, saved, "/sdcard/saved1.jpg"));
        // Recycled before the screen opens, so the red check below passes only if the screen does
        // not draw from this bitmap.
        saved.recycle();

        FinalActionsActivity activity = Robolectric.setupActivity(FinalActionsActivity.class);
        // Reads the picture back from the image view's drawable.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.final_image)).getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(5, 5));

        activity.findViewById(R.id.final_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a file URI of the same path given to the final action.
        assertEquals(Uri.fromFile(new java.io.File("/sdcard/saved1.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.final_home).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        assertEquals("com.ixlevia.photostudio.visual.MainActivity", home.getComponent().getClassName());
        // Going home also finishes this screen.
        assertEquals(true, activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void buttonWordsShowInsideTheButtons() {
        Bitmap saved = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        PSApplication.getInstance().setFinalAction(ActionFactory.create(1, saved, "/sdcard/saved1.jpg"));
        FinalActionsActivity activity = Robolectric.setupActivity(FinalActionsActivity.class);
        View button = activity.findViewById(R.id.final_share);
        // The label is taken as the second child of the button's first child, so a layout change
        // would break this cast.
        TextView label = (TextView) ((ViewGroup) ((ViewGroup) button).getChildAt(0)).getChildAt(1);
        int[] at = new int[2];
        int[] buttonAt = new int[2];
        label.getLocationInWindow(at);
        button.getLocationInWindow(buttonAt);
        // the words lie below the label's top padding, inside the label and the button
        assertTrue(label.getText().length() > 0);
        // Top padding plus one line must fit within the label's height.
        assertTrue(label.getPaddingTop() + label.getLineHeight() <= label.getHeight());
        // Window positions are compared so the label's bottom stays within the button's bottom.
        assertTrue(at[1] + label.getHeight() <= buttonAt[1] + button.getHeight());
    }
}
