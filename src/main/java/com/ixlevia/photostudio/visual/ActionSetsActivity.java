package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.AlgorithmFactory;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ActionSetV3;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.ActionSetManager;
import com.ixlevia.photostudio.utils.AnalyticsReporter;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

/**
 * The saved suites as a grid of their previews and names. A tap applies the suite: its operations
 * are replayed on the preview as the save of the hub replays them on the photo, each joins the
 * history with the picture it gave, and the hub is shown again.
 */
public class ActionSetsActivity extends Activity implements AdapterView.OnItemClickListener, AlgorithmCallback {

	private Vector<ActionOperation> operations;
	private int index;
	private int width;
	private int height;
	private int orientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PSApplication.setupActivity(this);
		setContentView(R.layout.action_sets_activity);
		GridView grid = (GridView) findViewById(R.id.action_sets_grid);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return ActionSetManager.getInstance().getCount();
			}

			@Override
			public Object getItem(int position) {
				return ActionSetManager.getInstance().getActionSet(position);
			}

			@Override
			public long getItemId(int position) {
				return ActionSetManager.getInstance().getActionSet(position).getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(ActionSetsActivity.this);
				ActionSetV3 actionSet = ActionSetManager.getInstance().getActionSet(position);
				view.setGravity(Gravity.CENTER_HORIZONTAL);
				view.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), actionSet.getPreview()), null, null);
				view.setText(actionSet.getName());
				view.setId(actionSet.getId());
				return view;
			}
		});
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		operations = ActionSetManager.getInstance().getActionSet(position).getOperations();
		ColorSplashState state = PSApplication.getState();
		// Like the save, the replay keeps the size and turn of the picture it works on in the
		// state (the preview is upright); the photo's come back when it ends.
		width = state.getWidth();
		height = state.getHeight();
		orientation = state.getOrientation();
		state.setWidth(state.getBitmap().getWidth());
		state.setHeight(state.getBitmap().getHeight());
		state.setOrientation(ExifInterface.ORIENTATION_NORMAL);
		index = -1;
		AnalyticsReporter.useActionSets = true;
		replayNext(state.getPixels());
	}

	private void replayNext(int[] pixels) {
		ColorSplashState state = PSApplication.getState();
		index++;
		// A resize (7) sets the size of the saved file only; the preview stays as it is.
		while (index < operations.size() && operations.elementAt(index).getType() == 7) {
			HistoryManager.getInstance().addOperation(operations.elementAt(index), state.getBitmap());
			index++;
		}
		if (index < operations.size()) {
			AlgorithmFactory.create(operations.elementAt(index), pixels, this, state.getWidth(), state.getHeight());
			return;
		}
		state.setWidth(width);
		state.setHeight(height);
		state.setOrientation(orientation);
		state.setModified(true);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onTextChanged(String text) {
	}

	@Override
	public void onSizesChanged(int[] pixels) {
		ColorSplashState state = PSApplication.getState();
		Bitmap result = Bitmap.createBitmap(state.getWidth(), state.getHeight(), Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, state.getWidth(), 0, 0, state.getWidth(), state.getHeight());
		HistoryManager.getInstance().addOperation(operations.elementAt(index), result);
		state.setBitmap(result, null);
		replayNext(pixels);
	}
}
