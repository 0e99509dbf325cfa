/*
 * Lets the user turn and flip the photo and keeps the result. Each tap on a menu item turns or
 * flips the view's bitmap and appends its code to steps, so the list holds the taps in the order
 * they were made. Apply copies that list into an operation 8 history entry together with the
 * view's bitmap, makes that bitmap the photo and marks the state modified.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.adapter.BottomMenuAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.EditorRotateView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

/**
 * Rotate screen: turns left/right and flips horizontal/vertical from the BottomMenuAdapter items.
 * Apply records the steps as operation 8, a Vector<Integer> (0 turn left, 1 turn right,
 * 2 flip vertical, 3 flip horizontal) that OrientationTask replays.
 */
public class EditorRotateActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditorRotateView rotateView;
    private BottomBar bottomBar;
    private HorizontalListView menuList;
    /**
     * Codes in tap order; nothing cancels out, so a turn left then a turn right is kept as the two
     * steps {0, 1}.
     */
    private final Vector<Integer> steps = new Vector<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rotate_activity);

        PSApplication.getInstance();
        PSApplication.setupActivity(this);

        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        bottomBar.addSpacer();
        bottomBar.addApplyButton();

        rotateView = (EditorRotateView) findViewById(R.id.mainImage);
        rotateView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));

        menuList = (HorizontalListView) findViewById(R.id.horizontal_list_view);
        menuList.setAdapter(new BottomMenuAdapter(this, 0));
        menuList.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shown on each start, so the operation's name appears again whenever the screen comes
        // back.
        Toast.makeText(getApplicationContext(), HistoryManager.getOperationName(8), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Items are told apart by the tapped view's id, not by position; a view with any other id
        // adds no step.
        switch (view.getId()) {
        case R.id.menu_rotate_left:
            steps.add(0);
            // false turns left and true turns right, matching codes 0 and 1.
            rotateView.rotate(false);
            break;
        case R.id.menu_rotate_right:
            steps.add(1);
            rotateView.rotate(true);
            break;
        case R.id.menu_flip_vertical:
            steps.add(2);
            // false flips vertically (code 2), true horizontally (code 3).
            rotateView.flip(false);
            break;
        case R.id.menu_flip_horizontal:
            steps.add(3);
            rotateView.flip(true);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bottom_bar_apply_button) {
            // Without any step the screen just closes.
            if (!steps.isEmpty()) {
                ColorSplashState state = PSApplication.getState();
                Bitmap result = rotateView.getBitmap();
                // The recorded operation gets its own copy of the steps.
                HistoryManager.getInstance().addOperation(new ActionOperation(8, new Vector<Integer>(steps)), result);
                // The new photo is given no pixel array, only the bitmap.
                state.setBitmap(result, null);
                state.setModified(true);
            }
            finish();
        }
    }
}
