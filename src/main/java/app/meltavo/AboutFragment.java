/*
 * Shows the about page in a WebView, loading the most specific localized HTML asset that exists.
 * onCreate caches the app settings, then onCreateView inflates the layout, sets up the WebView and
 * searches assets/docs first for a language-and-region page, then for a language-only page, and
 * finally falls back to about.html. Any failure during setup is logged and the inflated view is
 * still returned, so the fragment appears without content instead of failing.
 */
package app.meltavo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.velderex.receiver.R;
import com.velderex.receiver.app.VeldeRexAppImpl;

import logging.Logger;

import java.util.Locale;

public class AboutFragment extends Fragment {
    private WebView aboutView;
    private VeldeRexAppConfig settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = VeldeRexAppImpl.getInstance().getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, parent, false);
        try {
            Activity activity = getActivity();
            this.aboutView = view.findViewById(R.id.about_content);
            // Transparent, so the layout background shows through the page.
            this.aboutView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = this.aboutView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            // For a default locale with language fr and country CA this builds about-fr-rCA.html;
            // a locale with no country gives about-fr-r.html, which then falls through to the
            // language-only search.
            String aboutLocalized = "about-" + Locale.getDefault().getLanguage() + "-r" + Locale.getDefault().getCountry() + ".html";
            boolean found = false;
            // Each search compares exact names in the docs asset listing and breaks on its first
            // hit, and later searches run only while found is false, so loadUrl is called once.
            for (String fileName : activity.getAssets().list("docs")) {
                if (fileName.equals(aboutLocalized)) {
                    this.aboutView.loadUrl("file:///android_asset/docs/" + aboutLocalized);
                    found = true;
                    break;
                }
            }
            if (!found) {
                String aboutLanguage = "about-" + Locale.getDefault().getLanguage() + ".html";
                for (String fileName : activity.getAssets().list("docs")) {
                    if (fileName.equals(aboutLanguage)) {
                        this.aboutView.loadUrl("file:///android_asset/docs/" + aboutLanguage);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                this.aboutView.loadUrl("file:///android_asset/docs/about.html");
            }
            return view;
        } catch (Throwable t) {
            Logger.error("", "", t);
            return view;
        }
    }
}
