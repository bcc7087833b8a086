/*
 * Puts a SettingsFragment into the activity's content view the first time the activity is created.
 */
package com.velderex.receiver.app.tv;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * TV settings: hosts the leanback settings tree of SettingsFragment.
 */
public class SettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
