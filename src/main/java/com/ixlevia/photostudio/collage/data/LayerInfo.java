/*
 * Describes one collage layer by a type, an integer id and an untyped data payload, and can only
 * be built through the static factory. getTypeName maps the type to a localized label from the
 * application resources, and both background types share one label.
 */
package com.ixlevia.photostudio.collage.data;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

public final class LayerInfo {
	/**
	 * What this holds depends on type, and nothing here checks that the two agree.
	 */
	private Object data;
	private int id;
	private LayerType type;

	/**
	 * Don't call this, use {@linkplain LayerInfo#create} instead
	 */
	private LayerInfo() {
	};

	public static LayerInfo create(LayerType type, int id, Object data) {
		// The arguments are stored as given, without checks.
		LayerInfo layerInfo = new LayerInfo();
		layerInfo.id = id;
		layerInfo.data = data;
		layerInfo.type = type;
		return layerInfo;
	}

	public final String getTypeName() {
		String name = "";
		switch (type) {
		case PHOTO:
			name = PSApplication.getInstance().getResources().getString(R.string.photo);
			break;
		case BACKGROUND:
		case BACKGROUND_COLOR:
			name = PSApplication.getInstance().getResources().getString(R.string.background);
			break;
		case TEXT:
			name = PSApplication.getInstance().getResources().getString(R.string.text_editor);
			break;
		case STICKER:
			name = PSApplication.getInstance().getResources().getString(R.string.sticker);
			break;
		}

		return name;
	}

	public final int getId() {
		return id;
	}

	public final boolean isPhoto() {
		return type == LayerType.PHOTO;
	}

	public final boolean isBackground() {
		return type == LayerType.BACKGROUND;
	}

	public final boolean isBackgroundColor() {
		return type == LayerType.BACKGROUND_COLOR;
	}
	public final boolean isSticker() {
		return type == LayerType.STICKER;
	}

	public final boolean isText() {
		return type == LayerType.TEXT;
	}

	public final Object getData() {
		return data;
	}

	/**
	 * Different types of layers
	 */
	public enum LayerType {
		/** Photo */
		PHOTO,
		/** Background image */
		BACKGROUND,
		/** Background color */
		BACKGROUND_COLOR,
		/** Text object */
		TEXT,
		/** Stickers */
		STICKER
	}
}
