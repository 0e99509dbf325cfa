package com.ixlevia.picframes.visual.components.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * A thumbnail of one picture-frame template in the chooser.
 */
public class FrameView extends ImageView {
    /** Scale of the thumbnail sizes against their dimension resources. */
    public static float scale = 1.0f;

    private Frame2 frame;

    public FrameView(Context context) {
        super(context);
    }

    /**
     * The frame to draw; its index in the template list is the view's id.
     */
    public final void setFrame(Frame2 frame, int index) {
        this.frame = frame;
        invalidate();
    }

    /**
     * Marks this template as the chosen one.
     */
    public final void select() {
        if (frame != null) {
            frame.setSelected(true);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame != null) {
            int save = canvas.save();
            int width = frame.getFrameWidth();
            int height = frame.getFrameHeight();
            canvas.translate((getWidth() - width) / 2f - frame.getLeft(), (getHeight() - height) / 2f - frame.getTop());
            frame.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
