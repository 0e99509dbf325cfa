/*
 * Builds in code one row of an add-on list for a single pack: icon and lock badge on the left,
 * name, size, status and progress text in the middle, and an action button on the right. The
 * constructor creates every child and sets ready last; setProgress and the invalidate override
 * only touch children once ready is true. These compare the cached installed and locked flags with
 * the pack and redraw only what changed. setDownloading and setUninstalling show or hide the
 * progress text, and that visibility decides whether the action button shows.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudiofd.R;

/**
 * Add-on item view
 **/
public final class AddOnItemView extends RelativeLayout implements AddOnItem {
	/**
	 * Fixed child ids; the icon id lets the text column be placed RIGHT_OF the icon.
	 */
	private final int iconId = 100;
	private final int sizeId = 101;
	
	/**
	 * Guards setProgress and invalidate so no child view is touched before the constructor has
	 * created them all.
	 */
	private boolean ready = false;

	/**
	 * Picks the progress text colour in setProgress: installed colour while downloading,
	 * not-installed colour otherwise.
	 */
	private boolean downloading = false;
    private boolean uninstalling = false;
    /**
     * Last installed and locked states drawn, compared with the pack to detect changes.
     */
    private boolean installed;
    private boolean locked;
    
    private TextView nameView;
    private TextView statusView;
    private TextView sizeView;
    private TextView progressView;
    private ImageView iconView;
    private ImageView lockView;
    private AddOnPack pack;
    private int progress;
    
    private ImageView actionButton;
    /**
     * Assigned straight to rightMargin, so it is in pixels.
     */
    private int buttonMargin = 5;
    
    /**
     * Bit field in which only bit 0x1, the active mark, is used; nothing clears it.
     */
    private int stateFlags = 0x0;
    
    /**
     * Lets the anonymous click listener hand this row to the zoom listener.
     */
    AddOnItemView self = this;
    
    /**
     * Stores the new installed state and sets matching status text and colour; packs with an empty
     * path get an empty status instead.
     */
    private void updateStatus(boolean installed) {
    	this.installed = installed;
    	
    	if (statusView != null && !"".equals(pack.getPath())) {
    		if (installed) {
    			statusView.setTextColor(getContext().getResources().getColor(R.color.add_on_installed));
    			statusView.setText(getContext().getResources().getText(R.string.pack_installed));
    		} else {
    			statusView.setTextColor(getContext().getResources().getColor(R.color.add_on_not_installed));
				statusView.setText(getContext().getResources().getText(R.string.download_to_try));
    		}
    	} else {
    		statusView.setText("");
    	}
    }
    
