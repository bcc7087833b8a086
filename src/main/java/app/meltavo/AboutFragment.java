package app.meltavo;

import android.app.Activity;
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

/**
 * Shows the about page from the docs assets in a WebView, choosing the most specific localized
 * file available.
 */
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
            WebView webView = (WebView) view.findViewById(R.id.about_content);
            this.aboutView = webView;
            // Color 0 is fully transparent, so the layout background shows through the page.
            webView.setBackgroundColor(0);
            WebSettings settings2 = this.aboutView.getSettings();
            settings2.setJavaScriptEnabled(true);
            settings2.setAllowUniversalAccessFromFileURLs(true);
            // For Portuguese in Brazil, the lookup order is "about-pt-rBR.html", then
            // "about-pt.html", then "about.html".
            String aboutLocalized = "about-" + Locale.getDefault().getLanguage() + "-r" + Locale.getDefault().getCountry() + ".html";
            boolean found = false;
            // A localized file is loaded only if it appears in the docs listing.
            String[] files = activity.getAssets().list("docs");
            int length = files.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                String fileName = files[i];
                if (fileName.equals(aboutLocalized)) {
                    this.aboutView.loadUrl("file:///android_asset/docs/" + aboutLocalized);
                    found = true;
                    break;
                }
                i++;
            }
            if (!found) {
                String aboutLocalized2 = "about-" + Locale.getDefault().getLanguage() + ".html";
                String[] files2 = activity.getAssets().list("docs");
                int length2 = files2.length;
                int i2 = 0;
                while (true) {
                    if (i2 >= length2) {
                        break;
                    }
                    String fileName2 = files2[i2];
                    if (fileName2.equals(aboutLocalized2)) {
                        this.aboutView.loadUrl("file:///android_asset/docs/" + aboutLocalized2);
                        found = true;
                        break;
                    }
                    i2++;
                }
            }
            if (!found) {
                // The plain page is loaded without checking the listing, so it is the fallback for
                // every locale.
                this.aboutView.loadUrl("file:///android_asset/docs/about.html");
            }
            return view;
        } catch (Throwable t) {
            Logger.error("", "", t);
            return view;
        }
    }
}
