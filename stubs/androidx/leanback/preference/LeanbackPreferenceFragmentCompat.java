// Stand-in for androidx.leanback:leanback-preference's LeanbackPreferenceFragmentCompat (the
// artifact is not served): a preference screen whose screen and dialog requests go to the
// LeanbackSettingsFragmentCompat holding it.
package androidx.leanback.preference;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Unlike the library class, this stub inflates no Leanback layout or title view of its own.
 */
public abstract class LeanbackPreferenceFragmentCompat extends PreferenceFragmentCompat {

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
