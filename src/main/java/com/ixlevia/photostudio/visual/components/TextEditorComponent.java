/*
 * Editable, movable and rotatable text box drawn over a page area. Typed characters reach it from
 * a 3×3 EditText through the watcher in TextEditorComponent$3, which calls insertText and
 * deleteChars on the StringBuilder text. Each change or draw rebuilds a StaticLayout sized to the
 * widest line and resizes frame around it with 20 px padding on each side, and setAngle then
 * recomputes the rotated transforms and handle hit areas. onDraw renders stroke, shadow, glow,
 * texture and an optional figure background, and onTouchEvent moves, rotates, scales, drags the
 * shadow lamp and places the cursor. getCookie and setCookie convert state to and from a
 * TextCookie as fractions of bounds, so initBounds or setBounds must run before drawing or saving.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.algorithm.StyledTextRenderer;
import com.ixlevia.photostudio.collage.views.RotationGestureDetector;
import com.ixlevia.photostudio.collage.views.RotationListener;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CropTransform;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.visual.ItemSelectionListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import java.util.Timer;

/**
 * Saved as a TEXT component; applyToBitmap renders from the cookie it is given, not from this
 * view's current fields.
 */
public class TextEditorComponent extends ImageView implements RotationListener, ISaveComponent {
	public final static ShapeType DEFAULT_SHAPE_TYPE = ShapeType.NONE;
	/**
	 * An up event that stays within this many pixels of the down point on both axes counts as a
	 * tap, which clears wasMoved so that the tap can start editing.
	 */
	private static float tapTolerance = 2.5f;
	/**
	 * Both X and Y, measured from touchStartX and touchStartY, must exceed this many pixels before
	 * a drag starts moving the box or a corner drag starts rotating and scaling.
	 */
	private static float moveThreshold = 5.0f;
	private final int blinkPeriod = 500;
	private final int padding = 20;
	private final int borderWidth = 1;
	private final float defaultScale = 1.0f;
	/**
	 * The blink task flips this on a Timer thread and onDraw reads it; a touch inside the box
	 * forces it on so the cursor shows at once.
	 */
	boolean cursorVisible = true;
	private ShapeType shapeType = DEFAULT_SHAPE_TYPE;
	private DrawType drawType = DrawType.COLOR;
	/**
	 * Stroke width as a fraction of the text size: onDraw strokes with text size × strokeWidth.
	 */
	private float strokeWidth;
	/**
	 * Width of "T" times strokeWidth, for example 30 px × 0.1 = 3 px; it widens the hit-test frame
	 * on each side and offsets where the text is drawn.
	 */
	private float strokeOffset;
	/**
	 * Shadow offsets as fractions of the layout width and height, set by updateShadowOffset from
	 * the lamp position; onDraw recomputes shadowDistance from shadowDy on every draw.
	 */
	private float shadowDy;
	private float shadowDx;
	private float shadowDistance;
	/**
	 * Frame bottom and left recorded before keyboard moves and drags; restorePosition moves the
	 * box back to them.
	 */
	private float savedBottom;
	private float savedLeft;
	/**
	 * Rotation in degrees about (centerX, centerY); startAngle holds the value from when the
	 * current corner drag began, and the drag's rotation is measured against it.
	 */
	float angle;
	private float startAngle;
	private float lineWidth;
	private float cursorWidth;
	private float maxLineWidth;
	private float startScale = 1.0f;
	/**
	 * Text size divided by baseTextSize; startScale is its value when the current gesture began
	 * and serves as the base for distance scaling.
	 */
	float scale = 1.0f;
	private float downX;
	private float downY;
	private float touchStartX;
	private float touchStartY;
	private float cursorX;
	private float centerX;
	/**
	 * Pixels of distance change that make a scale change of 1.0 in scaleByDistance.
	 */
	private float scaleDistanceFactor = 100;
	private float centerY;
	private boolean cornerDragging;
	private boolean scaling;
	private boolean multiTouch;
	private boolean movedForKeyboard;
	private boolean selected;
	private boolean touchInside;
	private boolean touchEnabled = true;
	private boolean shadowPointDragging;
	private boolean shadowEnabled;
	private boolean editing;
	boolean moving;
	/**
	 * Set by single-pointer drags; while it is set, a release does not start editing and
	 * rebuildLayout stops centering the frame.
	 */
	private boolean wasMoved;
	/**
	 * While true, a tap on the box does not start editing.
	 */
	private boolean editingLocked;
	private Layout.Alignment alignment;
	private final int alignNormal = 0;
	private final int alignOpposite = 1;
	private final int alignCenter = 2;
	private int fillColor;
	private int textAlpha = 255;
	private int strokeAlpha = 255;
	private int selectionColor;
	/**
	 * When secondaryIndex is not negative, getCookie stores it as the font typeface id.
	 */
	private int primaryIndex = -1;
	private int secondaryIndex = -1;
	private int drawnCursorLine;
	/**
	 * cursorLine indexes lines; cursorPosition is the insertion index in text, with one char
	 * counted for each newline.
	 */
	private int cursorLine;
	private int cursorPosition;
	private int backgroundStyle = 0;
	private int backgroundOpacity = 100;
	private int backgroundColor = 0;
	private int strokeColor;
	private int textureId = -1;
	private int textureAlpha = 100;
	private int backgroundTextureId = -1;
	private int minWidth;
	int textSize;
	int baseTextSize;
	private int glowSize;
	private int glowColor;
	/**
	 * Set only for an Activity context; getDefaultBounds reads it.
	 */
	private int[] screenSize;
	private int longPressDelay = 500;
	private Bitmap lightBitmap;
	private Bitmap cornerBitmap;
	private Bitmap backgroundBitmap;
	private Bitmap backgroundTexture;
	/**
	 * Page area in view pixels: onDraw clips to it, and the cookie stores positions and size as
	 * fractions of it.
	 */
	private Rect bounds;
	/**
	 * frameTransform is the frame grown by strokeOffset and rotated, and hit tests use it;
	 * textTransform is the frame inset by 20 px, and getCookie saves its first point as the text
	 * origin.
	 */
	private CropTransform frameTransform;
	private CropTransform cornerTransform;
	private CropTransform textTransform;
	/**
	 * Squares centered on the rotated corners and on the top and bottom edge midpoints, each side
	 * twice the corner bitmap height; a down inside a corner square starts a corner drag.
	 */
	private RectF topLeftArea;
	private RectF topRightArea;
	private RectF bottomLeftArea;
	private RectF bottomRightArea;
	private RectF topCenterArea;
	private RectF bottomCenterArea;
	private String[] lines;
	/**
	 * A 3×3 transparent field added to the window's root view so the soft keyboard has a focused
	 * target; its listeners forward edits to this view.
	 */
	CustomEditText editText;
	/**
	 * textLayout's paint is textPaint itself, so a change to either affects both measuring and
	 * drawing; cursorLayout only supplies the height of an empty box.
	 */
	private StaticLayout textLayout;
	private StaticLayout cursorLayout;
	private ScaleGestureDetector scaleDetector;
	private TextEditorScaleListener scaleListener;
	private RotationGestureDetector rotationDetector;
	TextPaint textPaint;
	private Paint lightPaint;
	private Paint dimPaint;
	private Paint framePaint;
	private Paint clearPaint;
	private Shader textureShader;
	private Context context;
	private Timer blinkTimer;
	private Timer longPressTimer;
	ItemSelectionListener selectionListener;
	EditorInteractionListener callback;
	/**
	 * Lamp position in view coordinates; (-1, -1) means unset, and initBounds replaces it with the
	 * frame center.
	 */
	PointF shadowPoint = new PointF(-1, -1);
	private PointF lastTouch = new PointF();
	/**
	 * Unrotated box in view coordinates; rebuildLayout keeps it 40 px wider and taller than the
	 * text, which is drawn 20 px in from the left and top.
	 */
	RectF frame = new RectF();
	private RectF figureRect = new RectF();
	/**
	 * Holds the text; the input field's content only mirrors it and feeds changes in.
	 */
	StringBuilder text = new StringBuilder();
	private EditorListener editorListener;
	private TextWatcher textWatcher;

	public TextEditorComponent(Context context) {
		super(context);
		init(context);
	}

	public TextEditorComponent(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init(context);
	}

	public TextEditorComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * When the color, forced fully opaque, is not one that ColorPicker accepts, only the stored
	 * setting is replaced; fillColor keeps its value, and init reads the replacement the next time
	 * it runs.
	 */
	private void checkFillColor() {
		if (!ColorPicker.isValidColor(this.fillColor | 0xff000000))
			PSApplication.getInstance().getSettings().putString("COLLAGE_TEXT_EDITOR_FILL_COLOR", String.valueOf(-4041728));
	}

	/**
	 * The layout must be rebuilt before the transforms, because setAngle reads the frame that
	 * rebuildLayout resizes.
	 */
	final void refresh() {
		if (this.text.length() >= 0) {
			rebuildLayout();
			updateTransforms();
		}
	}

