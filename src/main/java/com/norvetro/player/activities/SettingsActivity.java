package com.norvetro.player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvetro.player.fragments.SettingsFragment;
import com.norvetro.player.utils.Helpers;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment, so it goes through getFragmentManager.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public String getATEKey() {
        return Helpers.getATEKey(this);
    }
}
