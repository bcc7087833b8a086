/*
 * Swaps only the home fragment, so the TV screen runs MainActivity's whole start-up but shows
 * MainTvFragment.
 */
package com.velderex.receiver.app.tv;

import androidx.fragment.app.Fragment;

import com.velderex.receiver.app.MainActivity;

import app.tv.MainTvFragment;

/**
 * TV home screen: the phone home's start-up (permissions, receiver service, trial check) with the
 * leanback menu in place of the phone grid.
 */
public class MainTvActivity extends MainActivity {

    @Override
    protected Fragment createHomeFragment() {
        return new MainTvFragment();
    }
}
