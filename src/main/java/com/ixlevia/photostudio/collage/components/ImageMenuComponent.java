/*
 * Vertical menu of round image buttons that sits at the left or right edge of the page and slides
 * its items in from that edge. Items go into a LinearLayout inside a centred ScrollView, each
 * followed by a spacer, and are also kept in imageViews for the animation. They stay hidden until
 * restartAnimation posts animationRunnable, which shows them and plays a fade plus a staggered
 * slide. alignLeft and alignRight set both the menu's position and the slide direction. Item
 * clicks go to the hosting Context, and getMode tells whether the edit item is present.
 */
package com.ixlevia.photostudio.collage.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixlevia.photostudiofd.R;

import java.util.Vector;

/**
 * This class is similar to HorizontalListView but it uses 
 * only slot-like items (ImageView) and top-bottom direction.
 */
public class ImageMenuComponent extends RelativeLayout {
    private ScrollView scrollView;
    private Context context;
    private LinearLayout container;
    
    /**
     * Length in milliseconds of each item's fade and each item's slide.
     */
    int animationDuration = 200;

    boolean leftAligned = true;
    /**
     * Negative, thumbnail-sized distance set in initViews. Items start this far to the left, or
     * the same distance to the right when right-aligned.
     */
    int hiddenOffset;
    Vector imageViews;
    private Runnable animationRunnable = new Runnable(){
        @Override
        public final void run() {
            float from = hiddenOffset;
            
            if(!leftAligned) {
                from = -hiddenOffset;
            }
            
            // Each slide starts later than the one before, by the duration divided by the items
            // left plus one. With 3 items and 200 ms, the slides start at 0, 50 and 116 ms (adding
            // 200/4, then 200/3). The fade has no start offset, so all items fade in together.
            long offset = 0;
            int count = imageViews.size();
            for(int i = 0; i < count; i++) {
                ImageView imageView = (ImageView) imageViews.elementAt(i);                      
                imageView.setVisibility(View.VISIBLE);
                
                Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeAnimation.setInterpolator(new DecelerateInterpolator());
                fadeAnimation.setDuration(animationDuration);
                
                Animation moveAnimation = new TranslateAnimation(from, 0.0f, 0.0f, 0.0f);
                moveAnimation.setStartOffset(offset);
                moveAnimation.setDuration(animationDuration);
                // Fill-after keeps each item at its final place once its slide ends.
                moveAnimation.setFillAfter(true);

                // false lets the fade and the slide keep their own interpolators.
                AnimationSet set = new AnimationSet(false);
                set.addAnimation(fadeAnimation);
                set.addAnimation(moveAnimation);

                imageView.startAnimation(set);
                offset += animationDuration/(count - i + 1);
            }
        }
    };
    
    public static int maxItems = 8;
    public static int minItems = 6;

    
    public ImageMenuComponent(Context context) {
        super(context);
        this.context = context;
        initViews();
    }    
    
    public ImageMenuComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ImageMenuComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }
    
    private void initViews() {
        scrollView = new ScrollView(this.context);
        LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(scrollView, p);

        imageViews = new Vector();
        // The menu's image size, negated so that left-aligned items start off the left edge.
        hiddenOffset = getResources().getDimensionPixelSize(R.dimen.image_menu_size) * -1;
        
        container = new LinearLayout(this.context);
        container.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(p2);
        scrollView.addView(container);
    }
    
    /**
     * Call this method to restart slide-animation
     */
    public final void restartAnimation() {
        // Dropping a pending run first means that repeated calls start only one animation, 100 ms
        // after the last call.
        removeCallbacks(animationRunnable);
        postDelayed(animationRunnable, 100);
    }
    
    public final void addImage(int id, int imageResource) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ImageView imageView = new ImageView(this.context);
               
        p.weight = 1;
        
        imageView.setId(id);
        imageView.setImageResource(imageResource);
        imageView.setBackgroundResource(R.drawable.image_menu_round_background);
        // The hosting Context must implement View.OnClickListener, or this cast throws.
        imageView.setOnClickListener((OnClickListener) this.context);
        // Stays hidden until the next slide animation reveals it.
        imageView.setVisibility(View.GONE);
        container.addView(imageView);
        
        // add spacing between items
        LinearLayout spaceView = new LinearLayout(this.context);
        // Spacer of fixed height below each image; it is not stored in imageViews, so it is not
        // animated.
        spaceView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.image_menu_items_space)));
        container.addView(spaceView);
        
        imageViews.add(imageView);
    }
    
    public final void show() {
        setVisibility(View.VISIBLE);
    }
    
    public final void hide() {
        setVisibility(View.GONE);
    }

    public final void alignLeft() {
        // Both alignments stretch to the parent's height above the page placeholder and keep a
        // 1-pixel margin at the edge.
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        p.leftMargin = 1;
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ABOVE, R.id.page_relative_fake);
        setLayoutParams(p);
        // Read by the animation to choose the slide direction.
        leftAligned = true;
    }
    
    public final void alignRight() {
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        p.rightMargin = 1;
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.ABOVE, R.id.page_relative_fake);
        setLayoutParams(p);
        leftAligned = false;
    }
    
    public final void clearItems() {
        // Clears the animation list and the views together so they stay in step.
        imageViews.clear();
        container.removeAllViews();
    }

    public final int getItemCount() {
        // Counts the container's children, which include one spacer per image, so the result is
        // twice the number of images added.
        return container.getChildCount();
    }
    
    public final boolean isOnLeft() {
        return leftAligned;
    }

    public final boolean isMenuVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /** The menu holds the items for an empty area. */
    public static final int MODE_EMPTY_AREA = 0;
    /** The menu holds the items for an area with a photo (it has the edit item). */
    public static final int MODE_IMAGE_AREA = 1;

    public final int getMode() {
        for (int i = 0; i < imageViews.size(); i++) {
            // Detected by the edit button's id, so the result follows whatever items were last
            // added.
            if (((View) imageViews.get(i)).getId() == R.id.button_edit_view) {
                return MODE_IMAGE_AREA;
            }
        }
        return MODE_EMPTY_AREA;
    }
}
