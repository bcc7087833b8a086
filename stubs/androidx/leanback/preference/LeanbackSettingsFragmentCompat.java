// Stand-in for androidx.leanback:leanback-preference's LeanbackSettingsFragmentCompat (the artifact
// is not served). It hosts one preference screen at a time in a child container, goes back through
// the screens it stacked, and shows list and text preference dialogs itself (android.app.AlertDialog,
// since the androidx.preference dialogs want an AppCompat theme).
package androidx.leanback.preference;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velderex.receiver.R;

public abstract class LeanbackSettingsFragmentCompat extends Fragment implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    private final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            getChildFragmentManager().popBackStack();
        }
    };

    /** Shows the first screen, through startPreferenceFragment. */
    public abstract void onPreferenceStartInitialScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The library inflates a layout with separate screen and dialog containers; this stub
        // builds a bare FrameLayout holding only the screen container.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.settings_preference_fragment_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentManager fm = getChildFragmentManager();
        fm.addOnBackStackChangedListener(() -> back.setEnabled(fm.getBackStackEntryCount() > 0));
        back.setEnabled(fm.getBackStackEntryCount() > 0);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), back);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    /** Shows fragment in place of the current screen, which back brings again. */
    public void startPreferenceFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        boolean hasScreen = fm.findFragmentById(R.id.settings_preference_fragment_container) != null;
        FragmentTransaction ft = fm.beginTransaction()
                .replace(R.id.settings_preference_fragment_container, fragment);
        if (hasScreen) ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        if (pref instanceof ListPreference) {
            final ListPreference list = (ListPreference) pref;
            final CharSequence[] values = list.getEntryValues();
            // Where the library shows a Leanback list dialog fragment, this stub opens a platform
            // AlertDialog; a pick is stored only if callChangeListener accepts it.
            new AlertDialog.Builder(requireContext())
                    .setTitle(list.getDialogTitle() != null ? list.getDialogTitle() : list.getTitle())
                    .setSingleChoiceItems(list.getEntries(), list.findIndexOfValue(list.getValue()), (dialog, which) -> {
                        String value = values[which].toString();
                        if (list.callChangeListener(value)) list.setValue(value);
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        if (pref instanceof EditTextPreference) {
            final EditTextPreference text = (EditTextPreference) pref;
            final EditText edit = new EditText(requireContext());
            edit.setText(text.getText());
            // Likewise an AlertDialog with a plain EditText instead of the library's Leanback
            // edit-text dialog fragment; OK stores the text only if callChangeListener accepts it.
            new AlertDialog.Builder(requireContext())
                    .setTitle(text.getDialogTitle() != null ? text.getDialogTitle() : text.getTitle())
                    .setView(edit)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String value = edit.getText().toString();
                        if (text.callChangeListener(value)) text.setText(value);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return false;
    }
}
