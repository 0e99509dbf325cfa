/*
 * Change listener for the output format list: it stores the chosen value under
 * "EDITOR_OUTPUT_FORMAT" and shows it in the list.
 */
package com.ixlevia.photostudio.visual;

import android.preference.ListPreference;
import android.preference.Preference;

import com.ixlevia.photostudio.utils.SettingsStore;

final class SettingsActivity$1 implements Preference.OnPreferenceChangeListener {
    final SettingsActivity activity;
    private final SettingsStore preferenceStore;
    private final ListPreference listPreference;

    SettingsActivity$1(SettingsActivity settingsActivity, SettingsStore settingsStore, ListPreference listPreference) {
        this.activity = settingsActivity;
        this.preferenceStore = settingsStore;
        this.listPreference = listPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference p, Object isEnable) {
        this.preferenceStore.putString("EDITOR_OUTPUT_FORMAT", (String) isEnable);
        this.listPreference.setValue((String) isEnable);
        return false;
    }
}
