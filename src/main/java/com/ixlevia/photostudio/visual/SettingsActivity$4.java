/*
 * Change listener for the photo browser type list: it saves the chosen entry under
 * "PHOTO_BROWSER_TYPE" and selects it in the list.
 */
package com.ixlevia.photostudio.visual;

import android.preference.ListPreference;
import android.preference.Preference;

import com.ixlevia.photostudio.utils.SettingsStore;

final class SettingsActivity$4 implements Preference.OnPreferenceChangeListener {
    final SettingsActivity activity;
    private final SettingsStore preferenceStore;
    private final ListPreference listPreference;

    SettingsActivity$4(SettingsActivity settingsActivity, SettingsStore settingsStore, ListPreference listPreference) {
        this.activity = settingsActivity;
        this.preferenceStore = settingsStore;
        this.listPreference = listPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference p, Object newValue) {
        this.preferenceStore.putString("PHOTO_BROWSER_TYPE", (String) newValue);
        this.listPreference.setValue((String) newValue);
        return false;
    }
}
