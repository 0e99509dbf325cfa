package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ActionSetV3;
import com.ixlevia.photostudio.utils.ActionSetManager;
import com.ixlevia.photostudio.utils.AnalyticsReporter;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

/**
 * The saved suites as a grid of their previews. A tap applies the suite: its operations join the
 * history, so the save of the hub replays them on the photo, and the hub is shown again.
 */
public class ActionSetsActivity extends Activity implements AdapterView.OnItemClickListener {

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
				ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ActionSetsActivity.this);
				ActionSetV3 actionSet = ActionSetManager.getInstance().getActionSet(position);
				view.setImageBitmap(actionSet.getPreview());
				view.setId(actionSet.getId());
				return view;
			}
		});
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Vector<ActionOperation> operations = ActionSetManager.getInstance().getActionSet(position).getOperations();
		HistoryManager history = HistoryManager.getInstance();
		for (int i = 0; i < operations.size(); i++) {
			history.addOperation(operations.elementAt(i), PSApplication.getState().getBitmap());
		}
		PSApplication.getState().setModified(true);
		AnalyticsReporter.useActionSets = true;
		finish();
	}
}
