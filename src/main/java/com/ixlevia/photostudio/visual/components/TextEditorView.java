/*
 * Shows one block of styled text over the photo as a box the user can type into, drag, rotate and
 * scale, with an optional shadow lamp handle. Typing reaches the view through a hidden
 * CustomEditText on the window's root view, whose listeners call insertText and deleteChars. These
 * edit textBuilder and the cursor fields; then updateLayout rebuilds the StaticLayout and
 * setTextRotation rebuilds the rotated hit rects. onDraw draws everything rotated about centerX3
 * and centerY3. getCookie and restoreCookie carry the style as a TextCookie in fractions of the
 * image rect, and updateMatrix renders that cookie into the result bitmap's pixels.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.algorithm.StyledTextRenderer;
import com.ixlevia.photostudio.collage.views.RotationGestureDetector;
import com.ixlevia.photostudio.collage.views.RotationListener;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CropTransform;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.visual.ItemSelectionListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import java.util.Timer;

public class TextEditorView extends EditorBasePhotoView implements RotationListener {
	public final static DrawFigureBgHelper.ShapeType defaultShape = DrawFigureBgHelper.ShapeType.NONE;

	/**
	 * A finger that stays within this many pixels of the recorded down point on both axes counts
	 * as a tap on UP, which clears keyboardDismissed.
	 */
	private static float tapSlop = 2.5f;
	/**
	 * Moving past this many pixels on both axes (not just one) from the touch start begins a drag
	 * or a corner rotation.
	 */
	private static float moveSlop = 5.0f;

	// long press
	private Timer longPressTimer;
	/**
	 * Milliseconds a press must last while editing before TextEditorView$6 calls onUndo. UP and
	 * drag start cancel the timer.
	 */
	private int longPressDelay = 500;
	
	/**
	 * Translucent black fill drawn over the box while editing.
	 */
	private Paint overlayPaint;
	
	// UI
	private Paint borderPaint;
	private Paint rotateHandlePaint;

	// TEXTURE
	private Bitmap textureBitmap;
	private int textureId;
	/**
	 * -1 means no pattern, so the text is filled with fillColor; any other value makes
	 * patternShader tile that texture.
	 */
	private int patternId = -1;

	/**
	 * Pattern opacity in percent; onDraw maps it to paint alpha, so 50 gives 127.
	 */
	private int opacity = 100;
	/**
	 * This and backgroundAlpha are stored and passed into the cookie; onDraw does not read either.
	 */
	private int textAlpha = 255;
	private int backgroundAlpha = 255;
	
	private Bitmap cornerBitmap, rotateBitmap;

	/**
	 * Text size in pixels at textScale 1.0; the sizing code sets textSize to baseTextSize times
	 * textScale.
	 */
	int baseTextSize;
	private int cornerSize;
	/**
	 * Receives the scale percent each time updateScale changes the scale.
	 */
	ItemSelectionListener valueListener;
	/**
	 * Must be set before touch input or a first-init cookie load, because those paths call it
	 * without a null check.
	 */
	EditorInteractionListener callback;

	private TextWatcher textWatcher;
	private Timer cursorBlinkTimer;

	private DrawFigureBgHelper.ShapeType shapeType = defaultShape;
	private DrawFigureBgHelper.DrawType drawType = DrawFigureBgHelper.DrawType.COLOR;
	
	/**
	 * Forwarded to DrawFigureBgHelper; the cookie stores A as the background blur radius and B as
	 * the background opacity.
	 */
	private int figureParamA = 0, figureParamB = 100, figureBgColor = 0;
	
	// constructors
	
	public TextEditorView(Context context) {
		super(context);
		init(context);
	}

	public TextEditorView(Context context, AttributeSet attrIn) {
		super(context, attrIn, 0);
		init(context);
	}

	public TextEditorView(Context context, AttributeSet attrIn, int defStyle) {
		super(context, attrIn, defStyle);
		init(context);
	}
	
	/**
	 * Returns a new point: p rotated by angle degrees about the current box center. p itself is
	 * not changed.
	 */
	private PointF rotatePoint(PointF p, float angle) {
		PointF pt = new PointF();
		float[] f = { p.x, p.y };

		Matrix m = new Matrix();
		m.preRotate(angle, textBox.centerX(), textBox.centerY());
		m.mapPoints(f);

		pt.x = f[0];
		pt.y = f[1];

		return pt;
	}

	// initialization
	
	private Context activityContext;
	private final float initialScale = 1.0f;

	/**
	 * Shadow offset as a fraction of the layout's width and height. updateRotationOffsets derives
	 * it from the lamp handle, and onDraw multiplies it by the layout size.
	 */
	private float shadowDx = 0f;
	private float shadowDy = 0f;
	/**
	 * Written by onDraw from shadowDy and saved in the cookie; restoreCookie turns the shadow on
	 * only when this is nonzero.
	 */
	private float shadowRadius;
	/**
	 * Set when setBoxBottom or alignBoxRight moves the box clear of the keyboard; restoreBoxShift
	 * moves the box back and clears the flag.
	 */
	private boolean keyboardShifted;
	/**
	 * True when the last single-finger DOWN landed in the 100-pixel square around the lamp handle,
	 * so MOVE drags the handle.
	 */
	private boolean onRotateHandle = false;
	private RotationGestureDetector rotationDetector;
	private ScaleGestureDetector scaleDetector;
	private TextViewScaleListener scaleListener;

	/**
	 * True while the shadow is on: onDraw adds the shadow layer and the lamp bitmap, and
	 * updateRotationOffsets computes offsets instead of zeroing them.
	 */
	private boolean rotating = false;

	/**
	 * Layout of the single cursor character; it gives an empty box its height.
	 */
	private StaticLayout hintLayout;

	private final String cursorText = "|";
	private final int defaultDelay = 500;
	/**
	 * Pixels between each box edge and the text.
	 */
	private final int textPadding = 20;
	private final int initialLineCount = 1;
	private final int alignNormalIndex = 0;
	private final int alignOppositeIndex = 1;
	private final int alignCenterIndex = 2;

	/**
	 * Width of the cursor character at the current size; updateLayout also uses it as the minimum
	 * line width.
	 */
	private float cursorWidth;
	/**
	 * Width of an empty box: 60 pixels plus the cursor width measured at the base size.
	 */
	private int minWidth;
	
	/**
	 * Finger position at the previous MOVE of a drag; each MOVE shifts the box by the difference.
	 */
	private PointF lastTouchPoint = new PointF();
	/**
	 * (-1, -1) marks a lamp handle not yet placed, and initTextBox then puts it at the box center.
	 * The position is stored in rotated view coordinates.
	 */
	PointF rotateHandlePos = new PointF(-1, -1);

	/**
	 * Maps radial finger movement to scale. The change in distance from the box center since the
	 * touch start, divided by scaleRange, is added to the scale saved at the last UP. Starting 50
	 * pixels from the center and moving to 150 gives a step of 1.0.
	 */
	private void updateScale(float x, float y) {
		float dr1 = (float) Math.sqrt(Math.pow(touchX - centerX3, 2) + Math.pow(touchY - centerY3, 2));
		float dr2 = (float) Math.sqrt(Math.pow(x - centerX3, 2) + Math.pow(y - centerY3, 2));
		
		float step = (dr2 - dr1) / scaleRange;
		
		scaleListener.setTextScale(step + savedScale2);
		if (valueListener != null)
			valueListener.onItemSelected(getScalePercent());
	}
	
	/**
	 * Order matters here: the paint, the layouts, the CropTransforms and the handle rects must all
	 * exist before setTextRotation and the edit field's listeners can use them.
	 */
	private void init(Context context) {		
		fillColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FILL_COLOR");
		// Settings can hold a color that ColorPicker rejects; ensureFillColor swaps in a default
		// before textPaint takes the color.
		ensureFillColor();

		activityContext = context;
		rotateBitmap = BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), R.drawable.lighton);
		rotationDetector = new RotationGestureDetector(this);
		scaleListener = new TextViewScaleListener(this, (byte) 0);
		scaleDetector = new ScaleGestureDetector(activityContext, scaleListener);

		borderPaint = new Paint();
		borderPaint.setStrokeWidth(1.0f);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setAntiAlias(true);

		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity: this cast has no check, and the edit field is later
		// added to that activity's window.
		Activity activity = (Activity) activityContext;
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float dpHeight = metrics.heightPixels / metrics.density;
		float dpWidth = metrics.widthPixels / metrics.density;
		float minDim = Math.min(dpWidth, dpHeight);
		float largeDimension = minDim / 6;
		baseTextSize = (int) largeDimension;
		// The value baseTextSize keeps is this dimension resource, not the screen-based value
		// computed above.
		baseTextSize = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
		textSize = baseTextSize;
		textPaint = new TextPaint();
		textPaint.setColor(fillColor);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);

		setFocusableInTouchMode(true);

		// Measured at the base size, so minWidth does not follow later scale changes.
		cursorWidth = textPaint.measureText(cursorText);
		minWidth = (int) (60.0f + cursorWidth);

		// setAlignment runs while lines is still null, so setCursorOffset's null checks leave
		// cursorX at 0. It also writes the code back to settings.
		setAlignment(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT_ALIGN"));		
		textLayout = new StaticLayout("", textPaint, 0, alignment, 0.0f, 0.0f, false); 
		hintLayout = new StaticLayout(cursorText.subSequence(0, 1), textPaint, minWidth, alignment, 1.0f, 0.0f, false);

		// cornerSize, the corner bitmap's height, is the half-size of every square handle rect
		// built in setTextRotation.
		cornerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.crop_coner);
		cornerSize = cornerBitmap.getHeight();

		shadowGlow = new CropTransform();
		shadowDraw = new CropTransform();
		substrateShadow = new CropTransform();

		cornerTopLeft = new RectF();
		cornerTopRight = new RectF();
		cornerBottomLeft = new RectF();
		cornerBottomRight = new RectF();

		topCenterHandle = new RectF();
		bottomCenterHandle = new RectF();

		// With rotation still 0 this only builds the transforms and handle rects, which is why the
		// CropTransforms and RectFs are created first.
		setTextRotation(0f);

		overlayPaint = new Paint();
		overlayPaint.setStyle(Paint.Style.FILL);
		overlayPaint.setColor(Color.BLACK);
		overlayPaint.setAlpha(80);
		overlayPaint.setAntiAlias(true);

		rotateHandlePaint = new Paint();
		rotateHandlePaint.setColor(Color.YELLOW);

		// A separate edit field receives the soft keyboard's input; the watcher and listeners
		// below copy it into textBuilder.
		editText = new CustomEditText(activityContext);

		editText.setSingleLine(false);
		// IME_FLAG_NO_ENTER_ACTION keeps Enter as a newline key instead of an action button, so
		// insertText can receive a newline.
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setOnEditorActionListener(new TextEditorView$1(this));
		
		editText.setOnKeyListener(new TextEditorView$2(this));
		
		// Kept in a field so restoreCookie can detach it while setting the field's text and
		// reattach it afterward.
		textWatcher = new TextEditorView$3(this);
		
		editText.addTextChangedListener(textWatcher);
		
		editText.setVisibility(View.VISIBLE);
		// Keeps the field tiny and transparent.
		editText.setLayoutParams(new RelativeLayout.LayoutParams(3, 3));
		
		editText.setBackgroundColor(Color.TRANSPARENT);
		
		if (activityContext != null && activityContext instanceof Activity) {
			((ViewGroup) ((Activity) activityContext).getWindow().getDecorView().getRootView()).addView(editText);
		}
	}

	/**
	 * Moves the rotate handle by the given offsets, scaled by its distance from the box center.
	 */
	static void moveRotateHandle(TextEditorView view, int dy, int dx, int width, int height) {
		// The offsets are scaled by how far the handle sits from the center relative to width and
		// height: 40 pixels off-center with a width of 200 moves it by 0.2 times dx.
		float ratioX = Math.abs(view.textBox.centerX() - view.rotateHandlePos.x) / width;
		float ratioY = Math.abs(view.textBox.centerY() - view.rotateHandlePos.y) / height;
		// The handle is unrotated into box axes and moved by dx and dy, mirrored for the side of
		// the center it lies on, then rotated back.
		PointF p = view.rotatePoint(view.rotateHandlePos, -view.rotation);
		float x = p.x;
		p.x = ratioX * (view.textBox.centerX() > p.x ? dx : -dx) + x;
		p.y += ratioY * (view.textBox.centerY() > p.y ? dy : -dy);
		view.rotateHandlePos = view.rotatePoint(p, view.rotation);
	}

	static void stopDragging(TextEditorView view) {
		view.dragging2 = false;
	}

	private int fillColor;	
	
	/**
	 * Checks the color with full alpha forced on. A rejected color is replaced by a fixed default,
	 * which is also written to settings.
	 */
	private void ensureFillColor() {
		if (!ColorPicker.isValidColor(fillColor | 0xff000000)) {
			fillColor = -71992;
			PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FILL_COLOR", String.valueOf(-71992));
		}
	}

	// text

	private Shader patternShader;
	/**
	 * Outline margin in pixels: the width of "T" times outlineScale, set by setOutlineScale. It
	 * enlarges the hit rect and shifts the text origin in onDraw.
	 */
	float outlineWidth;
	private StaticLayout textLayout;

	/**
	 * Box left edge to return to after a keyboard shift; it is updated whenever the box is placed
	 * while editing or dragged.
	 */
	private float savedLeft;
	private int outlineColor;
	private float outlineScale;
	private Layout.Alignment alignment;
	/**
	 * Unrotated box in view coordinates. Rotation about centerX3 and centerY3 is applied only when
	 * drawing and in the CropTransforms.
	 */
	RectF textBox = new RectF();

	/**
	 * Point of the last DOWN inside the box or on a corner. It is the reference for moveSlop, the
	 * corner rotation angle and updateScale.
	 */
	private float touchX;
	private float touchY;
	private float cursorX;
	private float downX;
	private float downY;

	/**
	 * True between startEditing and stopEditing or a Back key press. It enables the cursor, the
	 * overlay and the centering in updateLayout.
	 */
	private boolean editing = false;
	/**
	 * True while the box follows the finger; onDraw skips the background shape then and zeroes the
	 * outline width.
	 */
	boolean dragging2;
	/**
	 * Set when two pointers are seen and cleared on UP, so pinch or rotate gestures are not also
	 * treated as taps.
	 */
	private boolean multiTouch;
	/**
	 * Rotation and scale at the last UP; the next corner rotation and scaling build on them.
	 */
	private float savedRotation;
	private float savedScale2 = initialScale;
	float textScale = initialScale;

	/**
	 * Toggled by the blink timer; a DOWN inside the box sets it so the cursor shows at once.
	 */
	boolean cursorVisible = true;
	/**
	 * Index in textBuilder where text is inserted and before which deleteChars removes.
	 */
	private int cursorPos;

	/**
	 * Cursor line within lines; cursorX is its x offset inside the layout, including the alignment
	 * offset.
	 */
	private int lineIndex;
	private int cursorLine;
	private int effectAmount;
	private int effectRadius;

	private boolean contentChanged = false;
	private boolean movingBox = false;
	private boolean scalingMode = false;
	/**
	 * Pixels of radial finger movement per 1.0 of textScale in updateScale.
	 */
	private float scaleRange = 100.0f;

	/**
	 * Square hit rects, 2 * cornerSize per side, around the rotated box corners; a DOWN in one
	 * starts corner rotation.
	 */
	private RectF cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight;
	private RectF topCenterHandle, bottomCenterHandle;

	/**
	 * The box enlarged by outlineWidth and rotated. Its contains decides whether touches are
	 * inside the box, and the code reads point pairs 0 to 3 as the top corners and 4 to 7 as
	 * bottom-right then bottom-left.
	 */
	private CropTransform shadowDraw;
	private CropTransform shadowGlow;
	/**
	 * The box inset by textPadding and rotated; getCookie takes its first point as the text
	 * origin.
	 */
	private CropTransform substrateShadow;

	/**
	 * Recomputes the text layout and the rotated handles.
	 */
	final void refreshLayout() {
		// Layout first, then rotation: setTextRotation builds the hit rects from the box that
		// updateLayout just resized.
		if (textBuilder.length() >= 0) {
			updateLayout();
			applyRotation();
		}
	}
	
	/**
	 * Box width is the widest line, at least the cursor width, plus padding on both sides, so
	 * lines of 80 and 120 pixels give a 160-pixel box. The bottom stays fixed and the top is
	 * recomputed, so added lines grow the box upward. split drops trailing empty strings, so text
	 * ending in a newline has one fewer entry in lines than the layout has lines.
	 */
	private void updateLayout() {
		if (textBuilder != null) {
			textWidth = textPaint.measureText(textBuilder.toString());
			cursorWidth = textPaint.measureText(cursorText);
			lines = textBuilder.toString().split("\n");
			maxLineWidth = 0;
			for (int i = 0; i < lines.length; i++) {
				textWidth = textPaint.measureText(lines[i]);
				if (textWidth > maxLineWidth)
					maxLineWidth = textWidth;
			}
			
			if (cursorWidth > maxLineWidth)
				maxLineWidth = cursorWidth;
			
			int boxw = (int) maxLineWidth + textPadding * 2;
			// While editing with the keyboard up, a box narrower than the image is recentered in
			// the view; otherwise it grows to the right from its left edge.
			if (boxw < viewRect.width() && !keyboardDismissed && editing) {
				textBox.right = getWidth() / 2 + boxw / 2;
				textBox.left = getWidth() / 2 - boxw / 2;
			} else {
				textBox.right = boxw + textBox.left;
			}
			
			if (editing)
				savedLeft = textBox.left;
			
			// The layout width leaves out the padding; onDraw adds the padding by translating the
			// canvas.
			textLayout = new StaticLayout(textBuilder, textPaint, (int) maxLineWidth, alignment, 1.0f, 0.0f, false);		
			textBox.top = textBox.bottom - textLayout.getHeight() - textPadding * 2;
		}
	}
		
	/**
	 * Places an empty box, minWidth wide and hint height plus padding tall, centered in the image
	 * rect.
	 */
	private void initTextBox() {
		viewRect = getImageRect();
		Rect centered = getImageRect();

		textBox.left = centered.left + centered.width() / 2 - minWidth / 2;
		// A negative left edge falls back to the view center, and viewRect is widened to the whole
		// view.
		if (textBox.left < 0) {
			textBox.left = getWidth() / 2;
			textBox.top = getHeight() / 2 - hintLayout.getHeight() / 2;
			viewRect.right = getWidth();
			viewRect.bottom = getHeight();
		} else {
			textBox.top = centered.top + centered.height() / 2 - hintLayout.getHeight() / 2;
			textBox.bottom = textBox.top + hintLayout.getHeight() + textPadding * 2;
			textBox.right = textBox.left + minWidth;
		}
		
		savedBottom = textBox.bottom;
		savedLeft = textBox.left;

		// The lamp handle is placed only once; later calls keep its position.
		if (rotateHandlePos.x == -1 && rotateHandlePos.y == -1) {
			rotateHandlePos.x = textBox.centerX();
			rotateHandlePos.y = textBox.centerY();
			updateRotationOffsets();
		}
	}
	
	private void applyRotation() {
		setTextRotation(rotation);
	}
	
	/**
	 * Clearing the field lets the next DOWN while editing schedule a new timer; errors from cancel
	 * are ignored.
	 */
	private void cancelLongPressTimer() {
		if (longPressTimer != null) {
			try {
				longPressTimer.cancel();
			} catch (Exception e) {
				// Ignored
			} finally {
				longPressTimer = null;
			}
		}
	}

	/**
	 * Walks the cursor line char by char from baseOffset, adding each char's width, and stops
	 * after the char whose end reaches x. With 10-pixel chars and x = 25 the cursor lands after
	 * the third char, with cursorX 30. If lineIndex is past the end of lines, nothing changes.
	 */
	private void moveCursorToX(int x, int baseOffset) {
		float w = baseOffset;
		int i;
		if (lineIndex < lines.length) {
			for (i = 0; i < lines[lineIndex].length(); i++) {
				char c = lines[lineIndex].charAt(i);
				w += textPaint.measureText(String.valueOf(c));
				cursorX = w;
				updateCursorPos(i + 1);
				if (w >= x) {
					break;
				}				
			}
		}
	}
	
	private void updateCursorLine(int y) {
		int charHeight = textLayout.getHeight() / textLayout.getLineCount();
		for (int j = 1; j <= textLayout.getLineCount(); j++) {
			if (y <= charHeight * j) {
				lineIndex = j - 1;
				break;
			}
		}
	}
	
	/**
	 * Turns an offset within the cursor line into an index in textBuilder by adding each earlier
	 * line's length plus one for its newline. Lines "ab" and "cde" with lineIndex 1 and pos 2 give
	 * 5.
	 */
	private void updateCursorPos(int pos) {		
		int j = 0;
		if (lines.length > 0) {
			for (j = 0; j < lineIndex && j < lines.length; j++) {
				pos += lines[j].length() + 1;
			}
		}
		
		cursorPos = pos;
	}

	private void setCursorOffset(int first) {
		cursorX = 0;
		if (lines != null) {
			for (int j = 0, pos = 0; j < lines.length; j++) {
				pos += lines[j].length() + 1;
				if (pos >= first) {
					lineIndex = j;
					break;
				}
			}
		}
		
		if (first > 0) {
			for (int j = 0; j < lineIndex; j++) {
				first -= lines[j].length() + 1;
			}
		}
		
		if (lines != null && lines.length > 0 && first > lines[lineIndex].length())
			first = lines[lineIndex].length();

		float w = 0;
		
		if (lines != null) {
			if (lines.length > lineIndex) {
				w = textPaint.measureText(lines[lineIndex].subSequence(0, first).toString());
			}

			// A zero width for a nonzero offset is treated as the cursor sitting at the end of the
			// line.
			if (lines.length > lineIndex && w == 0 && first > 0) {
				w = textPaint.measureText(lines[lineIndex]);
			}
			
			float cursorOffset = 0;			
			// Opposite and center alignment shift the line right by all or half of the layout's
			// spare width. Past the last entry of lines (after a trailing newline), the cursor
			// goes to the right edge minus its own width, or to the middle when the previous char
			// is a newline.
			if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
				if (lineIndex >= lines.length)
					cursorOffset = (int) (textLayout.getWidth() - cursorWidth);
				else {
					cursorOffset = (int) (textLayout.getWidth() - textPaint.measureText(lines[lineIndex]));
					if (cursorOffset < 0)
						cursorOffset = 0;
				}
			} else if (alignment == Layout.Alignment.ALIGN_CENTER) {
				if (lineIndex >= lines.length) {
					if (cursorPos > 0 && String.valueOf(textBuilder.charAt(cursorPos - 1)).equals("\n"))
						cursorOffset = textLayout.getWidth() / 2;
				} else {
					cursorOffset = (int) ((textLayout.getWidth() - textPaint.measureText(lines[lineIndex])) / 2);
					if (cursorOffset < 0)
						cursorOffset = 0;
				}
			}
			
			cursorX = w + cursorOffset;
		}		
	}
	
	public final int getOutlineColor() {
		return outlineColor;
	}

	public final boolean hasMultipleLines() {
		// The second case is a trailing newline: split gives one entry, but the cursor already
		// sits on the next line.
		return (lines.length > 1 || (lines.length == 1 && lineIndex > 0));
	}
	
	/**
	 * textScale 8.0 is 100 percent, so scale 1.0 gives 12.5, rounded to 13. setScalePercent is the
	 * inverse.
	 */
	public final int getScalePercent() {
		return Math.round(textScale * 100.0f / 8.0f);
	}

	/**
	 * Cancels blinking, hides the keyboard, moves a keyboard-shifted box back, then hides the
	 * paste view. The parent must be a RelativeLayout holding paste_text_view, or the last lines
	 * throw. onDetachedFromWindow also calls this method.
	 */
	public final void stopEditing() {
		if (cursorBlinkTimer != null) {
			try {
				cursorBlinkTimer.cancel();
			} catch (Exception e) {
				// Ignored
			} finally {
				cursorBlinkTimer = null;
			}
		}
		
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			editText.clearFocus();
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			restoreBoxShift();
		}
		editing = false;
		TextView pasteTextView = (TextView) ((RelativeLayout)getParent()).findViewById(R.id.paste_text_view);
		pasteTextView.setVisibility(View.GONE);
	}
	
	public final int getEffectAmount() {
		return effectAmount;
	}

	public final int getEffectRadius() {
		return effectRadius;
	}

	/**
	 * With the shadow on, the handle is unrotated into box axes, and its offset from the center
	 * over the box size is scaled by 0.1. A handle 100 pixels left of the center of a 200-pixel
	 * box gives shadowDx 0.05, so the shadow falls on the side away from the lamp.
	 */
	public final void updateRotationOffsets() {
		if (rotating) {
			PointF pt = rotatePoint(rotateHandlePos, -rotation);

			// normalize values
			shadowDx = (textBox.centerX() - pt.x) / textBox.width() * 0.1f;
			shadowDy = (textBox.centerY() - pt.y) / textBox.height() * 0.1f;
		} else {
			// disable shadow
			resetShadow();
		}
	}

	public final int getFillColor() {
		// Validated on every read, so a rejected color is replaced before it is returned.
		ensureFillColor();
		return fillColor;
	}

	public final String getText() {
		return textBuilder.toString();
	}

	/**
	 * Undoes one shift per call, checking the bottom first; the flag then goes back to false.
	 */
	public final void restoreBoxShift() {
		if (keyboardShifted) {
			if (savedBottom != textBox.bottom) {
				// keyboard bottom shift
				textBox.set(textBox.left, savedBottom - textBox.height (), textBox.right, savedBottom);
				updateCenter();
			} else if (savedLeft != textBox.left) {
				// keyboard right shift
				textBox.set(savedLeft, textBox.top, savedLeft + textBox.width (), textBox.bottom);
				updateCenter();
				savedLeft = textBox.left;
			}
			
			// The rotated rects (which the saved style reads) and the screen follow the box back.
			applyRotation();
			invalidate();
			keyboardShifted = !keyboardShifted;
		}
	}

	/**
	 * Center of the unrotated box, the pivot for drawing and for the CropTransforms; call it after
	 * any change to textBox.
	 */
	public final void updateCenter() {
		centerX3 = textBox.left + (textBox.right - textBox.left) / 2;
		centerY3 = textBox.top + (textBox.bottom - textBox.top) / 2;
	}

	public final int getBoxBottom() {
		return (int) textBox.bottom;
	}

	public final int getBoxTop() {
		return (int) textBox.top;
	}

	public final int getBoxRight() {
		return (int) textBox.right;
	}

	public final int getBoxLeft() {
		return (int) textBox.left;
	}

	public final boolean isEditing() {
		return editing;
	}

	/**
	 * A shadowRadius of 0 is also what makes restoreCookie treat a cookie as having no shadow.
	 */
	public final void resetShadow() {
		shadowDx = 0f;
		shadowDy = 0f;
		shadowRadius = 0f;
	}

	public final int getTextureId() {
		return textureId;
	}

	public final int getFigureParamA() {
		return figureParamA;
	}

	public final int getFigureParamB() {
		return figureParamB;
	}

	public final int getFigureBgColor() {
		return figureBgColor;
	}

	public final DrawFigureBgHelper.ShapeType getShapeType() {
		return shapeType;
	}

	public final DrawFigureBgHelper.DrawType getDrawType() {
		return drawType;
	}

	/**
	 * Scales the text so its longest line, counted in characters, just crosses the layout width,
	 * in textScale steps of 0.01. Shrinking stops at the first size that fits; growing stops at
	 * the first size that overflows. Nothing happens when the layout width is 0 or every line is
	 * empty. textSize is an int, so several steps may leave the size unchanged. The layout itself
	 * is not rebuilt here.
	 */
	public final void fitTextSize() {
		 int width = textLayout.getWidth();

		 lines = textBuilder.toString().split("\n");

		 String maxLine = "";
		 for (int i = 0; i < lines.length; i++) {
			 if (lines[i].length() > maxLine.length()) {
				 maxLine = lines[i];
			 }
		 }

		 if (width != 0 && maxLine.length() > 0 && textPaint.measureText(maxLine) >= width) {
			 while (textPaint.measureText(maxLine) >= width) {
				 textScale -= 0.01f;
				 textSize = (int) (baseTextSize * textScale);
				 textPaint.setTextSize(textSize);
			 }
		 } else if (width != 0 && maxLine.length() > 0 && textPaint.measureText(maxLine) <= width) {
			 while (textPaint.measureText(maxLine) <= width) {
				 textScale += 0.01f;
				 textSize = (int) (baseTextSize * textScale);
				 textPaint.setTextSize(textSize);
			 }
		 }
	}

	/**
	 * Centers the box in the image rect and keeps its size; while editing, updateLayout may still
	 * move it.
	 */
	public final void centerHorizontally() {
		viewRect = getImageRect();
		float w = textBox.width();
		textBox.left = viewRect.left + viewRect.width() / 2 - w / 2;
		textBox.right = textBox.left + w;
		updateLayout();
		updateCenter();
		setTextRotation(rotation);
		invalidate();
	}
	
	public final void centerVertically() {
		viewRect = getImageRect();
		float h = textBox.height();
		textBox.top = viewRect.top + viewRect.height() / 2 - h / 2;
		textBox.bottom = textBox.top + h;
		updateLayout();
		updateCenter();
		setTextRotation(rotation);
		invalidate();
	}

	/**
	 * Resets text, scale, rotation, cursor and box to their starting state for a new image.
	 */
	public final void reloadBitmap() {
		initTextBox();
		textSize = baseTextSize;
		textScale = initialScale;
		savedScale2 = initialScale;
		lineIndex = 0;
		cursorPos = 0;
		cursorX = 0;
		rotation = 0f;
		savedBottom = viewRect.bottom;
		savedLeft = viewRect.left;

		contentChanged = false;

		textPaint.setTextSize(textSize);
		setTextRotation(0f);
		// The builder is cleared before the field, so the watcher's deleteChars call finds nothing
		// left to remove.
		textBuilder.delete(0, textBuilder.length());
		
		editText.setText("");
		
		textWidth = textPaint.measureText(textBuilder.toString());
		textLayout = new StaticLayout("", textPaint, 0, alignment, 0.0f, 0.0f, false);
		hintLayout = new StaticLayout(cursorText.subSequence(0, 1), textPaint, minWidth, alignment, 1.0f, 0.0f, false);
		refreshLayout();
		invalidate();
	}
	
	/**
	 * The margin is the width of "T" at the current size times f: a 30-pixel T and f 0.1 give 3
	 * pixels. onDraw strokes with the text size times outlineScale instead.
	 */
	public final void setOutlineScale(float f) {
		float ww = textLayout.getPaint().measureText("T");
		outlineWidth = ww * f;
		this.outlineScale = f;
	}	

	/**
	 * -1 clears the shader; any other id tiles its texture bitmap in both directions.
	 */
	public final void setPatternId(int patternId) {
		this.patternId = patternId;
		if (this.patternId != -1) {
			Bitmap patternBitmap = TextureManager.getInstance().getBitmap(patternId);
			patternShader = new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} else
			patternShader = null;
	}
	
	public final void setTypeface3(Typeface font) {
		textLayout.getPaint().setTypeface(font);
		invalidate();
	}
	
	/**
	 * Full restore, signalled by offsetX -1.
	 */
	public final void loadCookie(final TextCookie tc, final boolean firstInit) {
		restoreCookie(tc, firstInit, -1);
	}
	
	/**
	 * An offsetX of -1 means a full restore of size and position. Otherwise offsetX is a limit:
	 * the right edge on tablets, the bottom edge on phones (as the caller passes the grid's left or top).
	 */
	public final void restoreCookie(final TextCookie tc, final boolean firstInit, final int offsetX) {
		// Compared before setTypeface3 swaps the font, so a limit restore refits the size only
		// when the font changes.
		Typeface font = tc.getTypeface();
		boolean sameFont = textLayout.getPaint().getTypeface() == font ? true : false;
		setTypeface3(font);
		PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT", "" + tc.getFontTypefaceId());

		if (firstInit) {
			// Font size is stored as a fraction of the image height: 0.05 on an 800-pixel image
			// gives 40 pixels, and textScale becomes 40 divided by baseTextSize.
			textSize = (int) (tc.getFontSize() * viewRect.height());
			textPaint.setTextSize(textSize);
			textScale = ((float) textSize) / baseTextSize;
			hintLayout = new StaticLayout(cursorText, textPaint, minWidth, alignment, 1.0f, 0.0f, false);

			textBuilder.delete(0, textBuilder.length());
			textBuilder.append(tc.getText());
			// The watcher is detached while the text is set, so the text is not inserted into
			// textBuilder a second time.
			editText.removeTextChangedListener(textWatcher);
			editText.setText(textBuilder);
			editText.setSelection(editText.length());
			editText.addTextChangedListener(textWatcher);
			
			updateLayout();
			float textWidth = textPaint.measureText(textBuilder.toString());
			float textHeight = textLayout.getHeight() + textPadding * 2;

			// The box is centered in the image, as wide as the measured text with no padding and
			// as tall as the layout plus padding.
			textBox.left = viewRect.left + (viewRect.width() - textWidth) / 2;
			textBox.top = viewRect.top + (viewRect.height() - textHeight) / 2;
			textBox.right = textBox.left + textWidth;
			textBox.bottom = textBox.top + textHeight;

			updateCenter();
			setTextRotation(tc.getRotateAngle());
			callback.onFocusChanged(tc.getLinesCount() > 1);
		} else {
			// A limit restore keeps the current size unless the font changed. On tablets, a box
			// past the right limit moves left to the limit minus the text width and one padding.
			// On phones the bottom is clamped, and updateLayout later recomputes the top from it.
			if (offsetX != -1) {
				if (!sameFont) {
					fitTextSize();
				}
				if (PSApplication.isTablet()) {
					if (textBox.right > offsetX) {
						textBox.left = offsetX - maxLineWidth - textPadding;
					}
				} else {
					if (textBox.bottom > offsetX) {
						textBox.bottom = offsetX;
					}
				}
			} else {
				textSize = (int) (tc.getFontSize() * viewRect.height());
				textPaint.setTextSize(textSize);
				textScale = ((float) textSize) / baseTextSize;
			}
		}
		
		alignment = tc.getAlignment();
		outlineScale = tc.getBorderSize();
		setOutlineScale(outlineScale);
		outlineColor = tc.getBorderColor();
		
		patternId = tc.getTextureId();
		setTexture(tc.getBackgroundTextureId());
		// A pattern takes precedence; setFillColor would clear the shader, so it runs only when
		// there is no pattern.
		if (patternId != -1) {
			setPatternId(patternId);
		} else {
			setFillColor(tc.getColor());
		}
		opacity = tc.getTextureAlpha();
		textAlpha = tc.getColorAlpha();
		backgroundAlpha = tc.getBorderColorAlpha();
		shadowDx = tc.getShadowXRatio();
		shadowDy = tc.getShadowYRatio();
		shadowRadius = tc.getShadowSize();
		
		// Shadow state is restored only when a callback is set. The lamp is stored as a fraction
		// of the image rect. On first init it moves with the recentered box, keeping its offset
		// from the saved text corner: a saved left of 200 and a lamp at 150 give 50, so a box now
		// at 300 puts the lamp at 250.
		if (callback != null) {			
			if (shadowRadius != 0.0f) {
				callback.onVisibilityChanged(true);
				rotating = true;
				rotateHandlePos.x = tc.getLampX() * viewRect.width() + viewRect.left;
				rotateHandlePos.y = tc.getLampY() * viewRect.height() + viewRect.top;
				if (firstInit) {
					float dltX = tc.getTextLeft() * viewRect.width() + viewRect.left - rotateHandlePos.x;
					float dltY = tc.getTextTop() * viewRect.height() + viewRect.top - rotateHandlePos.y;
					rotateHandlePos.x = textBox.left - dltX;
					rotateHandlePos.y = textBox.top - dltY;
				}
			} else {
				callback.onVisibilityChanged(false);
				setRotating(false);
				resetShadow();
			}
		}
		
		shapeType = tc.getShapeType();
		drawType = tc.getDrawType();
		figureParamA = tc.getBackgroundBlurRadius();
		figureBgColor = tc.getBackgroundColor();
		figureParamB = tc.getBackgroundOpacity();
		
		invalidate();
	}
	
	public final void setDrawType(final DrawFigureBgHelper.DrawType drawType) {
		this.drawType = drawType;
	}
	
	public final void setShapeType(final DrawFigureBgHelper.ShapeType shapeType) {
		this.shapeType = shapeType;
		if (this.shapeType == DrawFigureBgHelper.ShapeType.FULL_WIDTH_FIGURE && rotation == 0) {
			updateLayout();
			updateCenter();
		}
		invalidate();
	}
	
	public final void setCallback(final EditorInteractionListener callback) {
		this.callback = callback;
	}
	
	public final void setValueListener(final ItemSelectionListener valueListener) {
		this.valueListener = valueListener;
	}
	
	/**
	 * A newline at the start, or right after another newline, is ignored.
	 */
	public final void insertText(String str) {	
		if (str.equals("\n")) {
			if (cursorPos > 0 && textBuilder.length() > 0 && !String.valueOf(textBuilder.charAt(cursorPos - 1)).equals("\n")) {
				textBuilder.insert(cursorPos, str);
				lines = textBuilder.toString().split("\n");			

				// The cursor moves to the start of the new line, shifted by the alignment offset.
				cursorX = 0;
				lineIndex++;
				
				refreshLayout();
				if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
					if (lineIndex < lines.length)
						cursorX = (int) (textLayout.getWidth() - textPaint.measureText(lines[lineIndex]));
					else
						cursorX = textLayout.getWidth();
				} else if (alignment == Layout.Alignment.ALIGN_CENTER) {
					if (lineIndex < lines.length)
						cursorX = (int) ((textLayout.getWidth() - textPaint.measureText(lines[lineIndex])) / 2);
					else
						cursorX = textLayout.getWidth() / 2;
				}
				
				// updateCursorPos(0) then sets cursorPos to the new line's start: inserting into
				// "abcd" at 2 gives "ab\ncd" and cursorPos 3.
				cursorPos++;
				updateCursorPos(0);
			}

			if (callback != null && hasMultipleLines()) {
				callback.onFocusChanged(true);
			}

		} else // not "\n"
		if (alignment == Layout.Alignment.ALIGN_NORMAL) {
			textBuilder.insert(cursorPos, str);
			lines = textBuilder.toString().split("\n");

			cursorX += textPaint.measureText(str);
			cursorPos += str.length();
		} else {
			textBuilder.insert(cursorPos, str);
			lines = textBuilder.toString().split("\n");
			refreshLayout();
			setCursorOffset(cursorPos + str.length());
			cursorPos += str.length();
		}
		
		refreshLayout();		
		invalidate();
	}
	
	/**
	 * The detector's angle is subtracted from the current rotation, and any box drag is cancelled.
	 */
	@Override
	public final boolean onRotate(final RotationGestureDetector detector) {
		dragging2 = false;

		setTextRotation(rotation - detector.getAngle());
		refreshLayout();
		updateLayout();
		updateCenter();
		contentChanged = true;
		invalidate();        
		
		return true;
	}
	
	private float savedBottom;
	
	public final int getViewLeft() {
		return viewRect.left;
	}
	
	public final int getPatternId() {
		return patternId;
	}
	
	public final int getBackgroundAlpha() {
		return backgroundAlpha;
	}
	
	public final boolean isShifted() {
		return keyboardShifted;
	}
	
	/**
	 * When the angle changes, the lamp handle turns with the box by the difference. Every call
	 * rebuilds the transforms and the corner and mid-edge hit rects, so callers also use it after
	 * moving or resizing the box.
	 */
	public final void setTextRotation(float angle) {
		if (rotation != angle) {
			PointF p = rotatePoint(rotateHandlePos, angle - rotation);			
			rotateHandlePos = p;
			rotation = angle;
			updateRotationOffsets();
		}
				
		// The hit rect is the box plus the outline margin on every side.
		RectF r = textBox;
		float margin = outlineWidth;		
		RectF calculated = new RectF(r);		
		calculated.left -= margin;
		calculated.top -= margin;
		calculated.right += margin;
		calculated.bottom += margin;
		
		shadowDraw.setRect(calculated);
		shadowDraw.setCenter(centerX3, centerY3);
		shadowGlow.setBounds(textBox.left - cornerSize, textBox.top - cornerSize, textBox.left, textBox.top);
		shadowGlow.setCenter(textBox.left + (textBox.right - textBox.left) / 2, textBox.top + (textBox.bottom - textBox.top) / 2);
		
		shadowDraw.setAngle(rotation);
		shadowGlow.setAngle(rotation);

		substrateShadow.setBounds(textBox.left + textPadding, textBox.top + textPadding, textBox.right - textPadding, textBox.bottom - textPadding);
		substrateShadow.setCenter(centerX3, centerY3);
		substrateShadow.setAngle(rotation);

		cornerTopLeft.set(shadowDraw.getPoints()[0] - cornerSize, shadowDraw.getPoints()[1] - cornerSize, shadowDraw.getPoints()[0] + cornerSize, shadowDraw.getPoints()[1] + cornerSize);
		cornerTopRight.set(shadowDraw.getPoints()[2] - cornerSize, shadowDraw.getPoints()[3] - cornerSize, shadowDraw.getPoints()[2] + cornerSize, shadowDraw.getPoints()[3] + cornerSize);
		cornerBottomLeft.set(shadowDraw.getPoints()[6] - cornerSize, shadowDraw.getPoints()[7] - cornerSize, shadowDraw.getPoints()[6] + cornerSize, shadowDraw.getPoints()[7] + cornerSize);
		cornerBottomRight.set(shadowDraw.getPoints()[4] - cornerSize, shadowDraw.getPoints()[5] - cornerSize, shadowDraw.getPoints()[4] + cornerSize, shadowDraw.getPoints()[5] + cornerSize);

		// The bottom handle sits at the midpoint of the two bottom corners, and the top handle at
		// the midpoint of the two top corners.
		float topCenterHandleX = shadowDraw.getPoints()[6] + (shadowDraw.getPoints()[4] - shadowDraw.getPoints()[6]) / 2;
		float topCenterHandleY = shadowDraw.getPoints()[7] + (shadowDraw.getPoints()[5] - shadowDraw.getPoints()[7]) / 2;
		bottomCenterHandle.set(topCenterHandleX - cornerSize, topCenterHandleY - cornerSize, topCenterHandleX + cornerSize, topCenterHandleY + cornerSize);

		topCenterHandleX = shadowDraw.getPoints()[0] + (shadowDraw.getPoints()[2] - shadowDraw.getPoints()[0]) / 2;
		topCenterHandleY = shadowDraw.getPoints()[1] + (shadowDraw.getPoints()[3] - shadowDraw.getPoints()[1]) / 2;
		topCenterHandle.set(topCenterHandleX - cornerSize, topCenterHandleY - cornerSize, topCenterHandleX + cornerSize, topCenterHandleY + cornerSize);
	}	
	
	public final void setOpacity(int opacity) {
		this.opacity  = opacity;
	}
	
	/**
	 * Moves the box so its bottom is at y, keeping its size, and records the old bottom for
	 * restoreBoxShift.
	 */
	public final void setBoxBottom(float y) {
		keyboardShifted = true;
		savedBottom = textBox.bottom;
		textBox.set(textBox.left, y - textBox.height(), textBox.right, y);
		updateCenter();
	}

	public final void setTextAlpha(int textAlpha) {
		this.textAlpha = textAlpha;
	}

	/**
	 * The keyboard is requested through TextEditorView$4, 200 ms after focus. The blink timer is
	 * created only once, fires first after 100 ms and then every 500 ms, until stopEditing cancels
	 * it.
	 */
	public final void startEditing(boolean showKeyboard) {
		if (showKeyboard) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				editText.requestFocus();
				postDelayed(new TextEditorView$4(this, imm), 200);
			}
		}
		
		editing = true;
		dragging2 = false;

		// start blinking timer
		if (cursorBlinkTimer == null) {
			cursorBlinkTimer = new Timer();
			cursorBlinkTimer.schedule(new TextEditorView$5(this), 100, defaultDelay);
		}
	}

	/**
	 * Moves the box so its right edge is at x, saving the old left and bottom for restoreBoxShift.
	 */
	public final void alignBoxRight(float x) {
		keyboardShifted = true;
		savedBottom = textBox.bottom;
		savedLeft = textBox.left;
		
		textBox.set(x - textBox.width(), textBox.top, x, textBox.bottom);
		updateCenter();
	}

	public final void setOutlineColor(int color) {
		this.outlineColor = color;
	}
	
	/**
	 * Turning the shadow on puts the lamp above the box center by the lamp bitmap's height.
	 */
	public final void setRotating(boolean rotating) {
		if (rotating) {
			rotateHandlePos.x = textBox.centerX();
			rotateHandlePos.y = textBox.centerY() - rotateBitmap.getHeight();
			updateRotationOffsets();
		}
		this.rotating = rotating;
		invalidate();
	}

	/**
	 * Removes n chars before the cursor. At position 0 the cursor is first nudged to 1, so the
	 * first char is removed instead. A newline before the cursor is removed and its two lines
	 * join.
	 */
	public final void deleteChars(int n) {
		int i;
		for (i = 0; i < n; i++) {
			if (textBuilder.length() > 0) {
				if (cursorPos == 0) {
					cursorPos++;
					if (lineIndex == 0 && String.valueOf(textBuilder.charAt(cursorPos - 1)).equals("\n")) {
						lineIndex++;
					}
				}
				
				if (String.valueOf(textBuilder.charAt(cursorPos - 1)).equals("\n")) {
					cursorPos--;
					textBuilder.deleteCharAt(cursorPos);
					lineIndex--;
					lines = textBuilder.toString().split("\n");
					setCursorOffset(cursorPos);
				} else {
					cursorPos--;
					textBuilder.deleteCharAt(cursorPos);

					if (textBuilder.length() > 0 && cursorPos > 0 && String.valueOf(textBuilder.charAt(cursorPos - 1)).equals("\n")) {
						cursorPos--;
						textBuilder.deleteCharAt(cursorPos);
						lineIndex--;
					}

					updateLayout();			
					setCursorOffset(cursorPos);
				}
			}
		}
		
		// Tells the callback when the text is back to one line.
		if (callback != null && !hasMultipleLines())
			callback.onFocusChanged(false);
		
		refreshLayout();
		invalidate();
	}
	
	/**
	 * 50 percent gives textScale 4.0. Zero or a negative value keeps the current scale, which is
	 * still reapplied.
	 */
	public final void setScalePercent(int percent) {
		if (percent > 0) {
			textScale = 8.0f * percent / 100.0f;
		}
		
		scaleListener.setTextScale(textScale);
	}
	
	public final void setEffectAmount(int amount) {
		effectAmount = amount;
		invalidate();
	}
	
	public final void setEffectRadius(int radius) {
		effectRadius = radius;
		invalidate();
	}
	
	public final void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		patternShader = null;
		textPaint.setColor(fillColor);
		invalidate();
	}
	
	@Override
	public final boolean isCompareEnabled() {
		// Any rotation or typed text counts as a change to compare.
		return (rotation != 0 || textLayout.getText().length() > 0);
	}
	
	/**
	 * Codes 0, 1 and 2 map to normal, opposite and center. Any other code keeps the current
	 * alignment but is still saved to settings. The layout keeps its old alignment until
	 * updateLayout rebuilds it.
	 */
	public final void setAlignment(int alignCode) {
		switch (alignCode) {
		case 0:  
			alignment = Layout.Alignment.ALIGN_NORMAL;
		 	break;
		case 1:
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
			break;
		case 2:
			alignment = Layout.Alignment.ALIGN_CENTER;
			break;
		default:
			break;
			
		}
		
		setCursorOffset(cursorPos);
		PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT_ALIGN", "" + alignCode);

		invalidate();
	}
	
	/**
	 * -1 clears the texture bitmap passed to the figure background.
	 */
	public final void setTexture(int textureId) {
		this.textureId = textureId;
		if (textureId != -1) {
			textureBitmap = TextureManager.getInstance().getBitmap(this.textureId);
		} else {
			textureBitmap = null;
		}
	}

	public final void setFigureParamA(int opacity) {
		this.figureParamA = opacity;
	}

	public final void setFigureParamB(int opacity) {
		this.figureParamB = opacity;
	}

	public final void setBackgroundAlpha(int opacity) {
		this.backgroundAlpha = opacity;
	}
	
	/**
	 * The view itself is also a text-editor target for the input method.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
	
	/**
	 * The method creates a new TextViewInputConnection.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// TYPE_NULL asks the input method for plain key events, and the editor action is Next.
		InputConnection ic = new TextViewInputConnection(this, this);
		outAttrs.actionLabel = null;
		outAttrs.inputType = InputType.TYPE_NULL;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
		return ic;
	}

	/**
	 * Ending editing first cancels the blink timer and hides the keyboard before the view leaves
	 * the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		stopEditing();
		super.onDetachedFromWindow();
	}	
	
	/**
	 * First bitmap seen by onDraw, kept for the figure background; later bitmaps do not replace
	 * it.
	 */
	private Bitmap backgroundBitmap;
	private RectF clipBounds = new RectF();
	
	// drawing
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a result bitmap exists; the layout is refreshed on every frame.
		if (getResultBitmap() != null) {
			super.onDraw(canvas);
			textWidth = textPaint.measureText(textBuilder.toString());

			// On the first frame the box is placed. Unless drawing is suspended, tablets start
			// editing without the keyboard, and phones get a synthetic UP 10 pixels inside the
			// box, which takes the tap path in onTouchEvent.
			if (viewRect == null) { // first call
				initTextBox();
				if (!suspended) {
					if (PSApplication.isTablet())
						startEditing(false);
					else
						dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 10.0f + textBox.left, 10.0f + textBox.top, 0));
				}
				
				lastTouchPoint.negate();
			}
			
			refreshLayout();

			canvas.clipRect(viewRect);

			// The canvas is rotated about the box center, so everything below is drawn in
			// unrotated box coordinates.
			if (editing || !textBox.isEmpty()) {
				borderPaint.setStyle(Paint.Style.STROKE);
				canvas.rotate(rotation, centerX3, centerY3);

				// Cached from the photo the view was given.
				if (backgroundBitmap == null && getBitmap() != null) {
					backgroundBitmap = getBitmap();
				}

				// The figure background is skipped while editing or dragging.
				if (backgroundBitmap != null && shapeType != DrawFigureBgHelper.ShapeType.NONE && !editing) {
					clipBounds.set(textBox.left, textBox.top, textBox.right, textBox.bottom);
					if (!dragging2) {
						DrawFigureBgHelper.drawFigureBackground(canvas, shapeType, backgroundBitmap, clipBounds, viewRect, rotation, centerX3, centerY3, drawType, textureBitmap, figureParamA, figureBgColor, figureParamB);
					}
				}

				// A black rect on the box edge and a white one a pixel outside it.
				borderPaint.setColor(Color.BLACK);
				canvas.drawRect(textBox.left, textBox.top, textBox.right, textBox.bottom, borderPaint);
				borderPaint.setColor(Color.WHITE);
				canvas.drawRect(textBox.left - 1, textBox.top - 1, textBox.right + 1, textBox.bottom + 1, borderPaint);

				if (editing) {
					canvas.drawRect(textBox.left + 1, textBox.top + 1, textBox.right, textBox.bottom, overlayPaint);
				}				
				
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				
				// Moves the origin to the text area minus the outline margin.
				canvas.translate(textBox.left + textPadding - outlineWidth, textBox.top + textPadding - outlineWidth);
				
				StaticLayout layout = textLayout;
				float outlineWidth2 = outlineWidth;
				
				TextPaint drawPaint = layout.getPaint();
				// A copy, so the stroke style does not carry over to the fill paint.
				TextPaint outlinePaint = new TextPaint(drawPaint);
				
				outlinePaint.setAntiAlias(true);
				outlinePaint.setStyle(Paint.Style.STROKE);
				outlinePaint.setStrokeJoin(Paint.Join.ROUND);

				// The outline stroke is the text size times outlineScale; with no scale, or while
				// dragging, the stroke width is set to 0.
				if (outlineScale > 0 && !dragging2) {
					outlinePaint.setColor(outlineColor);
					outlinePaint.setStrokeWidth(drawPaint.getTextSize() * outlineScale);
				} else {
					outlinePaint.setStrokeWidth(0);
				}
				
				StaticLayout outlineLayout = new StaticLayout(layout.getText(), outlinePaint, layout.getEllipsizedWidth(), layout.getAlignment(), 1.f, 0.f, false);
				
				// The shadow offset is shadowDx and shadowDy times the layout size, and
				// shadowRadius is written back for the cookie. A shadowDy of 0.05 on a 200-pixel
				// layout gives a 10-pixel offset and a radius of 1.0.
				if (rotating) {
					drawPaint.setShadowLayer(10.0f, shadowDx * layout.getWidth(), shadowDy * layout.getHeight(), Color.BLACK);
					shadowRadius = shadowDy * layout.getHeight() / 10.0f;
				} else {
					drawPaint.clearShadowLayer();
				}

				if (effectAmount > 0) {
					StyledTextRenderer.drawBlurredOutline(canvas, layout, effectAmount, effectRadius, outlineWidth2);
				}
								
				int outlineInt = Math.round(outlineWidth2);
				
				canvas.translate(outlineInt, outlineInt);
				
				// The layer grows by the outline on every side and by the shadow offset in its
				// direction, so neither is clipped.
				int saveCount = canvas.saveLayer(-outlineInt + (shadowDx < 0 ? shadowDx : 0) * outlineLayout.getWidth(), -outlineInt + (shadowDy < 0 ? shadowDy : 0) * outlineLayout.getHeight(), layout.getWidth() + outlineInt * 2 + (shadowDx > 0 ? shadowDx : 0) * outlineLayout.getWidth(), layout.getHeight() + outlineInt * 2 + (shadowDy > 0 ? shadowDy : 0) * outlineLayout.getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG  |  Canvas.HAS_ALPHA_LAYER_SAVE_FLAG  |  Canvas.FULL_COLOR_LAYER_SAVE_FLAG | 
																														   Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				
				StyledTextRenderer.drawTextLayers(canvas, layout, outlineLayout);
				canvas.restoreToCount(saveCount);

				// A plain color is drawn only when it has some alpha. A pattern is drawn with the
				// shader and opacity applied for this draw, and the paint's previous alpha and
				// shader are put back afterward.
				if (patternShader == null) {
					TextPaint paint = layout.getPaint();
					int color = paint.getColor();
					if (Color.alpha(color) != 0) {
						layout.draw(canvas);
					}
				} else {
					TextPaint paint = layout.getPaint();
					int prevAlpha = paint.getAlpha();
					Shader prevShader = paint.getShader();
					paint.setAlpha((int) (opacity / 100. * 255.));
					paint.setShader(patternShader);
					layout.draw(canvas);
					paint.setAlpha(prevAlpha);
					paint.setShader(prevShader);
				}
				
				canvas.translate(outlineWidth, outlineWidth);
				
				// The cursor is centered on cursorX at the baseline of its line; a negative x is
				// clamped to 0.
				if (editing && cursorVisible) {
					cursorLine = lineIndex;
					if (cursorX < 0) {
						cursorX = 0;
					}
					canvas.drawText(cursorText, cursorX - cursorWidth / 2, textLayout.getLineBaseline(cursorLine), textPaint);
				}

				// Restores the matrix saved before the translations; the canvas rotation stays in
				// place.
				canvas.restore();

				// Corner bitmaps are centered on the unrotated corners, which the rotated canvas
				// places on the rotated ones.
				if (!editing) {					
					canvas.drawBitmap(cornerBitmap, textBox.left - cornerSize / 2, textBox.top - cornerSize / 2, borderPaint);
					canvas.drawBitmap(cornerBitmap, textBox.right - cornerSize / 2, textBox.top - cornerSize / 2, borderPaint);
					canvas.drawBitmap(cornerBitmap, textBox.left - cornerSize / 2, textBox.bottom - cornerSize / 2, borderPaint);
					canvas.drawBitmap(cornerBitmap, textBox.right - cornerSize / 2, textBox.bottom - cornerSize / 2, borderPaint);
				}

				// undo rotating
				canvas.rotate(-rotation, centerX3, centerY3);
				// rotateHandlePos is already in rotated coordinates, so the lamp is drawn after
				// the rotation is undone.
				if (rotating) {
					canvas.drawBitmap(rotateBitmap, rotateHandlePos.x - rotateBitmap.getWidth() / 2, rotateHandlePos.y - rotateBitmap.getHeight() / 2, rotateHandlePaint);
				}
			}
		}
	}
	
	// keyboard
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// back key ends editing
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	// Only flags change here. keyboardDismissed stops updateLayout from recentering and
        	// keeps the next UP from reopening the keyboard.
        	editing = false;
        	keyboardDismissed = true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

	/**
	 * Set by Back and by a plain MOVE; a tap within tapSlop clears it.
	 */
	private boolean keyboardDismissed;

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	// touches
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event before the switch. getAction is unmasked, so
		// second-finger down and up events match no case below.
		rotationDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		if (event.getPointerCount() == 2) {
			multiTouch = true;
		}
		
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {				
				// The long-press undo timer runs only while editing.
				if (editing && longPressTimer == null) {
					longPressTimer = new Timer();
					longPressTimer.schedule(new TextEditorView$6(this), longPressDelay);
				}
								
				if (event.getPointerCount() == 1) {					
					if (rotating && rotateHandlePos.x - 50 < event.getX() && event.getX() < rotateHandlePos.x + 50 && rotateHandlePos.y - 50 < event.getY() && event.getY() < rotateHandlePos.y + 50) {
						onRotateHandle = true;
					} else {
						onRotateHandle = false;
					}

					if (!onRotateHandle) {
						// A DOWN inside the box places the cursor: the line comes from y, then the
						// alignment offset is applied, then the char is found from x. A touch left
						// of the text start puts the cursor at the line start.
						if (shadowDraw.contains(x, y)) {
							touchX = x;
							touchY = y;
							updateCursorLine((int) (touchY - (textBox.top + textPadding)));
							
							cursorVisible = true;
							invalidate();
							int offset = 0;
							cursorX = 0;
							
							String line = "";
							if (lineIndex < lines.length)
								line = lines[lineIndex];
							
							if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
								if (lineIndex < lines.length)
									offset = (int) (textLayout.getWidth() - textPaint.measureText(line));
								else
									offset = (int) (textLayout.getWidth() - cursorWidth);
							} else if (alignment == Layout.Alignment.ALIGN_CENTER) {
								offset = (int) ((textLayout.getWidth() - textPaint.measureText(line)) / 2);
							}
							
							cursorX = offset;
							
							int delta = (int) (touchX - textBox.left);
							if (delta > offset + textPadding && line.length() != 0) {
								moveCursorToX(delta - textPadding, offset);	
							} else {
								updateCursorPos(0);
							}
						}
						
						// Outside editing, a DOWN in the box starts a drag. While editing, a DOWN
						// outside ends editing. Otherwise a DOWN on a corner starts rotating and
						// scaling.
						if (!editing && shadowDraw.contains(x, y)) {	
							dragging2 = true;
							lastTouchPoint.x = x;
							lastTouchPoint.y = y;
							downX = x;
							downY = y;
							
						} else if (editing && !shadowDraw.contains(x, y)) {
							stopEditing();
						} else {
							keyboardDismissed = false;
							if (cornerTopLeft.contains(x, y) || cornerTopRight.contains(x, y) || cornerBottomLeft.contains(x, y) || cornerBottomRight.contains(x, y)) {
								movingBox = true;
								touchX = x;
								touchY = y;
							}
						}
					}
				}
			}
			break;

			case MotionEvent.ACTION_UP: {
				// Rotation and scale are saved as the baselines for the next gesture.
				cancelLongPressTimer();
				savedRotation = rotation;
				savedScale2 = textScale;

				scalingMode = false;

 				// Taps count only when no second finger was seen.
 				if (!multiTouch) {
 					if (!shadowDraw.contains(x, y) && editing) {
 						stopEditing();
	 					invalidate();
	 					break;
					}
 					
					// A short tap after the keyboard was dismissed allows this tap to reopen it.
					if (Math.abs(x - downX) < tapSlop && Math.abs(y - downY) < tapSlop && keyboardDismissed)
						keyboardDismissed = false;

					if (!keyboardDismissed && !suspended && !movingBox) {
						// An empty box is reset to hint height and opens the keyboard on a tap
						// inside its unrotated bounds. A box with text opens it on a tap inside
						// shadowDraw and also calls onConfirm.
						if (textBuilder.length() <= 0) {
							hintLayout = new StaticLayout(cursorText.subSequence(0, 1), textPaint, minWidth, alignment, 1.0f, 0.0f, false);
							textBox.bottom = textBox.top + hintLayout.getHeight() + textPadding * 2;
							// open keyboard
							if (textBox.contains(x, y)) {
								startEditing(true);
								callback.onCancel();
							}

						} else if (shadowDraw.contains(x, y)) {
							// open keyboard
							startEditing(true);
							callback.onCancel();
							callback.onConfirm();
						}

						refreshLayout();
					}
				}
				
				// Gesture state is cleared on every UP.
				multiTouch = false;
				movingBox = false;
				dragging2 = false;
				lastTouchPoint.negate();
				invalidate();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// start dragging the box
				if ((Math.abs(x - touchX) > moveSlop) && (Math.abs(y - touchY) > moveSlop) && !dragging2) {
					// A move beyond moveSlop on both axes starts a drag. While editing, the
					// position is saved first, so stopEditing's restoreBoxShift finds nothing to
					// move back and the box stays where it is.
					if (editing) {
						savedBottom = textBox.bottom;
						savedLeft = textBox.left;
						stopEditing();
					}
					dragging2 = true;
					lastTouchPoint.x = x;
					lastTouchPoint.y = y;
					cancelLongPressTimer();
				}
					
				if (event.getPointerCount() == 1) {
					// move rotate point
					if (onRotateHandle) {
						// The lamp follows the finger, and the shadow offset is recomputed.
						rotateHandlePos.x = event.getX();
						rotateHandlePos.y = event.getY();
						updateRotationOffsets();
						invalidate();
					} else if (movingBox) {
						// rotate box
						if ((Math.abs(x - touchX) > moveSlop) && (Math.abs(y - touchY) > moveSlop)) {
							// A corner drag sets the rotation to the saved rotation minus the
							// angle swept about the center since the touch start, and scales by
							// the change in distance at the same time.
							setTextRotation(-(RotationGestureDetector.angleBetweenLines(centerX3, centerY3, touchX, touchY, centerX3, centerY3, x, y)  - savedRotation));					
							refreshLayout();
							updateLayout();
							updateCenter();
							contentChanged = true;
							updateScale(x, y);
						}
						
					} else if (scalingMode) {
						updateScale(x, y);
					} else {							
						// A plain move marks the keyboard as dismissed; the box moves only during
						// a single-finger drag.
						keyboardDismissed = true;					
						if (!dragging2 || multiTouch)
							break;
						
						// Box, center and lamp all shift by the finger delta. The saved positions
						// follow, so a later keyboard restore returns here.
						textBox.left += x - lastTouchPoint.x;
						textBox.right += x - lastTouchPoint.x;
						textBox.top += y - lastTouchPoint.y;
						textBox.bottom += y - lastTouchPoint.y;
						centerX3 += x - lastTouchPoint.x;
						centerY3 += y - lastTouchPoint.y;
						
						applyRotation();
						
						rotateHandlePos.x += x - lastTouchPoint.x;
						rotateHandlePos.y += y - lastTouchPoint.y;
						lastTouchPoint.x = x;
						lastTouchPoint.y = y;
						savedBottom = textBox.bottom;
						savedLeft = textBox.left;
						
						updateRotationOffsets();
						
						invalidate();
					}
				}
				break;
			}
		}

		return true;
	}
	
	/**
	 * Stores the figure background color instead of setting the view background.
	 */
	@Override
	public void setBackgroundColor(int color) {
		figureBgColor = color;
	}
	
	/**
	 * Positions and sizes are stored relative to viewRect, so a first draw must have set it. The
	 * font size is textSize over the image height, for example 40 / 800 = 0.05, which
	 * restoreCookie multiplies back.
	 */
	public final Object getCookie() {		
		int lc =  textLayout.getLineCount();
		float tw = textLayout.getWidth();
		float th = textLayout.getHeight();

		// The text origin is the first rotated point of the padded box.
		float roll = substrateShadow.getPoints()[0] - viewRect.left;

		float guideTop = substrateShadow.getPoints()[1] - viewRect.top;
		float fontSize = (float) textSize / (viewRect.height());
		float wr = tw / viewRect.width();
		float hr = th / viewRect.height();
		
		TextCookie cookie = new TextCookie(fontSize, roll / viewRect.width(), guideTop / viewRect.height(), rotation, textBuilder.toString(), 
							  wr, hr, lc, textLayout.getPaint().getTypeface(), textLayout.getPaint().getColor(),
							  alignment, outlineScale, outlineColor, patternId, opacity, shadowDx, shadowDy, shadowRadius, shapeType,
							  drawType, textureId, figureParamA, figureBgColor, figureParamB, textPadding / (textLayout.getHeight() * 1.f), 
							  (textBox.left - viewRect.left) / viewRect.width(),
							  (textBox.top - viewRect.top) / viewRect.height(),
							  (rotateHandlePos.x - viewRect.left) / viewRect.width(),
							  (rotateHandlePos.y - viewRect.top) / viewRect.height(),
							  textAlpha, backgroundAlpha, effectAmount, effectRadius);
		// The font index travels with the cookie, so a Parcel copy finds the same font again.
		cookie.setFontTypefaceId(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"));
		return cookie;
	}
	
	/**
	 * Copies the result bitmap's pixels into a new buffer, renders the current cookie into that
	 * buffer and returns it; the bitmap itself is not written.
	 */
	public final int[] updateMatrix() {
		Bitmap newBitmap = getResultBitmap();
		TextCookie cookie = (TextCookie) getCookie();
		int[] buffer = new int[newBitmap.getWidth() * newBitmap.getHeight()];
		newBitmap.getPixels(buffer, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());		
		StyledTextRenderer stgen = new StyledTextRenderer(buffer, newBitmap.getWidth(), newBitmap.getHeight(), null, cookie);
		stgen.run();
		return buffer;
	}

	int textSize;
	private float textWidth;
	private float maxLineWidth;
	/**
	 * textBuilder split on newlines, with trailing empty strings dropped.
	 */
	private String[] lines;

	/**
	 * Image rect in view coordinates; null until the first onDraw.
	 */
	private Rect viewRect;

	private float centerX3;
	private float centerY3;

	/**
	 * Box rotation in degrees.
	 */
	float rotation;

	TextPaint textPaint;
	/**
	 * The text being edited; the edit field's changes are mirrored into it.
	 */
	StringBuilder textBuilder = new StringBuilder();

	CustomEditText editText;

	/**
	 * While set, the first draw does not start editing, and taps do not open the keyboard.
	 */
	private boolean suspended = false;

	public final float getOutlineScale() {
		return outlineScale;
	}

	/**
	 * Only the suspended flag changes; onDraw keeps drawing either way.
	 */
	public final void resumeDrawing() {
		suspended = false;
	}
	
	public final void suspendDrawing() {
		suspended = true;
	}
	
	public final int getOpacity() {
		return opacity;
	}
	
	public final int getTextAlpha() {
		return textAlpha;
	}
}
