/*
 * Font picker for the text editor. It lists the installed fonts using the passed "text" as a
 * sample, and on a font click it stores the clicked view's id under "TEXT_EDITOR_FONT" and closes
 * with RESULT_OK. While some font packs are missing, a download button opens
 * AddOnsSwipeyTabsActivity, and the list is rebuilt once that returns RESULT_OK. If downloads are
 * enabled, a FontSelectionReceiver for the fonts action is registered on the application context
 * for the activity's lifetime.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.DownloadServiceClient;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.adapter.FontListAdapter;
import com.ixlevia.photostudiofd.R;

public class TextEditorFontSelectionActivity extends Activity implements View.OnClickListener {

    private String text;
    private ListView fontList;
    private FontSelectionReceiver fontsReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 500 is the request code onClick uses for the add-ons screen, so a successful return
    	// reloads the list with any fonts just added.
    	if (resultCode == Activity.RESULT_OK && requestCode == 500) {
    		loadFonts();
    	}
    }

    final void loadFonts() {
		RelativeLayout button = (RelativeLayout) findViewById(R.id.button_download_more);
		// The button shows only while a font pack is reported missing. Otherwise it is GONE and
		// takes no space.
		if (PackManager.getInstance().hasMissingPack(PackManager.fontIds)) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
		} else {
			button.setVisibility(View.GONE);
		}

        // A new adapter is built on every call, so fonts added since the last load appear.
        FontListAdapter adapter = new FontListAdapter(this, text, FontManager.getInstance().getFonts());
        fontList.setAdapter(adapter);
        
        // Scrolls the list so the currently selected font is visible.
        fontList.setSelection(adapter.getSelectedIndex());
    }

    @Override
    public void onClick(View v) {
    	// Views are told apart by type: a TextView click picks a font, while a RelativeLayout
    	// click is the download button wired in loadFonts.
    	if (v instanceof TextView) {
    		PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT", v.getId() + "");
        	setResult(Activity.RESULT_OK);
        	finish();
    	} else if (v instanceof RelativeLayout) {
    		Intent startActivityIntent = new Intent(this, AddOnsSwipeyTabsActivity.class);
			startActivityIntent.putExtra("packtype", 500);
			startActivityForResult(startActivityIntent, 500);
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_fonts_list_view);
        if (PSApplication.isDownloadEnabled() == true) {
        	FontSelectionReceiver receiver = new FontSelectionReceiver(this, (byte) 0);
        	fontsReceiver = receiver;
        	IntentFilter intentFilter = new IntentFilter(DownloadServiceClient.fontsDir);
        	// The receiver is registered on the application context, so onDestroy must unregister
        	// it from that same context.
        	PSApplication.getInstance().getApplicationContext().registerReceiver(receiver, intentFilter);
        }
        
        text = getIntent().getStringExtra("text");
        fontList = (ListView) findViewById(R.id.text_fonts_list);
        // This must run after text and fontList are set, because loadFonts reads both.
        loadFonts();
    }

    @Override
    protected void onDestroy() {
        // fontsReceiver stays null when downloads are disabled, so there is nothing to unregister.
        if (fontsReceiver != null) {
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(fontsReceiver);
        }
        super.onDestroy();
    }
}
