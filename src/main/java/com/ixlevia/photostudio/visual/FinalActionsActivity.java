/*
 * Shows the picture just saved, with a share button and a button back to the start screen. The
 * picture comes from the FinalAction held by the application: its preview bitmap if it has one,
 * otherwise the saved file decoded at reduced size. The same file path is what the share button
 * passes on.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.FinalAction;
import com.ixlevia.photostudio.visual.components.FinalActionsImageButton;
import com.ixlevia.photostudiofd.R;

/**
 * Shown after a save: the saved picture, a share button and a button back to the start screen.
 */
public class FinalActionsActivity extends Activity implements View.OnClickListener {

    private FinalAction finalAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PSApplication.setupActivity(this);
        setContentView(R.layout.final_actions_activity);

        finalAction = (FinalAction) PSApplication.getInstance().getFinalAction();

        Bitmap picture = finalAction.getPreview();
        if (picture == null) {
            // the collage gives no bitmap: the saved file is shown
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of the width and height, so a 4000×3000 file
            // becomes 1000×750, a sixteenth of the pixels.
            options.inSampleSize = 4;
            picture = BitmapFactory.decodeFile(finalAction.getPath(), options);
        }
        ((ImageView) findViewById(R.id.final_image)).setImageBitmap(picture);

        FinalActionsImageButton share = (FinalActionsImageButton) findViewById(R.id.final_share);
        share.setIconResource(R.drawable.final_action_share);
        share.setLabelResource(R.string.share);
        share.setOnClickListener(this);

        FinalActionsImageButton home = (FinalActionsImageButton) findViewById(R.id.final_home);
        home.setIconResource(R.drawable.final_action_home);
        home.setLabelResource(R.string.start_screen);
        home.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.final_share:
            PSApplication.shareFile(this, finalAction.getPath(), 0);
            break;
        case R.id.final_home:
            // The session is ended from this activity.
            PSApplication.getInstance().finishSession(this);
            break;
        }
    }
}