    private void updateLock(boolean locked) {
    	this.locked = locked;
    	if (locked) {
    		lockView.setVisibility(View.VISIBLE);
    	} else {
    		lockView.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Download selector when not installed, buy selector when installed but locked, hidden when
     * installed and unlocked. It never makes the button visible again, so setProgress and refresh
     * set VISIBLE before calling it.
     */
    private void updateButton() {
    	if (!pack.isInstalled() /* Not installed */) {
    		actionButton.setBackgroundResource(R.drawable.add_ons_list_element_download_status_selector);
		} else {
			if (pack.isLocked() /* Locked */) {
				actionButton.setBackgroundResource(R.drawable.add_ons_list_element_buy_status_selector);
			} else {
	    		actionButton.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Constructor
     * @param context context 
     * @param pack pack
     * @param zoomListener zoom change listener
     */
    public AddOnItemView(final Context context, AddOnPack pack, final OnZoomChangedListener zoomListener) {
    	super(context);
    
    	this.pack = pack;
    	// Used only to load the pack's own icon.
    	SettingsStore prefs = new SettingsStore(context);
    	
    	// Icon
    	LayoutParams rlpIcon = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	
    	int leftPadding = context.getResources().getDimensionPixelSize(R.dimen.add_ons_info_left_padding);
    	rlpIcon.setMargins(leftPadding, 0, 0, 0);
    	rlpIcon.addRule(ALIGN_PARENT_LEFT);
    	
    	iconView = new ImageView(context);
    	iconView.setId(iconId);
    	
    	// Packs with a path show their own icon; the others leave the image view empty but take
    	// the height of the stock icon for this pack id, keeping the row height.
    	if (!"".equals(pack.getPath())) {
    		iconView.setImageBitmap(pack.getIcon(context.getResources(), prefs));
    	} else {
    		Bitmap b = BitmapLoader.getBitmap(context.getResources(), PackManager.getPackIcon(pack.getId()));
    		rlpIcon.height = b.getHeight();
    	}
    	
    	iconView.setLayoutParams(rlpIcon);
    	addView(iconView);
    	
    	// Lock
    	LayoutParams rlpLock = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	rlpLock.addRule(ALIGN_PARENT_LEFT);
    	rlpLock.addRule(CENTER_VERTICAL);
    	
    	lockView = new ImageView(context);
    	// The locked cache starts true only for locked packs, matching the initial lock
    	// visibility.
    	if (!pack.isLocked()) {
    		lockView.setVisibility(View.GONE);
    	} else {
    		locked = true;
    	}
    	
    	lockView.setLayoutParams(rlpLock);
		lockView.setImageBitmap(BitmapLoader.getBitmap(context.getResources(), R.drawable.lock2_off));
    	addView(lockView);
    	
    	// Button
    	LayoutParams rlpButton = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	rlpButton.addRule(ALIGN_PARENT_RIGHT);
    	rlpButton.addRule(CENTER_VERTICAL);
    	rlpButton.rightMargin = buttonMargin;
    	
    	actionButton = new ImageView(context);
    	actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomListener.onZoomChanged(self);
			}			
		});
    	actionButton.setLayoutParams(rlpButton);
    	// Lets the button's selector drawables follow the row's pressed state.
    	actionButton.setDuplicateParentStateEnabled(true);

    	updateButton();
    	addView(actionButton);
    	// Text info
    	LinearLayout layoutText = new LinearLayout(context);
    	layoutText.setOrientation(LinearLayout.VERTICAL);
    	
    	LayoutParams rlpText = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	rlpText.addRule(RIGHT_OF, iconView.getId());

    	layoutText.setLayoutParams(rlpText);
    	layoutText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.add_ons_info_left_padding), 0, 0, 0);
    	addView(layoutText);
    	
    	// Top part - name, pack size
    	LinearLayout.LayoutParams llpName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	// These params, with weight 1 and full height, are shared by the name, size and bottom
    	// rows, so the three split the column height into equal thirds.
    	llpName.weight = 1;
    	
    	nameView = new TextView(context);
    	nameView.setLayoutParams(llpName);
    	nameView.setGravity(Gravity.CENTER_VERTICAL);
    	
    	nameView.setText(pack.getName());
    	nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.add_ons_name_size));
    	nameView.setTextColor(Color.WHITE);
    	nameView.setTypeface(null, Typeface.BOLD);
    	
    	layoutText.addView(nameView);
    	
    	// Size
    	sizeView = new TextView(context);
    	sizeView.setGravity(Gravity.CENTER_VERTICAL);
    	sizeView.setId(sizeId);
    	sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.add_ons_packsize_size));
    	sizeView.setLayoutParams(llpName);
    	
    	// Size text stays empty for packs without a path.
    	if (!"".equals(pack.getPath())) {
    		sizeView.setText("" + pack.getSizeMb() + " Mb");
    	}
    	sizeView.setTextColor(Color.WHITE);
    	
    	layoutText.addView(sizeView);
    	
    	// Bottom part - status, progress
    	RelativeLayout layoutBottom = new RelativeLayout(context);
    	layoutBottom.setLayoutParams(llpName);
    
    	// Status
    	LayoutParams rlpStatus = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    	rlpStatus.addRule(ALIGN_PARENT_LEFT);

    	statusView = new TextView(context);
    	statusView.setLayoutParams(rlpStatus);
    	statusView.setGravity(Gravity.CENTER_VERTICAL);
    	statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.add_ons_status_size));
    	statusView.setTypeface(null, Typeface.BOLD);
    	
    	updateStatus(pack.isInstalled());
    	
    	layoutBottom.addView(statusView);
    			
    	// Progress
    	LayoutParams rlpProgress = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    	rlpProgress.addRule(ALIGN_PARENT_RIGHT);

    	// Reuses the left padding dimension as the right margin of the progress text.
    	rlpProgress.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.add_ons_info_left_padding), 0);
    	
    	progressView = new TextView(context);
    	// Starts hidden; its visibility is the switch setProgress and refresh use to choose
    	// between progress text and action button.
    	progressView.setVisibility(GONE);
    	progressView.setLayoutParams(rlpProgress);
    	progressView.setGravity(Gravity.CENTER_VERTICAL);
    	progressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.add_ons_status_size));
    	progressView.setTextColor(getContext().getResources().getColor(R.color.add_on_installed));
    	
    	layoutBottom.addView(progressView);
    	
    	layoutText.addView(layoutBottom);
    	
    	ready = true;
    }
    
    /* (non-Javadoc)
	 * @see com.ixlevia.photostudio.visual.components.AddOnItem#getPack()
	 */
    @Override
	public AddOnPack getPack() {
    	return pack;
    }
    
    /* (non-Javadoc)
	 * @see com.ixlevia.photostudio.visual.components.AddOnItem#setProgress(int)
	 */
    @Override
	public void setProgress(int p) {
    	if (ready) {
	    	progress = p;
	    	
	    	// Status and lock are redrawn only when the pack's state differs from the cached one.
	    	if (installed != pack.isInstalled()) {
	    		updateStatus(pack.isInstalled());
	    	}
	    	
	    	if (locked != pack.isLocked()) {
	    		updateLock(pack.isLocked());
	    	}
	    	
	    	if (progressView.getVisibility() == View.VISIBLE) {
		    	if (downloading) {
		    		progressView.setTextColor(getContext().getResources().getColor(R.color.add_on_installed));
		    	} else {
		    		progressView.setTextColor(getContext().getResources().getColor(R.color.add_on_not_installed));
		    	}
		    	
		    	// A progress of zero or less keeps the old text, so 0 arriving after 45 still
		    	// shows 45%.
		    	if (p > 0) {
		    		progressView.setText("" + p + "%");
		    	}
		
		    	actionButton.setVisibility(View.GONE);
		    } else {
		    	// updateButton may hide the button again when the pack is installed and unlocked.
		    	actionButton.setVisibility(View.VISIBLE);
		    	updateButton();
		    }
    	}
    	// Calls the framework invalidate directly; the override would run refresh, which rewrites
    	// the progress text from pack.getProgress.
    	super.invalidate();
    }
    
    /* (non-Javadoc)
	 * @see com.ixlevia.photostudio.visual.components.AddOnItem#setUninstalling(boolean)
	 */
    @Override
	public void setUninstalling(boolean arg) {
    	// Not guarded by ready. Ending uninstall always shows the download_to_try text, whatever
    	// the pack's state.
    	uninstalling = arg;
        	if (uninstalling) {
        		progressView.setVisibility(VISIBLE);
        		statusView.setTextColor(getContext().getResources().getColor(R.color.add_on_not_installed));
	            statusView.setText(getContext().getResources().getText(R.string.pack_uninstalling));
        	} else {
        		progressView.setVisibility(GONE);
	            statusView.setTextColor(getContext().getResources().getColor(R.color.add_on_not_installed));
	            statusView.setText(getContext().getResources().getText(R.string.download_to_try));
        	}
    }
    
    /* (non-Javadoc)
	 * @see com.ixlevia.photostudio.visual.components.AddOnItem#setDownloading(boolean)
	 */
    @Override
	public void setDownloading(boolean arg) {
        downloading = arg;
        	
        if (downloading) {
        	progressView.setVisibility(VISIBLE);
        	
            statusView.setTextColor(getContext().getResources().getColor(R.color.add_on_installed));
            statusView.setText(getContext().getResources().getText(R.string.pack_downloading));

        } else {
        	// After a download ends, the status text follows whether the pack now reports
        	// installed.
        	progressView.setVisibility(GONE);
        	
            if (pack.isInstalled()) {
                statusView.setTextColor(getContext().getResources().getColor(R.color.add_on_installed));
                statusView.setText(getContext().getResources().getText(R.string.pack_installed));
            } else {
                statusView.setTextColor(getContext().getResources().getColor(R.color.add_on_not_installed));
                statusView.setText(getContext().getResources().getText(R.string.download_to_try));
            }
        }
    }

    /* (non-Javadoc)
	 * @see com.ixlevia.photostudio.visual.components.AddOnItem#isDownloading()
	 */
	@Override
	public boolean isDownloading() {
		return downloading;
	}
	
	/* (non-Javadoc)
	 * @see com.ixlevia.photostudio.visual.components.AddOnItem#isUninstalling()
	 */
	@Override
	public boolean isUninstalling() {
		return uninstalling;
	}
	
	/* (non-Javadoc)
	 * @see com.ixlevia.photostudio.visual.components.AddOnItem#getProgress()
	 */
	@Override
	public int getProgress() {
		return progress;
	}
	
	/**
	 * Marks item as active
	 */
	@Override
	public void markActive() {
		// Sets bit 0x1; there is no call that clears it.
		stateFlags |= 0x1;
	}
	
	/**
	 * Check is item active
	 * @return true if item active
	 */
	@Override
	public boolean isActive() {
		return (stateFlags & 0x1) == 0x1;
	}
	
	/**
	 * Refresh view
	 */
	public void refresh() {
		// A change in installed state also hides the progress text, so a finished download falls
		// to the branch that shows the button.
		if (installed != pack.isInstalled()) {
    		updateStatus(pack.isInstalled());
    		progressView.setVisibility(View.GONE);
    	}
    	
    	if (locked != pack.isLocked()) {
    		updateLock(pack.isLocked());
    	}
    	
		// Shows the pack's own progress, not the value stored by setProgress, always in the
		// installed colour.
		if (progressView.getVisibility() == View.VISIBLE) {
	    		progressView.setTextColor(getContext().getResources().getColor(R.color.add_on_installed));
		    	progressView.setText("" + pack.getProgress() + "%");
		    	actionButton.setVisibility(View.GONE);
	    } else {
	    	actionButton.setVisibility(View.VISIBLE);
	    	// Resets the downloading flag and rewrites the status text from the pack's installed
	    	// state.
	    	setDownloading(false);
	    	updateButton();
	    }
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#invalidate()
	 */
	@Override
	public void invalidate() {
		if (ready) {
			refresh();
		}
		super.invalidate();
	}
}
