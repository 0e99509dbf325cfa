/*
 * Settings screen built from a preference resource. onCreate shows each stored setting in its list
 * preference and attaches a listener per list that writes changes back to the application's
 * settings store. The save-path entry instead opens DirectoryPickerActivity, and onActivityResult
 * stores the folder it returns. Listeners write values as strings, and onCreate reads them back
 * with getInt.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudiofd.R;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	/**
	 * Set in onCreate and updated in onActivityResult, so its summary shows the folder just
	 * picked.
	 */
	private Preference savePathPreference;
	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		// See which child activity is calling us back.
		if (aResultCode == Activity.RESULT_OK && aRequestCode == 200)
		{
			Bundle extras = aData.getExtras();
			// The picker returns the folder under "chosenDir". Storing it under "SAVE_FILE_PATH"
			// is what lets onCreate show it as the summary next time.
			String newSavePath = (String) extras.get("chosenDir");
	        // we have successfully retrieved a value.
	        savePathPreference.setSummary(newSavePath);
	        PSApplication.getInstance().getSettings().putString("SAVE_FILE_PATH", newSavePath);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PSApplication.setupActivity(this);
        addPreferencesFromResource(R.layout.settings_activity);
        
        SettingsStore store = PSApplication.getInstance().getSettings();
        
        // override listener for preference
        final ListPreference listPreference = (ListPreference) findPreference("list_format");
        // getInt yields a number, and appending "" turns it into the string form ListPreference
        // values use. For example, a stored 1 selects the entry whose value is "1".
        listPreference.setValue(store.getInt("EDITOR_OUTPUT_FORMAT") + "");
        listPreference.setOnPreferenceChangeListener(new SettingsActivity$1(this, store, listPreference));
        
        final ListPreference listQualityPreference = (ListPreference) findPreference("list_quality");
        listQualityPreference.setValue(store.getInt("OUTPUT_QUALITY") + "");
        listQualityPreference.setOnPreferenceChangeListener(new SettingsActivity$2(this, store, listQualityPreference));
        
        final ListPreference listPreferenceAutoCreation = (ListPreference) findPreference("list_autocreation_action_set");
        listPreferenceAutoCreation.setValue(store.getInt("AUTOCREATION_ACTION_SET") + "");
        listPreferenceAutoCreation.setOnPreferenceChangeListener(new SettingsActivity$3(this, store, listPreferenceAutoCreation));
        
        // This entry is clicked rather than changed, so it uses the activity's own click listener
        // instead of a change listener.
        savePathPreference = (Preference) findPreference("save_file_path");
        savePathPreference.setSummary(store.getCached("SAVE_FILE_PATH"));
        savePathPreference.setOnPreferenceClickListener(this);
        
        final ListPreference listPhotoBrowserPreference = (ListPreference) findPreference("list_browse_photos_via_type");
        listPhotoBrowserPreference.setValue(store.getInt("PHOTO_BROWSER_TYPE") + "");
        listPhotoBrowserPreference.setOnPreferenceChangeListener(new SettingsActivity$4(this, store, listPhotoBrowserPreference));
        
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference){
    	Intent startActivityIntent = new Intent(SettingsActivity.this, DirectoryPickerActivity.class);
        // The request code 200 ties the picker's answer to the branch in onActivityResult.
        startActivityForResult(startActivityIntent, 200);
        return false;
    }
}