	/**
	 * Sizes the frame from the text: the width is the widest line, at least one cursor wide, plus
	 * 40, and the top sits above the fixed bottom by the layout height plus 40, so the box grows
	 * upwards. Example: a 100 px line in bounds 1080 px wide, while editing and not dragged, gives
	 * width 140, left 470 and right 610. In every other case the left edge stays put and only the
	 * right edge moves.
	 */
	final void rebuildLayout() {
		if (this.text != null) {
			this.lineWidth = this.textPaint.measureText(this.text.toString());
			this.cursorWidth = this.textPaint.measureText("|");
			// Trailing newlines produce no empty entries here.
			this.lines = this.text.toString().split("\n");
			this.maxLineWidth = 0.0F;
			for (int i = 0; i < this.lines.length; i++) {
				this.lineWidth = this.textPaint.measureText(this.lines[i]);
				if (this.lineWidth > this.maxLineWidth)
					this.maxLineWidth = this.lineWidth;
			}
			// Empty text still gets a box one cursor wide.
			if (this.cursorWidth > this.maxLineWidth)
				this.maxLineWidth = this.cursorWidth;

			int width = (int) this.maxLineWidth + 40;
			if ((width < this.bounds.width()) && (!this.wasMoved) && (this.editing)) {
				this.frame.right = this.bounds.width() / 2 + width / 2;
				this.frame.left = this.bounds.width() / 2 - width / 2;
			} else {
				this.frame.right = (width + this.frame.left);
			}
			// While editing, the left edge chosen here becomes the one restorePosition returns to.
			if (this.editing) {
				this.savedLeft = this.frame.left;
			}
			// The layout width is the widest line, so alignment shifts shorter lines within it.
			this.textLayout = new StaticLayout(this.text.subSequence(0, this.text.length()), this.textPaint,
					(int) this.maxLineWidth, this.alignment, 1.0F, 0.0F, false);
			this.frame.top = (this.frame.bottom - this.textLayout.getHeight() - 40.0F);
		}
	}

	/**
	 * Screen size minus the bottom menu height; it needs screenSize, which only an Activity
	 * context sets.
	 */
	private Rect getDefaultBounds() {
		return new Rect(0, 0, this.screenSize[0],
				this.screenSize[1] - getResources().getDimensionPixelSize(R.dimen.bottom_menu_size));
	}

	/**
	 * Calling setAngle with the current angle leaves the lamp alone and only recomputes the
	 * transforms and handle areas from the frame.
	 */
	private void updateTransforms() {
		setAngle(this.angle);
	}

	// Grows or shrinks the text until the longest line fills the current layout width
	private void fitTextSize() {
		// The width comes from the current layout, which this method does not rebuild; a width of
		// 0 or an empty longest line skips fitting.
		int width = this.textLayout.getWidth();
		this.lines = this.text.toString().split("\n");
		String longest = "";
		for (int j = 0; j < this.lines.length; j++)
			if (this.lines[j].length() > longest.length())
				longest = this.lines[j];
		if ((width != 0) && (longest.length() > 0)
				&& (this.textPaint.measureText(longest) >= width))
			while (this.textPaint.measureText(longest) >= width) {
				// Each 0.01 step is truncated to an int size, so several steps can pass before
				// textSize changes; this loop ends with the longest line just narrower than the
				// width.
				this.scale -= 0.01F;
				this.textSize = (int) (this.baseTextSize * this.scale);
				this.textPaint.setTextSize(this.textSize);
			}
		else if ((width != 0) && (longest.length() > 0)
				&& (this.textPaint.measureText(longest) <= width))
			while (this.textPaint.measureText(longest) <= width) {
				// This loop ends with the longest line just wider than the width.
				this.scale += 0.01F;
				this.textSize = (int) (this.baseTextSize * this.scale);
				this.textPaint.setTextSize(this.textSize);
			}
	}

	/**
	 * The field is nulled even if cancel throws, because ACTION_DOWN only schedules a new long
	 * press while the field is null.
	 */
	private void cancelLongPressTimer() {
		if (this.longPressTimer != null)
			try {
				this.longPressTimer.cancel();
			} catch (Exception e) {
			} finally {
				this.longPressTimer = null;
			}
	}

	/**
	 * Rotates about the current frame center, so the frame must be in place before the call;
	 * rotating by a degrees and then by -a returns the point.
	 */
	private PointF rotatePoint(PointF point, float degrees) {
		PointF result = new PointF();
		float coordinates[] = new float[2];
		coordinates[0] = point.x;
		coordinates[1] = point.y;
		Matrix matrix = new Matrix();
		matrix.preRotate(degrees, this.frame.centerX(),
				this.frame.centerY());
		matrix.mapPoints(coordinates);
		result.x = coordinates[0];
		result.y = coordinates[1];
		return result;
	}

	// Scales by how far the touch moved away from the center compared to where it started
	private void scaleByDistance(float x, float y) {
		// Example: the touch started 100 px from the center and is now 150 px away, so delta is 50
		// / 100 = 0.5 and the scale becomes startScale + 0.5; the selection listener then receives
		// the new percent.
		float startDistance = (float) Math.sqrt(Math.pow(this.touchStartX - this.centerX, 2.0D)
				+ Math.pow(this.touchStartY - this.centerY, 2.0D));
		float delta = ((float) Math.sqrt(Math.pow(x - this.centerX, 2.0D)
				+ Math.pow(y - this.centerY, 2.0D)) - startDistance) / this.scaleDistanceFactor;
		this.scaleListener.setTextScale(delta + this.startScale);
		if (this.selectionListener != null)
			this.selectionListener.onItemSelected(getScalePercent());
	}

	/**
	 * Walks the cursor line char by char from the alignment offset, updating cursorX and
	 * cursorPosition after each char, and stops at the first char whose right edge reaches x.
	 * Example: offset 0, chars 10 px wide, x 15: after the first char 10 < 15 so it goes on, after
	 * the second 20 stops it, and the cursor lands after the second char. An x past the end of the
	 * line leaves the cursor at the line end.
	 */
	private void placeCursorAt(int x, int offset) {
		float position = offset;
		if (this.cursorLine < this.lines.length)
			for (int j = 0; j < this.lines[this.cursorLine].length(); j++) {
				char c1 = this.lines[this.cursorLine].charAt(j);
				position += this.textPaint
						.measureText(String.valueOf(c1));
				this.cursorX = position;
				updateCursorPosition(1 + j);
				if (position < x)
					continue;
				break;
			}
	}

