/*
 * A store tile showing one pack's preview image, name, size in megabytes and an action button.
 * bind stores the item, the image cache and both listeners, wires the clicks, and styles the
 * button from the item's state: downloading, uninstalling, installed, trial, or plain download.
 * rebind repeats bind with the stored values so the tile can be redrawn when the item's state
 * changes. It does nothing until a bind with non-null arguments has happened.
 */
package com.ixlevia.photostudio.main.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.AddOnItemListener;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudiofd.R;

public class StorePackageView extends RelativeLayout{
	private ImageView image;
	private TextView nameText, sizeText;
	private Button buyButton;
	
	private SettingsStore imageCache;
	private OnZoomChangedListener downloadListener;
	AddOnItemListener installer;

	AddOnItem packageItem;
	
	public StorePackageView(Context context) {
		super(context);
		initViews();
	}
	
	public StorePackageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public StorePackageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	private void initViews() {
		// The layout is inflated as children of this view, so the lookups below find its parts.
		// Every constructor calls this, so the views exist before bind uses them.
		inflate(getContext(), R.layout.store_package_item, this);
		image = (ImageView) findViewById(R.id.package_image);
		nameText = (TextView) findViewById(R.id.package_name);
		sizeText = (TextView) findViewById(R.id.package_size);
		buyButton = (Button) findViewById(R.id.buy_package);
	}
	
	public final void rebind() {
		if (packageItem != null && imageCache!=null && downloadListener!=null && installer!=null) {
			bind(packageItem, imageCache, downloadListener, installer);
		}
	}
	
	public final void bind(final AddOnItem item, SettingsStore cache, final OnZoomChangedListener listener, final AddOnItemListener installer) {
		this.packageItem = item;
		this.imageCache = cache;
		this.downloadListener = listener;
		this.installer = installer;

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				installer.onItemClicked(item);
			}
		};

		// A tap anywhere on the tile hands the item to the installer, whatever its state.
		setOnClickListener(onClickListener);
		item.markActive();

		AddOnPack p = item.getPack();

		image.setImageBitmap(p.getPreviewBitmap(getContext().getResources(), cache));
		nameText.setText(p.getName());
		sizeText.setText(p.getSizeMb() + " Mb");

		buyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The installed check runs at click time, so the action follows the pack's state
				// when tapped: installed packs go to the installer, and others go to the download
				// listener if one was given.
				if (packageItem.getPack().isInstalled()) {
					installer.onItemClicked(item);
				} else if (listener != null) {
					listener.onZoomChanged(item);
				}
			}
		});

		CharSequence text;
		int buttonDrawable;
		if (item.isDownloading()){
			// A progress of 0 shows the downloading text rather than 0 %, while a progress of 42
			// shows 42 %.
			text = item.getProgress()>0 ? item.getProgress() + " %" : getContext().getResources().getText(R.string.pack_downloading);
			buyButton.setTextColor(getResources().getColor(R.color.store_button_normal));
			buttonDrawable = R.color.preload_bg_green;
		} else if (item.isUninstalling()){
			text = getContext().getResources().getText(R.string.pack_uninstalling);
			buyButton.setTextColor(getResources().getColor(R.color.store_button_normal));
			buttonDrawable = R.color.preload_bg_green;
		} else {
			if(p.isInstalled()){
				text = getContext().getResources().getText(R.string.pack_installed);
			} else {
				if (p.isTrial()) {
					text = getContext().getResources().getText(R.string.download_to_try);
				} else {
					text = getContext().getResources().getText(R.string.download);
				}
			}
			// Only idle states get the selector colours and background; busy states use fixed
			// colours.
			buyButton.setTextColor(getResources().getColorStateList(R.color.store_button_text_selector));
			buttonDrawable = R.drawable.store_button_selector;
		}
		buyButton.setText(text);
		buyButton.setBackgroundResource(buttonDrawable);
	}
	
}
