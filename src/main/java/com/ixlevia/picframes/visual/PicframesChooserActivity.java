package com.ixlevia.picframes.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.core.FrameManager;
import com.ixlevia.picframes.visual.components.FramePagerAdapter;

/**
 * Shows the picture-frame templates page by page; a tap on one opens the editor with it. The
 * first four templates are free, the others come with the "picframes" pack (pack 2).
 */
public class PicframesChooserActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	/** Index of the template the editor works on. */
	public static int templateId = 0;

	private static final int FREE_TEMPLATES = 4;
	private static final int PICFRAMES_PACK = 2;

	private FramePagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PSApplication.setupActivity(this);
		setContentView(R.layout.picframes_chooser_activity);
		int selected = templateId >= 0 ? templateId : 0;
		adapter = new FramePagerAdapter(this, selected);
		adapter.deselectFrames();
		ViewPager pager = (ViewPager) findViewById(R.id.frames_pager);
		pager.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		int index = view.getId();
		if (index < 0 || index >= FrameManager.getInstance().getFrameCount()) {
			return;
		}
		if (index >= FREE_TEMPLATES
				&& !PSApplication.getInstance().getSettings().isFlagSet("ALLOW_FREE_COLLAGES")
				&& PackManager.getInstance().getPack(PICFRAMES_PACK).isLocked()
				&& !PSApplication.isAddOnAvailable(this, PICFRAMES_PACK, "picframes")) {
			return;
		}
		templateId = index;
		FrameManager.getInstance().setTemplateType(0);
		startActivity(new Intent(this, PicframesEditorActivity.class));
		finish();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The touch goes on to the click.
		return false;
	}
}
