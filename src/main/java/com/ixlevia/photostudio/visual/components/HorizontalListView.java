/*
 * Scrolls a horizontal strip of adapter views, keeping as children only the views that overlap its
 * width and passing the others back to the adapter as convert views. Gestures, flings run by the
 * Scroller, scrollTo and the animation in smoothScrollTo only change the offset currentX and
 * request layout. onLayout then does the work: it clamps the offset, shifts everything by the
 * change since prevX, and drops children past either edge. It refills on the right from
 * rightViewIndex and on the left from firstIndex, then places the row from firstChildX. Adapter
 * changes set dataChanged, so the next layout rebuilds the children at the old offset.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView {

    /**
     * When false, drags no longer move the strip, though they still request layout and flings
     * still run.
     */
    public boolean enabled = true;
    /**
     * Adapter index just before the first child, so child i shows position firstIndex + 1 + i; it
     * is -1 when the first child is item 0.
     */
    int firstIndex = -1;
    protected ListAdapter adapter;
    /**
     * Adapter index of the next view to add on the right.
     */
    private int rightViewIndex = 0;
    /**
     * Scroll offset in pixels, growing as the content moves left; prevX holds the offset of the
     * last completed layout.
     */
    protected int currentX;
    protected int prevX;
    protected Scroller scroller;
    /**
     * Largest offset, unbounded until the last item is laid out or scrollTo computes it.
     */
    private int maxScroll = Integer.MAX_VALUE;
    private GestureDetector gestureDetector;
    /**
     * Width of a laid-out child plus itemSpacing, as recorded by the last layout.
     */
    private int childWidth;
    private int viewWidth;
    private Animation animation;
    /**
     * Left edge of the first child.
     */
    private int firstChildX = 0;
    /**
     * Views removed from either edge, offered to the adapter again as convert views.
     */
    private Queue recycleQueue = new LinkedList();
    OnItemSelectedListener onItemSelectedListener;
    OnItemClickListener onItemClickListener;
    OnItemLongClickListener onItemLongClickListener;
    OnFocusChangeListener onFocusChangeListener;
    boolean dataChanged = false;
    private int itemSpacing = 0;
    private int selectedPosition;
    private boolean scrollPending = false;
    private boolean touchEnabled = true;
    /** Set once the finger scrolls the strip; the cell under it is then cancelled, not clicked. */
    private boolean scrolling = false;
    /**
     * Posted to run another layout while a fling is still moving.
     */
    private Runnable scrollRunnable = new Runnable() {
        public void run() {
            requestLayout();
        }
    };

    private DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Only flags the change; the rebuild happens in the next onLayout so the offset
            // survives.
            synchronized (HorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidation drops all children and the offset.
            reset();
            invalidate();
            requestLayout();
        }
    };
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        public boolean onDown(MotionEvent e) {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return fling(velocityX);
        }

        public void onLongPress(MotionEvent e) {

            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // Every child whose bounds strictly contain the press x is reported.
                if (e.getX() > child.getLeft() && e.getX() < child.getRight() && onItemLongClickListener != null) {
                    int position = firstIndex + 1 + i;
                    onItemLongClickListener.onItemLongClick(HorizontalListView.this, child, position, adapter.getItemId(position));
                }
            }
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            synchronized (HorizontalListView.this) {
                // Any running fling stops once the finger drags.
                scroller.forceFinished(true);
            }
            if (HorizontalListView.this.enabled == true) {
                // distanceX is positive when the finger moves left, which raises the offset.
                currentX = (int) (currentX + distanceX);
                scrolling = true;
            }

            requestLayout();
            return true;
        }

        public void onShowPress(MotionEvent e) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (e.getX() > child.getLeft() && e.getX() < child.getRight()) {
                    child.setPressed(true);
                    break;
                }
            }
        }

        // Only the first child containing the tap x is reported: first to the click listener, then
        // to the selection listener and, with it, to the focus listener as gaining focus.
        public boolean onSingleTapUp(MotionEvent e) {
            synchronized (HorizontalListView.this) {
                final int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (e.getX() > child.getLeft() && e.getX() < child.getRight()) {
                        if (onItemClickListener != null) {
                            int position = firstIndex + 1 + i;
                            onItemClickListener.onItemClick(HorizontalListView.this, child, position, adapter.getItemId(position));
                        }

                        if (onItemSelectedListener != null) {
                            int position = firstIndex + 1 + i;
                            onItemSelectedListener.onItemSelected(HorizontalListView.this, child, position, adapter.getItemId(position));
                            if (onFocusChangeListener != null) {
                                onFocusChangeListener.onFocusChange(child, true);
                            }
                        }

                        break;
                    }
                }

            }
            return true;
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        resetState();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        resetState();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetState();
    }

    /**
     * Children without layout params get FILL_PARENT, and each is measured up to this view's width
     * and at exactly its height.
     */
    private void addChildView(View child, int pos) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();

        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        }

        addViewInLayout(child, pos, lp, true);
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * A new Scroller and GestureDetector are made on each reset, dropping any fling under way.
     */
    private synchronized void resetState() {
        firstIndex = -1;
        rightViewIndex = 0;
        firstChildX = 0;
        prevX = 0;
        currentX = 0;
        maxScroll = Integer.MAX_VALUE;
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Also clears the children and forces a fresh layout that refills from item 0.
     */
    final synchronized void reset() {
        resetState();
        removeAllViewsInLayout();
        requestLayout();
        forceLayout();
    }

    public final ListAdapter getListAdapter() {
        return adapter;
    }

    public final synchronized void scrollToItem(int index) {
        scrollTo(index, 0);
    }

    /**
     * Needs an adapter. maxScroll is recomputed from the item count and childWidth: 10 items of
     * 110 in a 500 wide view give 600, so item 8 at 880 is clamped to 600. When the items do not
     * fill the view it becomes viewWidth - childWidth, so 3 items of 100 in 500 give 400.
     */
    public final void smoothScrollTo(final int position, int duration) {
        cancelAnimation();
        maxScroll = adapter.getCount() * childWidth - viewWidth;
        if (maxScroll < 0) {
            maxScroll = viewWidth - childWidth;
        }

        final int targetX = childWidth * position > maxScroll ? maxScroll : childWidth * position;

        animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float currentX = HorizontalListView.this.getCurrentX();
                // Each frame moves a fraction interpolatedTime of the distance still left from the
                // present offset, not from the start, and lands on targetX when interpolatedTime
                // reaches 1.
                float targetY = currentX + (targetX - currentX) * interpolatedTime;
                HorizontalListView.this.setCurrentX((int) targetY);
            }
        };

        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        startAnimation(animation);
    }

    /**
     * The new adapter must not be null, since it is registered at once; the old one stops
     * reporting changes, and the strip resets to item 0.
     */
    public final void setListAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(dataObserver);

        this.adapter = adapter;

        this.adapter.registerDataSetObserver(dataObserver);
        reset();
    }

    public final void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * The velocity is negated because a leftward fling raises the offset; the scroller is bounded
     * to 0..maxScroll and onLayout reads it frame by frame.
     */
    protected final boolean fling(float velocityX) {
        synchronized (this) {
            scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxScroll, 0, 0);
        }

        requestLayout();

        return true;
    }

    public final void setItemSpacing(int spacing) {
        itemSpacing = spacing;
    }

    protected final boolean stopFling() {
        scroller.forceFinished(true);
        return true;
    }

    public final void cancelAnimation() {
        if (animation != null) animation.cancel();
    }

    public final void setCurrentX(int value) {
        currentX = value;
        requestLayout();
    }

    public final int getCurrentX() {
        return currentX;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With touch disabled, neither the children nor the gesture detector see the event.
        if (touchEnabled == false) return false;
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector gets every event even when a child consumed it, so drags over clickable
        // cells still scroll.
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new touch clears the flag; from the first drag on, this returns true for the rest of
        // the gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) scrolling = false;
        return scrolling;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public View getSelectedView() {
        return null;
    }

    protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (adapter == null) {
            return;
        }

        // prevX is 0 after resetState, so dx becomes minus the old offset: children refill from
        // item 0 and are shifted left by that offset, restoring the visible position.
        if (dataChanged) {
            int oldCurrentX = prevX;
            resetState();
            removeAllViewsInLayout();
            currentX = oldCurrentX;
            dataChanged = false;
        }

        // A running fling or scrollTo supplies the offset for this frame.
        if (scroller.computeScrollOffset()) {
            currentX = scroller.getCurrX();
        }

        if (currentX <= 0) {
            currentX = 0;
            scroller.forceFinished(true);
        }

        if (currentX >= maxScroll) {
            currentX = maxScroll;
            scroller.forceFinished(true);
        }

        // With prevX 300 and currentX 350, dx is -50 and every child moves 50 pixels left.
        int dx = prevX - currentX;

        View child = getChildAt(0);

        while (child != null && child.getRight() + dx <= 0) {

            // firstChildX moves past the dropped child so the remaining children keep their
            // places.
            firstChildX += child.getMeasuredWidth() + itemSpacing;
            recycleQueue.offer(child);
            removeViewInLayout(child);
            firstIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);

        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycleQueue.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }

        child = getChildAt(getChildCount() - 1);

        int right = 0;

        if (child != null) {
            right = child.getRight();
        }

        // Fills while the right edge, after the shift, is inside the view. Adding the last item
        // sets maxScroll from its width: 10 items of 100 with spacing 10 in a 500 wide view give
        // 600, and the result is never below 0.
        while (right + dx < getWidth() && rightViewIndex < adapter.getCount()) {

            View newRightChild = adapter.getView(rightViewIndex, (View) recycleQueue.poll(), this);

            addChildView(newRightChild, -1);
            right += newRightChild.getMeasuredWidth() + itemSpacing;

            if (rightViewIndex == adapter.getCount() - 1) {
                maxScroll = (adapter.getCount()) * (newRightChild.getMeasuredWidth() + itemSpacing) - viewWidth;
            }

            if (maxScroll < 0) {
                maxScroll = 0;
            }
            rightViewIndex++;
        }

        child = getChildAt(0);

        int left = 0;

        if (child != null) {
            // When all items together are narrower than the view, the children are centred: a
            // width of 500 with 3 children of 100 and spacing 10 gives (500 - 330) >> 1 = 85.
            if (adapter.getCount() * getChildAt(0).getMeasuredWidth() < getWidth()) {
                firstChildX = (getWidth() - getChildCount() * (getChildAt(0).getMeasuredWidth() + itemSpacing)) >> 1;
            }

            left = child.getLeft();
        }

        // Refills on the left while a gap opens there and earlier items remain.
        while (left + dx > 0 && firstIndex >= 0) {
            View child2 = adapter.getView(firstIndex, (View) recycleQueue.poll(), this);
            addChildView(child2, 0);
            left -= child2.getMeasuredWidth() + itemSpacing;
            firstIndex--;
            firstChildX -= child2.getMeasuredWidth() + itemSpacing;
        }

        // dx is applied once here, to the start of the row.
        if (getChildCount() > 0) {
            firstChildX += dx;
            int childLeft = firstChildX;

            for (int i = 0; i < getChildCount(); i++) {
                View child3 = getChildAt(i);
                // Spacing is part of each child's laid-out width, and the next child also starts
                // after this child's right padding.
                childWidth = child3.getMeasuredWidth() + itemSpacing;
                child3.layout(childLeft, 0, childLeft + childWidth, child3.getMeasuredHeight());
                childLeft += childWidth + child3.getPaddingRight();
            }
        }

        // Stores this offset so the next layout shifts only by the new change.
        prevX = currentX;

        if (!scroller.isFinished()) {
            post(scrollRunnable);
        }
        // Runs after the children are placed, so scrollTo uses a measured childWidth.
        if (scrollPending) {
            scrollPending = false;
            scrollToItem(selectedPosition);
            // The layout that it requests from inside onLayout is cleared when onLayout returns.
            post(scrollRunnable);
        }
    }


    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // viewWidth feeds the maxScroll computations.
        viewWidth = w;
    }

    /**
     * Uses the same maxScroll rule as smoothScrollTo and needs an adapter. With duration 0 the
     * next layout lands on targetX at once; with a longer duration the scroller's position
     * replaces currentX at each layout, animating the jump.
     */
    public synchronized void scrollTo(int viewPosition, int duration) {
        maxScroll = adapter.getCount() * childWidth - viewWidth;
        if (maxScroll < 0) {
            maxScroll = viewWidth - childWidth;
        }

        final int targetX =
            (childWidth * viewPosition > maxScroll) ? maxScroll : childWidth * viewPosition;
        scroller.startScroll(currentX, 0, targetX - currentX, 0, duration);
        currentX = targetX;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        setListAdapter((ListAdapter) adapter);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        onFocusChangeListener = listener;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        // The scroll itself is deferred to the next onLayout.
        this.selectedPosition = position;
        scrollPending = true;
    }
}
