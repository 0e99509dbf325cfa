/*
 * Change listener for the auto-creation action set list: it saves the selection under
 * "AUTOCREATION_ACTION_SET" and shows it in the list.
 */
package com.ixlevia.photostudio.visual;

import android.preference.ListPreference;
import android.preference.Preference;

import com.ixlevia.photostudio.utils.SettingsStore;

final class SettingsActivity$3 implements Preference.OnPreferenceChangeListener {
    final SettingsActivity activity;
    private final SettingsStore preferenceStore;
    private final ListPreference listPreference;

    SettingsActivity$3(SettingsActivity settingsActivity, SettingsStore settingsStore, ListPreference listPreference) {
        this.activity = settingsActivity;
        this.preferenceStore = settingsStore;
        this.listPreference = listPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference p, Object newValue) {
        this.preferenceStore.putString("AUTOCREATION_ACTION_SET", (String) newValue);
        this.listPreference.setValue((String) newValue);
        return false;
    }
}
