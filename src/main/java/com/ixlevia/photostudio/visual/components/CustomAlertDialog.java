/*
 * A title-less dialog from the custom_alert layout, with a title, one button per given text and a
 * check box. Button ids are their index in the text array, so the first button acts as positive
 * (opens the review page and marks checked) and the second as negative (just cancels). Both tell
 * the application that the review dialog closed. Check box clicks track the checked flag. On stop,
 * that flag is saved as the SHOW_MAKE_REVIEW_ALERT preference, but only when the check text equals
 * the dont_ask string.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudiofd.R;

/**
 * CustomAlertDialog 
 **/
public class CustomAlertDialog extends Dialog implements View.OnClickListener {
	
	private LinearLayout buttonLayout; 
	
	private String title;
	private String[] buttonTexts;
	private int[] buttonIds;
	
	private String checkText;
	private boolean checked;
	
    private final int positiveId = 0;
    private final int negativeId = 1;
    
    private Context context;
    
    private SettingsStore prefs;

	public CustomAlertDialog(Context context, String title, String[] buttonTexts, String checkText) {
		super(context);
		this.context = context;
		// Null when the context is not an Activity; it is what openReviewPage receives.
		this.activity = (context instanceof Activity) ? (Activity) context : null;
		this.title = title;
		this.buttonTexts = buttonTexts;
		// Left null, so each button's id is its array index.
		this.buttonIds = null;
		this.checkText = checkText;
		
		prefs = new SettingsStore(context);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.check: {
				CheckBox cb = (CheckBox)v;

				if (cb.isChecked()) {
					checked = true;
				} else {
					checked = false;
				}
				break;
			}
			case positiveId: {
				// Yes
				PSApplication.openReviewPage(activity);
				// Choosing the positive button also counts as checked, so onStop saves true.
				checked = true;
				
				cancel();
				PSApplication.getInstance().onReviewDialogClosed();
				break;
			}
			case negativeId: {
				// Cancel
				cancel();
				PSApplication.getInstance().onReviewDialogClosed();
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView; the window rejects feature requests once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert);
		
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		
		TextView titleView = (TextView)findViewById(R.id.title);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_title_text_size));
		
		// Buttons
		Button button;
		
		for (int i = 0; i < buttonTexts.length; i++) {
			button = new Button(context);
			// Indexes 0 and 1 match positiveId and negativeId; a third button would get id 2 and
			// fall to the default case.
			button.setId(buttonIds == null ? i : buttonIds[i]);
			button.setLayoutParams(new LinearLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.dialog_button_width),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(this);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_buttons_text_size));
			button.setText(buttonTexts[i]);
			buttonLayout.addView(button);
		}
	    
	    CheckBox checkbox = (CheckBox)findViewById(R.id.check);
	    checkbox.setOnClickListener(this);
	    checkbox.setText(checkText);
	}

	private Activity activity;

    @Override
    protected void onStop() {
    	if (checkText.equals(context.getResources().getString(R.string.dont_ask))) {
    		prefs.putString("SHOW_MAKE_REVIEW_ALERT", new Boolean(checked).toString());
    	}
    	
		super.onStop();
	}

}
