/*
 * Change listener for the output quality list: it writes the new choice under "OUTPUT_QUALITY" and
 * mirrors it into the list.
 */
package com.ixlevia.photostudio.visual;

import android.preference.ListPreference;
import android.preference.Preference;

import com.ixlevia.photostudio.utils.SettingsStore;

final class SettingsActivity$2 implements Preference.OnPreferenceChangeListener {
    final SettingsActivity activity;
    private final SettingsStore preferenceStore;
    private final ListPreference listPreference;

    SettingsActivity$2(SettingsActivity settingsActivity, SettingsStore settingsStore, ListPreference listPreference) {
        this.activity = settingsActivity;
        this.preferenceStore = settingsStore;
        this.listPreference = listPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference p, Object isEnable) {
        this.preferenceStore.putString("OUTPUT_QUALITY", (String) isEnable);
        this.listPreference.setValue((String) isEnable);
        return false;
    }
}