	/**
	 * Settings are read first, the corner bitmap and transforms are built before setAngle(0) reads
	 * them, and the input field is attached only for an Activity context.
	 */
	private void init(Context context) {
		this.fillColor = PSApplication.getInstance().getSettings().getInt("COLLAGE_TEXT_EDITOR_FILL_COLOR");
		checkFillColor();
		this.context = context;
		if (context instanceof Activity) {
			this.screenSize = PSApplication.getScreenSize((Activity) context);
		}
		this.lightBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.lighton);
		this.rotationDetector = new RotationGestureDetector(this);
		this.scaleListener = new TextEditorScaleListener(this, (byte) 0);
		this.scaleDetector = new ScaleGestureDetector(this.context, this.scaleListener);
		this.framePaint = new Paint();
		this.framePaint.setStrokeWidth(1.0F);
		this.framePaint.setStyle(Paint.Style.STROKE);
		this.framePaint.setColor(-1);
		this.framePaint.setAntiAlias(true);
		this.selectionColor = getResources().getColor(R.color.selection_color);
		this.baseTextSize = getResources().getDimensionPixelSize(
				R.dimen.configuration_component_size);
		this.textSize = this.baseTextSize;
		this.textPaint = new TextPaint();
		this.textPaint.setColor(this.fillColor);
		this.textPaint.setTextSize(this.textSize);
		this.textPaint.setAntiAlias(true);
		setFocusableInTouchMode(true);
		this.cursorWidth = this.textPaint.measureText("|");
		this.minWidth = ((int) (60.0F + this.cursorWidth));
		setAlignment(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT_ALIGN"));
		// A zero-width empty layout makes fitTextSize do nothing until real text has been laid
		// out.
		this.textLayout = new StaticLayout("", this.textPaint, 0, this.alignment,
				0.0F, 0.0F, false);
		// A layout holding a lone cursor gives the height of an empty box.
		this.cursorLayout = new StaticLayout("|".subSequence(0, 1), this.textPaint, this.minWidth,
				this.alignment, 1.0F, 0.0F, false);
		this.cornerBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.crop_coner);
		this.cornerTransform = new CropTransform();
		this.frameTransform = new CropTransform();
		this.textTransform = new CropTransform();
		this.topLeftArea = new RectF();
		this.topRightArea = new RectF();
		this.bottomLeftArea = new RectF();
		this.bottomRightArea = new RectF();
		this.topCenterArea = new RectF();
		this.bottomCenterArea = new RectF();
		// With the angle already 0, this only fills the transforms and handle areas.
		setAngle(0.0F);
		this.dimPaint = new Paint();
		this.dimPaint.setStyle(Paint.Style.FILL);
		this.dimPaint.setColor(-16777216);
		this.dimPaint.setAlpha(80);
		this.dimPaint.setAntiAlias(true);
		// SRC_OUT paints the dim only where the destination is transparent. clearPaint below uses
		// SRC_IN with a transparent color, which makes whatever it covers transparent, so drawing
		// the frame with it cuts the box out of the dim.
		this.dimPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_OUT));
		this.clearPaint = new Paint();
		this.clearPaint.setStyle(Paint.Style.FILL);
		this.clearPaint.setColor(0);
		this.clearPaint.setAntiAlias(true);
		this.clearPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_IN));
		this.lightPaint = new Paint();
		this.lightPaint.setColor(-256);
		// The watcher is kept in textWatcher so that setCookie can detach it while it sets the
		// field's text.
		this.editText = new CustomEditText(this.context);
		this.editText.setSingleLine(false);
		this.editText.setImeOptions(1073741824);
		this.editText.setInputType(524288);
		this.editText
				.setOnEditorActionListener(new TextEditorComponent$1(this));
		this.editText.setOnKeyListener(new TextEditorComponent$2(this));
		this.editText.addTextChangedListener(this.textWatcher = new TextEditorComponent$3(this));
		this.editText.setVisibility(View.VISIBLE);
		this.editText.setLayoutParams(new RelativeLayout.LayoutParams(3, 3));
		this.editText.setBackgroundColor(Color.TRANSPARENT);
		if ((this.context != null) && ((this.context instanceof Activity))) {
			ViewGroup rootView = (ViewGroup) ((Activity) this.context)
					.getWindow().getDecorView().getRootView();
			rootView.addView(this.editText);
		}
		if (Build.VERSION.SDK_INT >= 15)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	// Shifts the shadow light point away from or towards the frame center in unrotated coordinates
	static void moveShadowPoint(TextEditorComponent component, int deltaY, int deltaX, int width, int height) {
		// Each axis moves by its delta times the lamp's distance from the center divided by width
		// or height, and the sign makes a positive delta pull the lamp towards the center.
		// Example: with the lamp 50 px right of center and width 200, the ratio is 0.25 and deltaX
		// 8 moves the lamp 2 px left. deltaY comes before deltaX in the parameters.
		float ratioX = Math.abs(component.frame.centerX() - component.shadowPoint.x) / width;
		float ratioY = Math.abs(component.frame.centerY() - component.shadowPoint.y) / height;
		PointF point = component.rotatePoint(component.shadowPoint, -component.angle);
		float x = point.x;
		point.x = ratioX * (!(component.frame.centerX() > point.x) ? -deltaX : deltaX) + x;
		point.y += ratioY * (!(component.frame.centerY() > point.y) ? -deltaY : deltaY);
		component.shadowPoint = component.rotatePoint(point, component.angle);
	}

	static void stopMoving(TextEditorComponent component) {
		component.moving = false;
	}

	private void findCursorLine(int y) {
		int lineHeight = this.textLayout.getHeight()
				/ this.textLayout.getLineCount();
		for (int j = 1; j <= this.textLayout.getLineCount(); j++) {
			if (y > lineHeight * j)
				continue;
			this.cursorLine = (-1 + j);
			break;
		}
	}

	/**
	 * Adds the length of each earlier line, plus one for its newline, to offset. Example: lines
	 * "ab" and "cde" with cursorLine 1 and offset 2 give 3 + 2 = 5.
	 */
	private void updateCursorPosition(int offset) {
		int k = 0;
		if (this.lines.length > 0)
			for (int m = 0; (m < this.cursorLine) && (m < this.lines.length); m++)
				k += 1 + this.lines[m].length();
		this.cursorPosition = (offset + k);
	}

	private void updateCursorX(int position) {
		int offset = 0;
		this.cursorX = 0.0F;
		if (position > 0)
			for (int m = 0; m < this.cursorLine; m++)
				position -= 1 + this.lines[m].length();
		// lines is null until the first rebuildLayout, as when setAlignment runs from init with
		// position 0; in that case only cursorX is reset.
		if (this.lines != null) {
			float width;
			if (this.lines.length > this.cursorLine)
				width = this.textPaint.measureText(this.lines[this.cursorLine]
						.subSequence(0, position).toString());
			else
				width = 0.0F;
			this.cursorX = (this.lines.length > this.cursorLine) && (width == 0.0F)
					? this.textPaint.measureText(this.lines[this.cursorLine]) : width;
			if (this.alignment == Layout.Alignment.ALIGN_OPPOSITE) {
				if (this.cursorLine >= this.lines.length) {
					offset = (int) (this.textLayout.getWidth() - this.cursorWidth);
				} else {
					int i = (int) (this.textLayout.getWidth() - this.textPaint
							.measureText(this.lines[this.cursorLine]));
					if (i >= 0)
						offset = i;
				}
			} else if (this.alignment == Layout.Alignment.ALIGN_CENTER) {
				if (this.cursorLine >= this.lines.length) {
					// Past the last line, the center offset applies only when the previous char is
					// a newline, which puts the cursor at mid-width on the new empty line.
					if ((this.cursorPosition > 0)
							&& (String.valueOf(this.text
									.charAt(-1 + this.cursorPosition)).equals("\n")))
						offset = this.textLayout.getWidth() / 2;
				} else {
					int i = (int) ((this.textLayout.getWidth() - this.textPaint
							.measureText(this.lines[this.cursorLine])) / 2.0F);
					if (i >= 0)
						offset = i;
				}
			}
			this.cursorX = (offset + this.cursorX);
		}
	}

	/**
	 * rebuildLayout runs after the move and, while editing and not dragged, may center the frame
	 * on bounds again; the center and transforms are updated last because both read the new frame.
	 */
	public final void centerHorizontally() {
		if (this.bounds == null)
			this.bounds = getDefaultBounds();
		float width = this.frame.width();
		this.frame.left = (this.bounds.left + this.bounds.width() / 2 - width / 2.0F);
		this.frame.right = (width + this.frame.left);
		rebuildLayout();
		updateCenter();
		setAngle(this.angle);
		invalidate();
	}

	/**
	 * rebuildLayout recomputes the top from the new bottom, which keeps the height just set.
	 */
	public final void centerVertically() {
		if (this.bounds == null)
			this.bounds = getDefaultBounds();
		float height = this.frame.height();
		this.frame.top = (this.bounds.top + this.bounds.height() / 2 - height / 2.0F);
		this.frame.bottom = (height + this.frame.top);
		rebuildLayout();
		updateCenter();
		setAngle(this.angle);
		invalidate();
	}

	public final int getTextureId() {
		return this.textureId;
	}

	public final DrawType getDrawType() {
		return this.drawType;
	}

	/**
	 * May rewrite the stored fill color setting as a side effect.
	 */
	public final int getFillColor() {
		checkFillColor();
		return this.fillColor;
	}

	public final int getTextAlpha() {
		return this.textAlpha;
	}

	public final int getBackgroundOpacity() {
		return this.backgroundOpacity;
	}

	public final int getBackgroundTextureId() {
		return this.backgroundTextureId;
	}

	public final int getBackgroundColor() {
		return this.backgroundColor;
	}

	public final int getStrokeAlpha() {
		return this.strokeAlpha;
	}

	public final boolean isComponentSelected() {
		return this.selected;
	}

	/**
	 * Unlike stopEditing, this leaves the blink timer and the keyboard as they are.
	 */
	public final void clearEditing() {
		this.editing = false;
		invalidate();
	}

	public final Bitmap getBackgroundBitmap() {
		return this.backgroundBitmap;
	}

	/**
	 * Only left and bottom move here; the next rebuildLayout sets right from left and top from
	 * bottom, so the box ends up 40 px right and 80 px down unless it is re-centered while
	 * editing.
	 */
	public final void shiftFrame() {
		this.frame.left += 40.0F;
		this.frame.bottom += 80.0F;
		invalidate();
	}

	public final int getPrimaryIndex() {
		return this.primaryIndex;
	}

	public final int getSecondaryIndex() {
		return this.secondaryIndex;
	}

	/**
	 * Recycles both bitmaps and detaches the input field; drawing afterwards would use recycled
	 * bitmaps, so call this only once the view is finished with.
	 */
	public final void release() {
		this.cornerBitmap.recycle();
		this.lightBitmap.recycle();
		if (this.editText.getParent() instanceof ViewGroup) {
			((ViewGroup) this.editText.getParent()).removeView(this.editText);
		}
		if (this.backgroundTexture != null) {
			this.backgroundTexture.recycle();
			this.backgroundTexture = null;
		}
		if (this.backgroundBitmap != null) {
			this.backgroundBitmap.recycle();
			this.backgroundBitmap = null;
		}
	}

	public final boolean isMovedForKeyboard() {
		return this.movedForKeyboard;
	}

	/**
	 * Stores everything relative to bounds, which must be set. Example: bounds 1000 px tall,
	 * baseTextSize 50 and scale 2 give font size 0.1. The text origin is the rotated top-left of
	 * the box inset by 20 px, and the padding is saved as 20 divided by the layout height.
	 */
	@Override
	public final Object getCookie() {
		int lineCount = this.textLayout.getLineCount();
		float widthRatio = (float) this.textLayout.getWidth() / this.bounds.width();
		float heightRatio = (float) this.textLayout.getHeight() / this.bounds.height();
		TextCookie cookie = new TextCookie(this.baseTextSize * this.scale / this.bounds.height(),
				(this.textTransform.getPoints()[0] - this.bounds.left) / this.bounds.width(),
				(this.textTransform.getPoints()[1] - this.bounds.top) / this.bounds.height(), this.angle,
				this.text.toString(), widthRatio, heightRatio, lineCount, this.textLayout
						.getPaint().getTypeface(), this.textLayout.getPaint().getColor(),
				this.alignment, this.strokeWidth, this.strokeColor, this.textureId, this.textureAlpha, this.shadowDx,
				this.shadowDy, this.shadowDistance, this.shapeType, this.drawType, this.backgroundTextureId,
				this.backgroundStyle, this.backgroundColor, this.backgroundOpacity, 20.0F
						/ this.textLayout.getHeight(), this.frame.left / this.bounds.width(),
				this.frame.top / this.bounds.height(), this.shadowPoint.x / this.bounds.width(),
				this.shadowPoint.y / this.bounds.height(), this.textAlpha, this.strokeAlpha, this.glowSize,
				this.glowColor);
		// The font index travels with the cookie, so a Parcel copy finds the same font again.
		if (this.secondaryIndex >= 0) {
			cookie.setFontTypefaceId(this.secondaryIndex);
		}
		return cookie;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * The offset uses the width of "T" at the current text size, for example 30 px × 0.1 = 3 px; a
	 * later size change does not update it until this runs again.
	 */
	public final void setStrokeWidth(float strokeWidth) {
		this.strokeOffset = this.textLayout.getPaint().measureText("T") * strokeWidth;
		this.strokeWidth = strokeWidth;
	}

	/**
	 * -1 removes the shader so that onDraw uses the plain fill color; any other id tiles the
	 * TextureManager bitmap in both directions. setFillColor also clears the shader.
	 */
	public final void setTexture(int textureId) {
		this.textureId = textureId;
		if (this.textureId != -1) {
			Bitmap bitmap = TextureManager.getInstance().getBitmap(textureId);
			this.textureShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
		} else {
			this.textureShader = null;
		}
	}

	/**
	 * Places an empty, cursor-sized box centered on bounds, minWidth wide and as tall as the
	 * cursor plus 40. If that left edge would be negative, the box goes to the view's center and
	 * the rect's right and bottom are set to the view size; the Rect is stored, not copied, so the
	 * caller sees that change. The lamp is placed at the frame center only while it is still
	 * unset.
	 */
	public final void initBounds(Rect rect) {
		if (rect == null)
			rect = getDefaultBounds();
		this.bounds = rect;
		this.frame.left = (this.bounds.left + (this.bounds.right - this.bounds.left) / 2
				- this.minWidth / 2);
		if (this.frame.left < 0.0F) {
			this.frame.left = (getWidth() / 2);
			this.frame.top = (getHeight() / 2 - this.cursorLayout.getHeight() / 2);
			this.bounds.right = (getWidth());
			this.bounds.bottom = (getHeight());
		} else {
			this.frame.top = (this.bounds.top + (this.bounds.height() / 2 - this.cursorLayout
					.getHeight() / 2));
			this.frame.bottom = (this.frame.top + this.cursorLayout.getHeight() + 40.0F);
			this.frame.right = (this.frame.left + this.minWidth);
		}
		this.savedBottom = this.frame.bottom;
		this.savedLeft = this.frame.left;
		if ((this.shadowPoint.x == -1.0F) && (this.shadowPoint.y == -1.0F)) {
			this.shadowPoint.x = this.frame.centerX();
			this.shadowPoint.y = this.frame.centerY();
			updateShadowOffset();
		}
	}

	/**
	 * Sets the typeface on textPaint, which textLayout shares; the box resizes on the next
	 * rebuild.
	 */
	public final void setTypeface(Typeface typeface) {
		this.textLayout.getPaint().setTypeface(typeface);
		invalidate();
	}

	public final void setCookie(TextCookie cookie, boolean applyText) {
		setCookie(cookie, applyText, -1);
	}

	public final void setCookie(TextCookie cookie, boolean applyText, int limit) {
		setCookie(cookie, applyText, limit, true);
	}

	/**
	 * Works in three modes. With applyText, the text, size, position and angle come from the
	 * cookie. With a limit, the text stays, the size is refit if the typeface changed, and the box
	 * is kept inside limit. Otherwise only the size is taken. Styling and shadow are applied in
	 * every mode. bounds must be set, and applyText also needs a callback.
	 */
	public final void setCookie(TextCookie cookie, boolean applyText,
						int limit, boolean centered) {
		Typeface typeface = cookie.getTypeface();
		boolean sameTypeface = this.textLayout.getPaint().getTypeface() == typeface;
		setTypeface(typeface);
		PSApplication.getInstance().getSettings()
				.putString("TEXT_EDITOR_FONT", String.valueOf(cookie.getFontTypefaceId()));
		if (applyText) {
			// Example: font size 0.05 on bounds 1200 px tall gives textSize 60, and with
			// baseTextSize 40 the scale becomes 1.5.
			this.textSize = (int) (cookie.getFontSize() * this.bounds.height());
			this.textPaint.setTextSize(this.textSize);
			this.scale = ((float) this.textSize / this.baseTextSize);
			this.cursorLayout = new StaticLayout("|", this.textPaint, this.minWidth,
					this.alignment, 1.0F, 0.0F, false);
			this.text.delete(0, this.text.length());
			this.text.append(cookie.getText());
			// The watcher is detached while the field is set, so the restore is not fed back here
			// as an insert or a delete.
			this.editText.removeTextChangedListener(this.textWatcher);
			this.editText.setText(this.text);
			this.editText.setSelection(this.editText.length());
			this.editText.addTextChangedListener(this.textWatcher);
			rebuildLayout();
			// Restores that are not centered place the top-left from the cookie's fractions; the
			// width here is the whole text measured as a single line until the next rebuild.
			if (!centered) {
				this.frame.left = (cookie.getTextLeft() * this.bounds.width() + this.bounds.left);
				this.frame.top = (cookie.getTextTop() * this.bounds.height() + this.bounds.top);
				this.frame.right = (this.frame.left + this.textPaint
						.measureText(this.text.toString()));
				this.frame.bottom = (this.frame.top + this.textLayout.getHeight() + 40.0F);
			} else {
				float width = this.textPaint.measureText(this.text.toString());
				float height = this.textLayout.getHeight() + 40;
				this.frame.left = ((this.bounds.width() - width) / 2.0F);
				this.frame.top = ((this.bounds.height() - height) / 2.0F);
				this.frame.right = (this.frame.left + this.textPaint
						.measureText(this.text.toString()));
				this.frame.bottom = (this.frame.top + this.textLayout.getHeight() + 40.0F);
			}
			updateCenter();
			setAngle(cookie.getRotateAngle());
			this.startAngle = this.angle;
			// Needs callback to be set; it reports whether the restored text had more than one
			// line.
			this.callback.onFocusChanged(cookie.getLinesCount() > 1);
		} else if (limit != -1) {
			if (!sameTypeface)
				fitTextSize();
			// In landscape the box is pulled left so that its text ends at limit, with the padding
			// past it; in portrait only the bottom is clamped, and rebuildLayout then moves the
			// top with it.
			if (PSApplication.isLandscape()) {
				if (this.frame.right > limit)
					this.frame.left = (limit - this.maxLineWidth - 20.0F);
			} else if (this.frame.bottom > limit)
				this.frame.bottom = limit;
		} else {
			this.textSize = (int) (cookie.getFontSize() * this.bounds.height());
			this.textPaint.setTextSize(this.textSize);
			this.scale = ((float) this.textSize / this.baseTextSize);
		}

		// Alignment is taken without updating the cursor or the stored setting, unlike
		// setAlignment.
		this.alignment = cookie.getAlignment();
		this.strokeWidth = cookie.getBorderSize();
		setStrokeWidth(this.strokeWidth);
		this.strokeColor = cookie.getBorderColor();
		this.textureId = cookie.getTextureId();
		setBackgroundTextureId(cookie.getBackgroundTextureId());
		// setFillColor clears the shader, so only one of texture and color is applied.
		if (this.textureId != -1)
			setTexture(this.textureId);
		else
			setFillColor(cookie.getColor());
		this.textureAlpha = cookie.getTextureAlpha();
		this.textAlpha = cookie.getColorAlpha();
		this.strokeAlpha = cookie.getBorderColorAlpha();
		this.shadowDx = cookie.getShadowXRatio();
		this.shadowDy = cookie.getShadowYRatio();
		this.shadowDistance = cookie.getShadowSize();
		// Without a callback, the shadow ratios are set but the lamp is neither placed nor
		// enabled.
		if (this.callback != null) {
			if (this.shadowDistance != 0.0F) {
				this.callback.onVisibilityChanged(true);
				this.shadowEnabled = true;
				this.shadowPoint.x = (cookie.getLampX() * this.bounds.width());
				this.shadowPoint.y = (cookie.getLampY() * this.bounds.height());
				// Centered restores keep the lamp's offset from the text's saved top-left.
				// Example: saved left 100 px and lamp at 150 px give dx -50, so the lamp lands 50
				// px right of the new frame.left.
				if ((applyText) && (centered)) {
					float dx = cookie.getTextLeft() * this.bounds.width()
							- this.shadowPoint.x;
					float dy = cookie.getTextTop() * this.bounds.height()
							- this.shadowPoint.y;
					this.shadowPoint.x = (this.frame.left - dx);
					this.shadowPoint.y = (this.frame.top - dy);
				}
			} else {
				this.callback.onVisibilityChanged(false);
				setShadowEnabled(false);
				resetShadow();
			}
		}

		this.shapeType = cookie.getShapeType();
		this.drawType = cookie.getDrawType();
		this.backgroundStyle = cookie.getBackgroundBlurRadius();
		this.backgroundColor = cookie.getBackgroundColor();
		this.backgroundOpacity = cookie.getBackgroundOpacity();
		invalidate();
	}

	public final void setEditorListener(EditorListener editorListener) {
		this.editorListener = editorListener;
	}

	public final void setDrawType(DrawType drawType) {
		this.drawType = drawType;
	}

	/**
	 * A full-width figure on an unrotated box is laid out and recentered at once; other shapes
	 * wait for the next draw.
	 */
	public final void setShapeType(ShapeType shapeType) {
		this.shapeType = shapeType;
		if ((this.shapeType == ShapeType.FULL_WIDTH_FIGURE)
				&& (this.angle == 0.0F)) {
			rebuildLayout();
			updateCenter();
		}
		invalidate();
	}

	public final void setSelectionListener(ItemSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public final void setCallback(EditorInteractionListener callback) {
		this.callback = callback;
	}

	/**
	 * A newline is inserted only after a char that is not a newline, so a leading newline or an
	 * empty line is refused, though the multiline check still runs. Example: "ab" with the cursor
	 * at 2 becomes "ab\n" with cursorLine 1.
	 */
	public final void insertText(String value) {
		if (value.equals("\n")) {
			if ((this.cursorPosition > 0) && (this.text.length() > 0)
					&& (!String.valueOf(this.text.charAt(-1 + this.cursorPosition)).equals("\n"))) {
				this.text.insert(this.cursorPosition, value);
				this.lines = this.text.toString().split("\n");
				this.cursorX = 0.0F;
				this.cursorLine = (1 + this.cursorLine);
				refresh();
				// Opposite and center alignment put the cursor at the new line's aligned start:
				// layout width minus line width for opposite, and half of that for center.
				if (this.alignment == Layout.Alignment.ALIGN_OPPOSITE) {
					if (this.cursorLine < this.lines.length)
						this.cursorX = ((int) (this.textLayout.getWidth() - this.textPaint
								.measureText(this.lines[this.cursorLine])));
					else
						this.cursorX = this.textLayout.getWidth();
				} else if (this.alignment == Layout.Alignment.ALIGN_CENTER) {
					if (this.cursorLine < this.lines.length)
						this.cursorX = ((int) ((this.textLayout.getWidth() - this.textPaint
								.measureText(this.lines[this.cursorLine])) / 2.0F));
					else
						this.cursorX = this.textLayout.getWidth() / 2;
				}

				// updateCursorPosition(0) then recomputes the position from the line lengths,
				// which puts it at the start of the new line.
				this.cursorPosition = (1 + this.cursorPosition);
				updateCursorPosition(0);
			}
			if ((this.callback != null) && (isMultiline())) {
				this.callback.onFocusChanged(true);
			}
		} else if (this.alignment == Layout.Alignment.ALIGN_NORMAL) {
			this.text.insert(this.cursorPosition, value);
			this.lines = this.text.toString().split("\n");
			// Left-aligned: the cursor just advances by the width of the text inserted.
			this.cursorX = (this.textPaint.measureText(value) + this.cursorX);
			this.cursorPosition += value.length();
		} else {
			// Other alignments lay out first, because the cursor's offset depends on the new
			// layout width.
			this.text.insert(this.cursorPosition, value);
			this.lines = this.text.toString().split("\n");
			refresh();
			updateCursorX(this.cursorPosition + value.length());
			this.cursorPosition += value.length();
		}
		refresh();
		invalidate();
	}

	public final void setShadowEnabled(boolean enabled) {
		if (enabled) {
			this.shadowPoint.x = (this.frame.centerX());
			this.shadowPoint.y = (this.frame.centerY() - this.lightBitmap.getHeight());
			updateShadowOffset();
		}
		this.shadowEnabled = enabled;
		invalidate();
	}

	/**
	 * Subtracts the gesture's angle, then rebuilds and recenters so the pivot follows the frame.
	 */
	@Override
	public final boolean onRotate(RotationGestureDetector rotationGestureDetector) {
		this.moving = false;
		setAngle(this.angle - rotationGestureDetector.getAngle());
		refresh();
		rebuildLayout();
		updateCenter();
		invalidate();
		return true;
	}

	/**
	 * Copies the bitmap's pixels into a row-major array of width × height, hands the array and the
	 * cookie to StyledTextRenderer, and returns the array; the bitmap is only read here.
	 */
	@Override
	public final int[] applyToBitmap(Bitmap bitmap, Object cookie) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		new StyledTextRenderer(pixels, bitmap.getWidth(), bitmap.getHeight(), null, (TextCookie) cookie).run();
		return pixels;
	}

	/**
	 * A changed angle rotates the lamp by the difference about the frame center so it turns with
	 * the box; the transforms and handle areas are recomputed on every call. getPoints() is read
	 * as x, y pairs in the order top-left, top-right, bottom-right, bottom-left. Example: a corner
	 * bitmap 40 px tall gives hit squares of 80 × 80 px.
	 */
	public final void setAngle(float angle) {
		if (this.angle != angle) {
			this.shadowPoint = rotatePoint(this.shadowPoint, angle - this.angle);
			this.angle = angle;
			updateShadowOffset();
		}
		RectF expanded = new RectF(this.frame);
		expanded.left -= this.strokeOffset;
		expanded.top -= this.strokeOffset;
		expanded.right += this.strokeOffset;
		expanded.bottom += this.strokeOffset;
		this.frameTransform.setRect(expanded);
		this.frameTransform.setCenter(this.centerX, this.centerY);
		this.cornerTransform.setBounds(this.frame.left - this.cornerBitmap.getHeight(),
				this.frame.top - this.cornerBitmap.getHeight(),
				this.frame.left, this.frame.top);
		this.cornerTransform.setCenter(this.frame.left + (this.frame.right - this.frame.left)
				/ 2.0F, this.frame.top
				+ (this.frame.bottom - this.frame.top) / 2.0F);
		this.frameTransform.setAngle(this.angle);
		this.cornerTransform.setAngle(this.angle);
		// The text box is the frame inset by the 20 px padding, and getCookie saves its first
		// point.
		this.textTransform.setBounds(this.frame.left + 20.0F, this.frame.top + 20.0F, this.frame.right
				- 20.0F, this.frame.bottom - 20.0F);
		this.textTransform.setCenter(this.centerX, this.centerY);
		this.textTransform.setAngle(this.angle);
		this.topLeftArea.set(this.frameTransform.getPoints()[0] - this.cornerBitmap.getHeight(),
				this.frameTransform.getPoints()[1] - this.cornerBitmap.getHeight(),
				this.frameTransform.getPoints()[0] + this.cornerBitmap.getHeight(), this.frameTransform.getPoints()[1]
						+ this.cornerBitmap.getHeight());
		this.topRightArea.set(this.frameTransform.getPoints()[2] - this.cornerBitmap.getHeight(),
				this.frameTransform.getPoints()[3] - this.cornerBitmap.getHeight(), this.frameTransform.getPoints()[2]
						+ this.cornerBitmap.getHeight(), this.frameTransform.getPoints()[3]
						+ this.cornerBitmap.getHeight());
		this.bottomLeftArea.set(this.frameTransform.getPoints()[6] - this.cornerBitmap.getHeight(),
				this.frameTransform.getPoints()[7] - this.cornerBitmap.getHeight(), this.frameTransform.getPoints()[6]
						+ this.cornerBitmap.getHeight(), this.frameTransform.getPoints()[7]
						+ this.cornerBitmap.getHeight());
		this.bottomRightArea.set(this.frameTransform.getPoints()[4] - this.cornerBitmap.getHeight(),
				this.frameTransform.getPoints()[5] - this.cornerBitmap.getHeight(), this.frameTransform.getPoints()[4]
						+ this.cornerBitmap.getHeight(), this.frameTransform.getPoints()[5]
						+ this.cornerBitmap.getHeight());
		float f1 = this.frameTransform.getPoints()[6]
				+ (this.frameTransform.getPoints()[4] - this.frameTransform.getPoints()[6]) / 2.0F;
		float f2 = this.frameTransform.getPoints()[7]
				+ (this.frameTransform.getPoints()[5] - this.frameTransform.getPoints()[7]) / 2.0F;
		this.bottomCenterArea.set(f1 - this.cornerBitmap.getHeight(),
				f2 - this.cornerBitmap.getHeight(),
				f1 + this.cornerBitmap.getHeight(),
				f2 + this.cornerBitmap.getHeight());
		float f3 = this.frameTransform.getPoints()[0]
				+ (this.frameTransform.getPoints()[2] - this.frameTransform.getPoints()[0]) / 2.0F;
		float f4 = this.frameTransform.getPoints()[1]
				+ (this.frameTransform.getPoints()[3] - this.frameTransform.getPoints()[1]) / 2.0F;
		this.topCenterArea.set(f3 - this.cornerBitmap.getHeight(),
				f4 - this.cornerBitmap.getHeight(),
				f3 + this.cornerBitmap.getHeight(),
				f4 + this.cornerBitmap.getHeight());
	}

	public final void setTextureAlpha(int textureAlpha) {
		this.textureAlpha = textureAlpha;
	}

	/**
	 * On a new page size the box keeps its center's place as fractions of the page, and the text
	 * scales with the page's shorter side, as a sticker does. A box placed inside the square page
	 * so stays inside each other ratio.
	 */
	public final void setBounds(Rect rect) {
		if (rect == null)
			rect = getDefaultBounds();
		Rect old = this.bounds;
		this.bounds = rect;
		if (old != null && !old.isEmpty()) {
			// Example: center (500, 500) in a 1000 × 1000 page that becomes 1000 × 2000 moves to
			// (500, 1000), and the scale factor is 1000 / 1000 = 1. A first call, with no previous
			// bounds, only stores the rect.
			float dx = this.frame.centerX() * rect.width() / old.width() - this.frame.centerX();
			float dy = this.frame.centerY() * rect.height() / old.height() - this.frame.centerY();
			this.frame.offset(dx, dy);
			this.shadowPoint.offset(dx, dy);
			this.scaleListener.setTextScale(this.scale * Math.min(rect.width(), rect.height())
					/ Math.min(old.width(), old.height()));
			// setTextScale leaves the right and top edges to the next rebuild, which the next
			// page change may come before.
			rebuildLayout();
			updateCenter();
			setAngle(this.angle);
		}
	}

	public final void setComponentSelected(boolean selected) {
		this.selected = selected;
		invalidate();
	}

	@Override
	public final ISaveComponent.ComponentType getComponentType() {
		return ISaveComponent.ComponentType.TEXT;
	}

	public final float getStrokeWidth() {
		return this.strokeWidth;
	}

	/**
	 * Keeps the height and puts the bottom at the given y, saving the old bottom for
	 * restorePosition.
	 */
	public final void moveBottomTo(float bottom) {
		this.movedForKeyboard = true;
		this.savedBottom = this.frame.bottom;
		this.frame.set(this.frame.left, bottom - this.frame.height(),
				this.frame.right, bottom);
		updateCenter();
	}

	public final void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public final void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	public final void unlockEditing() {
		this.editingLocked = false;
	}

	/**
	 * Saves both bottom and left, then moves the box so its right edge is at the given x.
	 */
	public final void moveRightTo(float right) {
		this.movedForKeyboard = true;
		this.savedBottom = this.frame.bottom;
		this.savedLeft = this.frame.left;
		this.frame.set(right - this.frame.width(),
				this.frame.top, right, this.frame.bottom);
		updateCenter();
	}

	public final void setGlowSize(int glowSize) {
		this.glowSize = glowSize;
		invalidate();
	}

	/**
	 * Stops the blink timer so it no longer posts redraws for a detached view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		stopEditing();
		super.onDetachedFromWindow();
	}

	public final void lockEditing() {
		this.editingLocked = true;
	}

	public final void setGlowColor(int glowColor) {
		this.glowColor = glowColor;
		invalidate();
	}

	public final int getTextureAlpha() {
		return this.textureAlpha;
	}

	public final void deleteChars(int count) {
		for (int index = 0; index < count; index++) {
			// Once the text is empty, the remaining passes do nothing.
			if (this.text.length() <= 0) {
				continue;
			}
			if (this.cursorPosition == 0) {
				this.cursorPosition = (1 + this.cursorPosition);
				if ((this.cursorLine == 0)
						&& (String.valueOf(this.text
								.charAt(-1 + this.cursorPosition)).equals("\n"))) {
					this.cursorLine = (1 + this.cursorLine);
				}
			}
			if (String.valueOf(this.text.charAt(-1 + this.cursorPosition))
					.equals("\n")) {
				this.cursorPosition = (-1 + this.cursorPosition);
				this.text.deleteCharAt(this.cursorPosition);
				this.cursorLine = (-1 + this.cursorLine);
				this.lines = this.text.toString().split("\n");
				updateCursorX(this.cursorPosition);
			} else {
				this.cursorPosition = (-1 + this.cursorPosition);
				this.text.deleteCharAt(this.cursorPosition);
				if ((this.text.length() > 0)
						&& (this.cursorPosition > 0)
						&& (String.valueOf(
								this.text.charAt(-1 + this.cursorPosition)).equals("\n"))) {
					this.cursorPosition = (-1 + this.cursorPosition);
					this.text.deleteCharAt(this.cursorPosition);
					this.cursorLine = (-1 + this.cursorLine);
				}
				rebuildLayout();
				updateCursorX(this.cursorPosition);
			}
		}
		// Focus is reported as lost once the text is back to a single line.
		if ((this.callback != null) && (!isMultiline())) {
			this.callback.onFocusChanged(false);
		}
		refresh();
		invalidate();
	}

	public final int getStrokeColor() {
		return this.strokeColor;
	}

	/**
	 * The percent maps to scale as percent × 8 / 100, so 50 gives 4.0; zero or less keeps the
	 * current scale but still reapplies it.
	 */
	public final void setScalePercent(int percent) {
		if (percent > 0)
			this.scale = 8.0F * percent / 100.0F;
		this.scaleListener.setTextScale(this.scale);
	}

	public final int getGlowSize() {
		return this.glowSize;
	}

	public final void setFillColor(int color) {
		this.fillColor = color;
		this.textureShader = null;
		this.textPaint.setColor(color);
		invalidate();
	}

	public final int getGlowColor() {
		return this.glowColor;
	}

	/**
	 * Codes 0, 1 and 2 select normal, opposite and center; any other code keeps the old alignment
	 * but is still stored in settings.
	 */
	public final void setAlignment(int align) {
		switch (align) {
			case 0:
				this.alignment = Layout.Alignment.ALIGN_NORMAL;
				break;
			case 1:
				this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
				break;
			case 2:
				this.alignment = Layout.Alignment.ALIGN_CENTER;
				break;
			default:
		}

		// In init this runs before lines exists, and updateCursorX then only resets cursorX.
		updateCursorX(this.cursorPosition);
		PSApplication.getInstance().getSettings()
				.putString("TEXT_EDITOR_FONT_ALIGN", String.valueOf(align));
		invalidate();
	}

	/**
	 * -1 clears the background texture; any other id fetches its bitmap from TextureManager.
	 */
	public final void setBackgroundTextureId(int backgroundTextureId) {
		this.backgroundTextureId = backgroundTextureId;
		if (backgroundTextureId != -1)
			this.backgroundTexture = TextureManager.getInstance().getBitmap(this.backgroundTextureId);
		else
			this.backgroundTexture = null;
	}

	/**
	 * True for more than one line, or for one line with the cursor past it, as after a trailing
	 * newline that split dropped. Example: "ab\n" with cursorLine 1 counts as multiline.
	 */
	public final boolean isMultiline() {
		return (this.lines.length > 1) || ((this.lines.length == 1) && (this.cursorLine > 0));
	}

	/**
	 * Inverse of setScalePercent, rounded: scale 1.0 gives round(12.5) = 13.
	 */
	public final int getScalePercent() {
		return Math.round(this.scale * 100.0F / 8.0F);
	}

	public final void setBackgroundOpacity(int backgroundOpacity) {
		this.backgroundOpacity = backgroundOpacity;
	}

	/**
	 * Focuses the input field and asks for the keyboard 200 ms later; the blink task toggles the
	 * cursor after 100 ms and then every 500 ms, and a timer that is already running is not
	 * started twice.
	 */
	public final void startEditing() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext()
				.getSystemService("input_method");
		if (inputMethodManager != null) {
			this.editText.requestFocus();
			postDelayed(new TextEditorComponent$4(this, inputMethodManager), 200L);
		}
		this.editing = true;
		this.moving = false;
		if (this.blinkTimer == null) {
			this.blinkTimer = new Timer();
			this.blinkTimer.schedule(new TextEditorComponent$5(this), 100L, 500L);
		}
	}

	public final void setTextAlpha(int textAlpha) {
		this.textAlpha = textAlpha;
	}

	/**
	 * The blink timer is cleared even if cancel throws; restorePosition runs only when the input
	 * method service is available.
	 */
	public final void stopEditing() {
		if (this.blinkTimer != null)
			try {
				this.blinkTimer.cancel();
			} catch (Exception e) {
			} finally {
				this.blinkTimer = null;
			}
		InputMethodManager inputMethodManager = (InputMethodManager) getContext()
				.getSystemService("input_method");
		if (inputMethodManager != null) {
			this.editText.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			restorePosition();
		}
		this.editing = false;
		invalidate();
	}

	public final void setStrokeAlpha(int strokeAlpha) {
		this.strokeAlpha = strokeAlpha;
	}

	/**
	 * Unrotates the lamp, then turns its offset from the frame center into a fraction of the frame
	 * size scaled by 0.1. Example: frame 200 px wide, lamp 100 px left of center: dx = 100 / 200 ×
	 * 0.1 = 0.05, and onDraw with a 160 px layout shifts the shadow 8 px right, away from the
	 * lamp.
	 */
	public final void updateShadowOffset() {
		if (this.shadowEnabled) {
			PointF point = rotatePoint(this.shadowPoint, -this.angle);
			this.shadowDx = (this.frame.centerX() - point.x) / this.frame.width() * 0.1F;
			this.shadowDy = (this.frame.centerY() - point.y) / this.frame.height() * 0.1F;
		} else {
			resetShadow();
		}
	}

	public final void setPrimaryIndex(int primaryIndex) {
		this.primaryIndex = primaryIndex;
	}

	public final void setSecondaryIndex(int secondaryIndex) {
		this.secondaryIndex = secondaryIndex;
	}

	/**
	 * A rotated empty box counts as content.
	 */
	public final boolean hasContent() {
		return (this.angle != 0.0F)
				|| (this.textLayout.getText().length() > 0);
	}

	/**
	 * Draws in this order: clip to bounds, dim overlay, rotation about the center, frame cut-out,
	 * figure background, frame outline, text layers, cursor and corner handles, then rotates back
	 * for the lamp. Each draw calls refresh, so layout and transforms follow text and frame
	 * changes. editorListener must be set.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		refresh();
		canvas.clipRect(this.bounds);
		// An empty frame is drawn only while editing.
		if (this.editing || !this.frame.isEmpty()) {
			this.framePaint.setStyle(Paint.Style.STROKE);
			this.framePaint.setStrokeWidth(1.0F);
			boolean active = this.editorListener.isActive();
			if (active && this.selected) {
				canvas.drawRect(this.bounds, this.dimPaint);
			}
			canvas.rotate(this.angle, this.centerX, this.centerY);
			if (active && this.selected) {
				canvas.drawRect(this.frame, this.clearPaint);
			}
			// The figure background is skipped while editing or while the box is being dragged.
			if (this.shapeType != ShapeType.NONE && !this.editing) {
				this.figureRect.set(this.frame.left, this.frame.top, this.frame.right, this.frame.bottom);
				if (!this.moving) {
					DrawFigureBgHelper.setDefaultHeight(this.bounds.height());
					DrawFigureBgHelper.setDefaultWidth(this.bounds.width());
					DrawFigureBgHelper.drawFigureBackground(canvas, this.shapeType, this.backgroundBitmap, this.figureRect,
							this.bounds, this.angle, this.centerX, this.centerY, this.drawType, this.backgroundTexture,
							this.backgroundStyle, this.backgroundColor, this.backgroundOpacity);
				}
			}
			// Editing draws two 1 px outlines one pixel apart; selection draws a 7 px outline in
			// the selection color.
			if (this.editing) {
				this.framePaint.setColor(-16777216);
				canvas.drawRect(this.frame.left, this.frame.top, this.frame.right, this.frame.bottom, this.framePaint);
				this.framePaint.setColor(-1);
				canvas.drawRect(this.frame.left - 1.0F, this.frame.top - 1.0F, 1.0F + this.frame.right,
						1.0F + this.frame.bottom, this.framePaint);
			} else if (this.selected) {
				this.framePaint.setColor(this.selectionColor);
				this.framePaint.setStrokeWidth(7.0F);
				canvas.drawRect(this.frame.left - 1.0F, this.frame.top - 1.0F, 1.0F + this.frame.right,
						1.0F + this.frame.bottom, this.framePaint);
			}
			canvas.save(1);
			// Moves to the text origin, 20 px inside the frame, less the stroke offset.
			canvas.translate(this.frame.left + 20.0F - this.strokeOffset, this.frame.top + 20.0F - this.strokeOffset);
			float offset = this.strokeOffset;
			TextPaint paint = this.textLayout.getPaint();
			// The stroke paint copies the fill paint, so font and size match; while the box is
			// being dragged its width is 0.
			TextPaint strokePaint = new TextPaint(paint);
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			if (this.strokeWidth > 0.0F && !this.moving) {
				strokePaint.setColor(this.strokeColor);
				strokePaint.setStrokeWidth(paint.getTextSize() * this.strokeWidth);
			} else {
				strokePaint.setStrokeWidth(0.0F);
			}
			StaticLayout strokeLayout = new StaticLayout(this.textLayout.getText(), strokePaint,
					this.textLayout.getEllipsizedWidth(), this.textLayout.getAlignment(), 1.0F, 0.0F, false);
			if (this.shadowEnabled) {
				paint.setShadowLayer(10.0F, this.shadowDx * this.textLayout.getWidth(),
						this.shadowDy * this.textLayout.getHeight(), -16777216);
				// shadowDistance is derived from the drawn vertical offset, so getCookie saves the
				// value from the last draw.
				this.shadowDistance = this.shadowDy * this.textLayout.getHeight() / 10.0F;
			} else {
				paint.clearShadowLayer();
			}
			if (this.glowSize > 0) {
				StyledTextRenderer.drawBlurredOutline(canvas, this.textLayout, this.glowSize, this.glowColor, offset);
			}
			// The rounded offset is used both for the translate and for the layer margin on each
			// side.
			int round = Math.round(offset);
			canvas.translate(round, round);
			// Layer bounds are widened towards the shadow direction so the shadow is not clipped
			canvas.saveLayer(-round + (this.shadowDx < 0.0F ? this.shadowDx : 0.0F) * strokeLayout.getWidth(),
					-round + (this.shadowDy < 0.0F ? this.shadowDy : 0.0F) * strokeLayout.getHeight(),
					this.textLayout.getWidth() + round * 2
							+ (this.shadowDx > 0.0F ? this.shadowDx : 0.0F) * strokeLayout.getWidth(),
					this.textLayout.getHeight() + round * 2
							+ (this.shadowDy > 0.0F ? this.shadowDy : 0.0F) * strokeLayout.getHeight(), null, Canvas.ALL_SAVE_FLAG);
			StyledTextRenderer.drawTextLayers(canvas, this.textLayout, strokeLayout);
			canvas.restore();
			// With a texture, the fill paint temporarily takes the shader and textureAlpha read as
			// a percent, so 50 gives 127; the paint is restored afterwards so later measuring and
			// drawing see it unchanged.
			if (this.textureShader == null) {
				// A fill color with zero alpha skips drawing the fill.
				if (Color.alpha(this.textLayout.getPaint().getColor()) != 0) {
					this.textLayout.draw(canvas);
				}
			} else {
				TextPaint texturePaint = this.textLayout.getPaint();
				int alpha = texturePaint.getAlpha();
				Shader shader = texturePaint.getShader();
				texturePaint.setAlpha((int) (this.textureAlpha / 100.0 * 255.0));
				texturePaint.setShader(this.textureShader);
				this.textLayout.draw(canvas);
				texturePaint.setAlpha(alpha);
				texturePaint.setShader(shader);
			}
			canvas.translate(this.strokeOffset, this.strokeOffset);
			// The cursor is drawn centered on cursorX at the baseline of cursorLine, with a
			// negative x clamped to 0.
			if (this.editing && this.cursorVisible) {
				this.drawnCursorLine = this.cursorLine;
				if (this.cursorX < 0.0F) {
					this.cursorX = 0.0F;
				}
				canvas.drawText("|", this.cursorX - this.cursorWidth / 2.0F,
						this.textLayout.getLineBaseline(this.drawnCursorLine), this.textPaint);
			}
			canvas.restore();
			// The corner handles sit on the unrotated frame corners inside the rotated canvas, so
			// they turn with the box.
			if (!this.editing && this.selected) {
				canvas.drawBitmap(this.cornerBitmap, this.frame.left - this.cornerBitmap.getWidth() / 2,
						this.frame.top - this.cornerBitmap.getHeight() / 2, this.framePaint);
				canvas.drawBitmap(this.cornerBitmap, this.frame.right - this.cornerBitmap.getWidth() / 2,
						this.frame.top - this.cornerBitmap.getHeight() / 2, this.framePaint);
				canvas.drawBitmap(this.cornerBitmap, this.frame.left - this.cornerBitmap.getWidth() / 2,
						this.frame.bottom - this.cornerBitmap.getHeight() / 2, this.framePaint);
				canvas.drawBitmap(this.cornerBitmap, this.frame.right - this.cornerBitmap.getWidth() / 2,
						this.frame.bottom - this.cornerBitmap.getHeight() / 2, this.framePaint);
			}
			// The lamp is drawn after rotating back, because shadowPoint is already in view
			// coordinates.
			canvas.rotate(-this.angle, this.centerX, this.centerY);
			if (this.selected && active && this.shadowEnabled) {
				canvas.drawBitmap(this.lightBitmap, this.shadowPoint.x - this.lightBitmap.getWidth() / 2,
						this.shadowPoint.y - this.lightBitmap.getHeight() / 2, this.lightPaint);
			}
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// A back press ends editing through the flag alone, and with text present it sets wasMoved
		// so rebuildLayout stops centering the box.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			this.editing = false;
			if (this.text.length() != 0)
				this.wasMoved = true;
		}

		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Both gesture detectors see every event first. A down picks the lamp, the box (placing the
	 * cursor) or a corner handle; a move drags the lamp, rotates and scales from a corner, or
	 * moves the box; an up may start or stop editing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (this.touchEnabled) {
			this.rotationDetector.onTouchEvent(event);
			this.scaleDetector.onTouchEvent(event);
			// Any event with two pointers marks the gesture as multi-touch until the next up.
			if (event.getPointerCount() == 2) {
				this.multiTouch = true;
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					this.touchInside = false;
					// Holding the finger while editing triggers a long-press callback
					if (this.editing && this.longPressTimer == null) {
						this.longPressTimer = new Timer();
						this.longPressTimer.schedule(new TextEditorComponent$6(this), this.longPressDelay);
					}
					if (event.getPointerCount() == 1) {
						// A lamp hit is a 100 × 100 px square around shadowPoint, tested before
						// the box.
						if (this.shadowEnabled && this.shadowPoint.x - 50.0F < event.getX()
								&& event.getX() < this.shadowPoint.x + 50.0F
								&& this.shadowPoint.y - 50.0F < event.getY()
								&& event.getY() < this.shadowPoint.y + 50.0F) {
							this.shadowPointDragging = true;
						} else {
							this.shadowPointDragging = false;
						}
						if (!this.shadowPointDragging) {
							if (this.frameTransform.contains(event.getX(), event.getY())) {
								this.touchStartX = event.getX();
								this.touchStartY = event.getY();
								this.touchInside = true;
								// y is taken relative to the text top, 20 px inside the frame.
								findCursorLine((int) (this.touchStartY - (this.frame.top + 20.0F)));
								this.cursorVisible = true;
								invalidate();
								this.cursorX = 0.0F;
								String line;
								if (this.cursorLine < this.lines.length) {
									line = this.lines[this.cursorLine];
								} else {
									line = "";
								}
								int lineOffset;
								// Alignment offset of the touched line: the leftover width for
								// opposite, half of it for center, and 0 for normal.
								if (this.alignment == Layout.Alignment.ALIGN_OPPOSITE) {
									if (this.cursorLine < this.lines.length) {
										lineOffset = (int) (this.textLayout.getWidth() - this.textPaint.measureText(line));
									} else {
										lineOffset = (int) (this.textLayout.getWidth() - this.cursorWidth);
									}
								} else if (this.alignment == Layout.Alignment.ALIGN_CENTER) {
									lineOffset = (int) ((this.textLayout.getWidth() - this.textPaint.measureText(line)) / 2.0F);
								} else {
									lineOffset = 0;
								}
								this.cursorX = lineOffset;
								int touchX = (int) (this.touchStartX - this.frame.left);
								// A touch within the 20 px padding before the text start, or on an
								// empty line, puts the cursor at the line start.
								if (touchX > lineOffset + 20 && line.length() != 0) {
									placeCursorAt(touchX - 20, lineOffset);
								} else {
									updateCursorPosition(0);
								}
							}
							// A down inside a box that is not being edited starts a move.
							if (!this.editing && this.frameTransform.contains(event.getX(), event.getY())) {
								this.moving = true;
								this.lastTouch.x = event.getX();
								this.lastTouch.y = event.getY();
								this.downX = event.getX();
								this.downY = event.getY();
								break;
							}
							// A down outside the box while editing ends editing.
							if (this.editing && !this.frameTransform.contains(event.getX(), event.getY())) {
								stopEditing();
								break;
							}
							this.wasMoved = false;
							// Only the four corner squares start a corner drag; the edge-center
							// squares are not tested here.
							if (!this.topLeftArea.contains(event.getX(), event.getY())
									&& !this.topRightArea.contains(event.getX(), event.getY())
									&& !this.bottomLeftArea.contains(event.getX(), event.getY())
									&& !this.bottomRightArea.contains(event.getX(), event.getY())) {
								break;
							}
							this.cornerDragging = true;
							this.touchStartX = event.getX();
							this.touchStartY = event.getY();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					cancelLongPressTimer();
					// Gesture bases are reset on every up, so the next rotation or scale starts
					// from the current values.
					this.startAngle = this.angle;
					this.startScale = this.scale;
					this.scaling = false;
					if (!this.multiTouch) {
						if (!this.frameTransform.contains(event.getX(), event.getY()) && this.editing) {
							stopEditing();
							invalidate();
							break;
						}
						// A release within tapTolerance of the down point counts as a tap even if
						// small moves set wasMoved.
						if (Math.abs(event.getX() - this.downX) < tapTolerance
								&& Math.abs(event.getY() - this.downY) < tapTolerance && this.wasMoved) {
							this.wasMoved = false;
						}
						if (!this.wasMoved && !this.editingLocked && !this.cornerDragging) {
							// An empty box is reset to cursor height and starts editing only for
							// an up inside its unrotated frame; a box with text needs an up inside
							// the rotated frame and an active editor.
							if (this.text.length() <= 0) {
								this.cursorLayout = new StaticLayout("|".subSequence(0, 1), this.textPaint, this.minWidth,
										this.alignment, 1.0F, 0.0F, false);
								this.frame.bottom = this.frame.top + this.cursorLayout.getHeight() + 40.0F;
								if (this.frame.contains(event.getX(), event.getY())) {
									startEditing();
									this.callback.onCancel();
								}
							} else if (this.frameTransform.contains(event.getX(), event.getY())
									&& this.editorListener.isActive()) {
								startEditing();
								this.callback.onCancel();
								this.callback.onConfirm();
							}
							refresh();
						}
					}
					this.multiTouch = false;
					this.cornerDragging = false;
					this.moving = false;
					this.touchInside = false;
					// lastTouch is negated, not zeroed; a new drag sets it again when it starts.
					this.lastTouch.negate();
					this.moving = false;
					this.touchInside = false;
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					// Both axes must pass moveThreshold. Starting a drag saves the position and
					// ends editing, then cancels the long press.
					if (Math.abs(event.getX() - this.touchStartX) > moveThreshold
							&& Math.abs(event.getY() - this.touchStartY) > moveThreshold && !this.moving) {
						if (this.editing) {
							this.savedBottom = this.frame.bottom;
							this.savedLeft = this.frame.left;
							stopEditing();
						}
						this.moving = true;
						this.lastTouch.x = event.getX();
						this.lastTouch.y = event.getY();
						cancelLongPressTimer();
					}
					if (event.getPointerCount() == 1) {
						if (this.shadowPointDragging) {
							this.shadowPoint.x = event.getX();
							this.shadowPoint.y = event.getY();
							updateShadowOffset();
							invalidate();
							break;
						}
						if (this.cornerDragging) {
							if (Math.abs(event.getX() - this.touchStartX) > moveThreshold
									&& Math.abs(event.getY() - this.touchStartY) > moveThreshold) {
								// The rotation is startAngle minus the angle between the start and
								// current vectors from the center, and the scale follows the
								// distance in the same move.
								setAngle(-(RotationGestureDetector.angleBetweenLines(this.centerX, this.centerY,
										this.touchStartX, this.touchStartY, this.centerX, this.centerY, event.getX(),
										event.getY()) - this.startAngle));
								refresh();
								rebuildLayout();
								updateCenter();
								scaleByDistance(event.getX(), event.getY());
							}
							break;
						}
						if (this.scaling) {
							scaleByDistance(event.getX(), event.getY());
							break;
						}
						// Any other single-pointer move sets wasMoved; the box, its center and the
						// lamp all shift by the same delta from lastTouch.
						this.wasMoved = true;
						if (this.moving && !this.multiTouch) {
							this.frame.left += event.getX() - this.lastTouch.x;
							this.frame.right += event.getX() - this.lastTouch.x;
							this.frame.top += event.getY() - this.lastTouch.y;
							this.frame.bottom += event.getY() - this.lastTouch.y;
							this.centerX += event.getX() - this.lastTouch.x;
							this.centerY += event.getY() - this.lastTouch.y;
							updateTransforms();
							this.shadowPoint.x += event.getX() - this.lastTouch.x;
							this.shadowPoint.y += event.getY() - this.lastTouch.y;
							this.lastTouch.x = event.getX();
							this.lastTouch.y = event.getY();
							this.savedBottom = this.frame.bottom;
							this.savedLeft = this.frame.left;
							updateShadowOffset();
							invalidate();
						}
					}
					break;
				default:
					break;
			}
			// Touches off the box, handles and lamp are consumed only while the editor is active.
			// Touches on them are always consumed, and a down while the editor is inactive selects
			// this component by its view id.
			if (!this.touchInside && !this.cornerDragging && !this.shadowPointDragging) {
				if (this.editorListener.isActive()) {
					handled = true;
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN && !this.editorListener.isActive()) {
					this.editorListener.onComponentSelected(getId());
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * The layout text is either the String returned by StringBuilder.subSequence or the empty
	 * literal from init, so the cast holds.
	 */
	public final String getText() {
		return (String) this.textLayout.getText();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
		TextEditorInputConnection inputConnection = new TextEditorInputConnection(this,
				this);
		editorInfo.actionLabel = null;
		editorInfo.inputType = 0;
		editorInfo.imeOptions = 5;
		return inputConnection;
	}

	/**
	 * Returns the box to savedBottom if that changed, otherwise to savedLeft, then clears
	 * movedForKeyboard; nothing happens unless a keyboard move was recorded.
	 */
	public final void restorePosition() {
		if (this.movedForKeyboard) {
			if (this.savedBottom != this.frame.bottom) {
				this.frame.set(this.frame.left,
						this.savedBottom - this.frame.height(), this.frame.right, this.savedBottom);
				updateCenter();
			} else if (this.savedLeft != this.frame.left) {
				this.frame.set(this.savedLeft,
						this.frame.top, this.savedLeft + this.frame.width(),
						this.frame.bottom);
				updateCenter();
				this.savedLeft = this.frame.left;
			}
			this.movedForKeyboard = (!this.movedForKeyboard);
			invalidate();
		}
	}

	/**
	 * Recomputes the rotation pivot from the frame; setAngle and onDraw both rotate about it, so
	 * it must follow every frame change.
	 */
	public final void updateCenter() {
		this.centerX = (this.frame.left + this.frame.width() / 2.0F);
		this.centerY = (this.frame.top + this.frame.height() / 2.0F);
	}

	@Override
	protected void onSizeChanged(int w0, int h, int oldw, int oldh) {
		super.onSizeChanged(w0, h, oldw, oldh);
	}

	public final int getBottomEdge() {
		return (int) this.frame.bottom;
	}

	/**
	 * Stores the color for the figure background only; super is not called, so the view's own
	 * background is unchanged.
	 */
	@Override
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public final int getRightEdge() {
		return (int) this.frame.right;
	}

	public final int getTopEdge() {
		return (int) this.frame.top;
	}

	public final int getLeftEdge() {
		return (int) this.frame.left;
	}

	public final int getBoundsLeft() {
		return this.bounds.left;
	}

	public final boolean isEditing() {
		return this.editing;
	}

	public final void resetShadow() {
		this.shadowDx = 0.0F;
		this.shadowDy = 0.0F;
		this.shadowDistance = 0.0F;
	}

	public final ShapeType getShapeType() {
		return this.shapeType;
	}
}
