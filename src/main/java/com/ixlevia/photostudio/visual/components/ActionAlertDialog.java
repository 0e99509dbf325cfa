/*
 * Turns the shared custom alert dialog into an action dialog. Each click goes to the subclass's
 * onButtonClicked and then closes the dialog. Once the base layout is built, a title or check box
 * with empty text is removed from its parent so it leaves no gap.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

/**
 * ActionAlertDialog 
 **/
public abstract class ActionAlertDialog extends CustomAlertDialog {

	public ActionAlertDialog(Context context, String title, String[] buttonTexts, String checkText) {
		super(context, title, buttonTexts, checkText);
		
	}

public abstract void onButtonClicked(View v);
	
	@Override
	public void onClick(View v) {
		onButtonClicked(v);
		// Runs after the subclass handler, so the handler still sees the dialog open; check box
		// clicks reach this method too, since the base dialog registers itself as the check box
		// listener.
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView title = (TextView)findViewById(R.id.title);
		if (title.getText().equals("")) {
			((LinearLayout) title.getParent()).removeView(title);
		}
		
		CheckBox cb = (CheckBox)findViewById(R.id.check);
		if (cb.getText().equals("")) {
			((LinearLayout) cb.getParent()).removeView(cb);
		}
	}

}
