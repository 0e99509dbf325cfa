/*
 * Draws one line of a font list with its own string and the view's paint, rather than TextView's
 * text. The string starts as the app's font label and is replaced by setFittedText, which shortens
 * it through TextEllipsizer to the screen width less one and a half left paddings. onDraw centers
 * that line vertically in font_list_item_height, and setTextColor and setTypeface change only the
 * paint used there.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.TextEllipsizer;
import com.ixlevia.photostudiofd.R;

public class FontListItemCustomView extends TextView {
    private int viewWidth;
    private int leftPadding;
    private String text;
    private Rect textBounds;

    public FontListItemCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Prepare list item text drawing attributes
        leftPadding = (int) PSApplication.getInstance().getResources().getDimension(R.dimen.font_list_item_left_padding);
        text = PSApplication.getInstance().getResources().getString(R.string.font);

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        viewWidth = metrics.widthPixels;

        textBounds = new Rect();
        getPaint().setTextSize(PSApplication.getInstance().getResources().getDimension(R.dimen.font_list_item_text_size));
    }

    public final void setFittedText(String text) {
        this.text = TextEllipsizer.ellipsize(text, viewWidth - (int) (leftPadding * 1.5), getPaint());
    }

    @Override
    protected void onDraw(Canvas canvas){
        Paint.FontMetrics metrics = getPaint().getFontMetrics();

        getPaint().getTextBounds(text, 0, text.length(), textBounds);
        // Uses the full ascent-to-descent line height rather than the ink bounds, so every item is
        // centered the same way.
        textBounds.bottom = textBounds.top + (int) (getPaint().descent() - getPaint().ascent());

        // Half the free height, e.g. a 60-pixel item and a 20-pixel line give 20; adding the
        // absolute value of top then moves from the line top to the baseline.
        int textY = ((int) (PSApplication.getInstance().getResources().getDimension(R.dimen.font_list_item_height) - textBounds.height())) >> 1;

        canvas.drawText(text, leftPadding, Math.abs(metrics.top) + textY, getPaint());
    }

    @Override
    public void setTextColor(int color) {
        getPaint().setColor(color);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        getPaint().setTypeface(typeface);
    }
}
