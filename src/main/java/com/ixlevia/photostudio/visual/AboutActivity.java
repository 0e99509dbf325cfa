/*
 * Puts the installed package's version name, prefixed with "v.", into the version view of the
 * about layout, and finishes the screen when the OK button is clicked.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

/**
 * Info screen of the overflow menus: the app name and its version, closed by OK.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		// If the package info cannot be found, the exception is ignored and the version view keeps
		// its layout text.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText("v." + version);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_ok:
				finish();
				break;
		}
	}
}
