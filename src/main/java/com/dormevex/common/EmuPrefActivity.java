/*
 * Shows the app's settings screen by hosting one preference fragment that fills the activity's
 * content area from the preferences XML resource.
 */
package com.dormevex.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.emu.gba1x.R;

/**
 * The settings screen; each setting is written where EmuPreferences reads it.
 */
public class EmuPrefActivity extends AppCompatActivity {
    public static class PrefsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_main_preferences);
        if (savedInstanceState == null) {
            // Only on a first start: after recreation the fragment manager restores the fragment
            // itself, and adding it again would stack a second copy.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
        }
    }
}
