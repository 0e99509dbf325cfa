/*
 * Shows the "don't allow" layout; any click handler wired to it hands control to
 * PSApplication.handleDontAllowClick, and back clears the application's don't-allow listener
 * before closing.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

public class DontAllowActivity extends Activity implements View.OnClickListener {
    @Override
    public void onBackPressed() {
        PSApplication.getInstance().setDontAllowListener(null);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        PSApplication.handleDontAllowClick(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dont_allow_activity);

        PSApplication.getInstance();
        PSApplication.setupActivity(this);
    }
}
