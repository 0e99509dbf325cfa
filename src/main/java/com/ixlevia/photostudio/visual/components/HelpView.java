/*
 * Shows a tap-through tutorial overlay in which each step puts an optional drawable and an
 * optional string in a vertical box. The box sits over a filled rectangle, and triangular arrows
 * are drawn along the edges in the same fill colour. Callers first hand over the per-step resource
 * arrays, margins, arrows and data. Each finished tap then calls nextStep, which reads the ids at
 * the current zero-based index, advances currentStep, and looks up margins and data under the
 * advanced value. dispatchDraw uses that same advanced value to pick arrows, so anything
 * registered under 1 belongs to the first step shown.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class HelpView extends RelativeLayout {
    private int bgColor;
    private Paint bgPaint;
    private Paint arrowPaint;
    private int arrowSize;

    /**
     * Per-step string and drawable resource ids, indexed from zero by the step about to be shown;
     * a missing or short array hides that part of the step.
     */
    private int[] textIds;
    private int[] imageIds;

    /**
     * Base size of the help image in pixels, scaled down in the constructor by screen density and
     * tablet status.
     */
    private int helpWidth = 582;
    private int helpHeight = 384;

    private TextView textView;
    private ImageView imageView;

    /**
     * Number of steps already shown; it starts at 0 and, after each nextStep, is the key used for
     * positions, data and arrows.
     */
    private int currentStep;
    /**
     * Longest of the text and image arrays set so far; it only grows, and stays 0 until a
     * non-empty array is set.
     */
    private int stepCount;
    /**
     * Step number to the Point whose x and y nextStep applies as this view's left and top margins.
     */
    private HashMap stepPositions;
    /**
     * Step number to the object passed to the listener's onResult.
     */
    private HashMap stepData;

    /**
     * Size from the last onMeasure; the background rectangle, bottom arrows and text width depend
     * on it.
     */
    private int viewWidth;
    private int viewHeight;

    private LinearLayout contentLayout;

    private EditorCallback listener;

    /**
     * Step number to an ArrayList of closed Path triangles drawn for that step.
     */
    private HashMap arrowPaths;

    public HelpView(Context context) {
        this(context, null);
    }
    
    public HelpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Any other context leaves listener null, and every callback is then skipped.
        if (context instanceof EditorCallback)
            listener = (EditorCallback) context;

        arrowSize = getResources().getDimensionPixelSize(R.dimen.help_view_arrow_size);

        arrowPaths = new HashMap();
        stepPositions = new HashMap();
        stepData = new HashMap();

        bgColor = getResources().getColor(R.color.help_view_bg_color);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgColor);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.WHITE);
        arrowPaint.setStrokeWidth(5);

        setClickable(true);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.help_view_text_size));
        textView.setTextColor(Color.WHITE);
        textView.setLines(2);
        textView.setMaxLines(6);

        imageView = new ImageView(context);
        imageView.setId(1);
        
        // scale the help image size according to the screen density
        int dpi = getResources().getDisplayMetrics().densityDpi;
        // Density relative to the 160 dpi baseline, for example 1.5 at 240 dpi and 2.0 at 320 dpi.
        float resizePercent = dpi / 160f;
        
        // Each band divides by resizePercent plus a band offset; at 160 dpi a phone gets 582/2.75,
        // truncated to 211 by 139, and a tablet 582/2, giving 291 by 192. Screens at 480 dpi or
        // more keep the full 582 by 384.
        if( dpi < 160 ) {
        	helpWidth = (int) ((float) helpWidth / (2.75f + resizePercent));
        	helpHeight = (int) ((float) helpHeight / (2.75f + resizePercent));
        } else if(dpi < 240) {
        	if(PSApplication.isTablet()) {
        		helpWidth = (int) ((float) helpWidth / (1f + resizePercent));
            	helpHeight = (int) ((float) helpHeight / (1f + resizePercent));
        	} else {
        		helpWidth = (int) ((float) helpWidth / (1.75f + resizePercent));
            	helpHeight = (int) ((float) helpHeight / (1.75f + resizePercent));
        	}
        } else if(dpi < 320) {
        	if(PSApplication.isTablet()) {
        		// Adding 0.5 before truncating rounds the result; at 240 dpi a tablet gets 582/1.5
        		// + 0.5, giving 388 by 256.
        		helpWidth = (int) ((float) helpWidth / (resizePercent) + .5f);
            	helpHeight = (int) ((float) helpHeight / (resizePercent) + .5f);
        	} else {
        		// At 240 dpi a phone divides by 2.25, giving 258 by 170.
        		helpWidth = (int) ((float) helpWidth / (.75f + resizePercent));
            	helpHeight = (int) ((float) helpHeight / (.75f + resizePercent));
        	}
        } else if(dpi < 480) {
        	if(PSApplication.isTablet()) {
        		// At 320 dpi a tablet divides by 1, keeping 582 by 384, while a phone divides by
        		// 2, giving 291 by 192.
        		helpWidth = (int) ((float) helpWidth / (resizePercent - 1f));
            	helpHeight = (int) ((float) helpHeight / (resizePercent - 1f));
        	} else {
        		helpWidth = (int) ((float) helpWidth / (resizePercent));
            	helpHeight = (int) ((float) helpHeight / (resizePercent));
        	}
        	
        } 
        
        // Only exactly 480 dpi with a Russian default locale switches to the separate text size
        // dimension.
        if(dpi == 480 && Locale.getDefault().getLanguage().equals("ru"))
    		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.help_view_text_size_ru));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // A weight sum of 2 with a weight of 1 per child splits the height evenly when both image
        // and text are shown; nextStep lowers it to 1 when only one of them is visible.
        contentLayout.setWeightSum(2); 
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(helpWidth, helpHeight);
        params1.weight = 1;
        params1.gravity= Gravity.CENTER;
        params1.topMargin = -arrowSize;
        contentLayout.addView(imageView, params1);
        params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.gravity= Gravity.CENTER;
        params1.weight = 1;
        
        contentLayout.addView(textView, params1);
        
        // The box is centred in this layout, while the whole view is moved by changing its own
        // margins in nextStep.
        RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params0.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(contentLayout, params0);
    }

    /**
     * True once as many steps have been shown as the longest array has entries; with no arrays set
     * stepCount is 0, so this is true from the start.
     */
    private boolean isFinished() {
        return currentStep >= stepCount;
    }

    /**
     * Once finished, only onFinish is called and nothing else changes. With five images and three
     * texts, the fourth and fifth steps find no text id, so they hide the text view and leave the
     * image alone with a weight sum of 1.
     */
    public final void nextStep() {
        if (isFinished()) {
            if (listener != null)
                listener.onFinish();

            return;
        }

        int imageId = -1;
        if (imageIds != null && currentStep < imageIds.length)
            imageId = imageIds[currentStep];

        int textId = -1;
        if (textIds != null && currentStep < textIds.length)
            textId = textIds[currentStep];

        ++currentStep;

        // Looked up after the increment, so margins stored under 1 apply to the first step shown;
        // the cast requires this view to sit in a RelativeLayout.
        Point position = (Point) stepPositions.get(currentStep);
        if (position != null) {
            final RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
            params.leftMargin = position.x;
            params.topMargin = position.y;

            setLayoutParams(params);
        }

        // -1 marks an absent id, and the weight sum follows how many of the two children stay
        // visible.
        if (imageId == -1) {
            imageView.setVisibility(GONE);
        } else {
            if(textId == -1) {
            	contentLayout.setWeightSum(1);
            } else {
            	contentLayout.setWeightSum(2);
            }
        	
        	imageView.setVisibility(VISIBLE);
            imageView.setImageResource(imageId);
        }

        if (textId == -1) {
            textView.setVisibility(GONE);
        } else {
        	
            if(imageId == -1) {
            	contentLayout.setWeightSum(1);
            } else {
            	contentLayout.setWeightSum(2);
            }
        	
            textView.setVisibility(VISIBLE);
            textView.setText(textId);
        }

        // Redraws so dispatchDraw picks up the arrows of the new step.
        invalidate();

        // onResult is called on every step, with null when no data was set for it. After the last
        // step onHelpStart is called; the next tap then calls onFinish.
        if (listener != null) {
            final Object data = stepData.get(currentStep);
            listener.onResult(data);

            if (isFinished())
                listener.onHelpStart();
        }
    }

    /**
     * Adds a left-pointing triangle whose tip touches the left edge at height y and whose base, 2
     * * arrowSize tall, stands at x = arrowSize, the edge of the background rectangle. Several
     * arrows may share one step.
     */
    public final void addArrow(int y, int step) {
        Path arrowPath = new Path();
        arrowPath.moveTo(0, y);
        arrowPath.lineTo(arrowSize, y - arrowSize);
        arrowPath.lineTo(arrowSize, y + arrowSize);
        arrowPath.close();

        // Each step keeps its own list, created on first use.
        ArrayList array = (ArrayList) arrowPaths.get(step);
        if (array == null)
            array = new ArrayList();

        array.add(arrowPath);
        arrowPaths.put(step, array);
    }

    public final void setStepPosition(int leftPos, int topPos, int stepIndex) {
        stepPositions.put(stepIndex, new Point(leftPos, topPos));
    }

    /**
     * When topOrBottom is true, adds a triangle pointing up from a base at y = arrowSize to the
     * top edge; otherwise it points down to viewHeight. Both are centred on cx, and viewHeight is
     * read now, so the bottom variant uses the height from the last measure pass.
     */
    public final void addDirectedArrow(int cx, int stepIndex, boolean topOrBottom) {
        Path arrowPath = new Path();
        if (topOrBottom) {
            arrowPath.moveTo(cx, 0);
            arrowPath.lineTo(cx - arrowSize, (int) (arrowSize));
            arrowPath.lineTo(cx + arrowSize, (int) (arrowSize));
        } else {
            arrowPath.moveTo(cx, viewHeight);
            arrowPath.lineTo(cx - arrowSize, (int) (viewHeight - arrowSize));
            arrowPath.lineTo(cx + arrowSize, (int) (viewHeight - arrowSize));
        }
        arrowPath.close();

        ArrayList array = (ArrayList) arrowPaths.get(stepIndex);
        if (array == null)
            array = new ArrayList();

        array.add(arrowPath);
        arrowPaths.put(stepIndex, array);
    }
    
    public final void setStepData(int stepIndex, Object data) {
        stepData.put(stepIndex, data);
    }

    /**
     * Raises stepCount to at least the array's length, while a null or empty array keeps the old
     * count; three texts set after five images leave stepCount at 5.
     */
    public final void setTextIds(int[] textIds) {
        this.textIds = textIds;
        
        if (textIds != null && textIds.length != 0)
            stepCount = stepCount > 0 ? Math.max(stepCount, textIds.length) : textIds.length;
    }

    public final void setImageIds(int[] imageIds) {
        this.imageIds = imageIds;
        
        if (imageIds != null && imageIds.length != 0)
            stepCount = stepCount > 0 ? Math.max(stepCount, imageIds.length) : imageIds.length;
    }

    /**
     * Paints the background inset by arrowSize on every side, then the current step's arrows in
     * the same paint so they join it, and only then the children on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawRect(arrowSize, arrowSize, viewWidth - arrowSize, viewHeight - arrowSize, bgPaint);

        if (!arrowPaths.isEmpty() && arrowPaths.containsKey(currentStep)) {

            ArrayList arrowPathArrayList = (ArrayList) arrowPaths.get(currentStep);
            for (Object anArrowPathArrayList : arrowPathArrayList) {
                canvas.drawPath((Path) anArrowPathArrayList, bgPaint);
            }
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // The text view carries LinearLayout parameters because it was added to contentLayout with
        // them; its width leaves two arrow sizes free on each side.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.width = viewWidth - arrowSize * 4;
        textView.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true for every event keeps the touch sequence arriving; only the lift of the
        // finger advances the step.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            nextStep();

        return true;
    }
}
