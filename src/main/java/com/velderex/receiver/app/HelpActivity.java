/*
 * Shows a bundled HTML help page in a transparent WebView, picking the most specific localized
 * asset under the docs folder. The lookup tries the language-and-region file, then the
 * language-only file, and falls back to about.html when neither is listed. Any exception during
 * setup is logged and reported in a dialog whose only button closes the activity.
 */
package com.velderex.receiver.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velderex.receiver.R;

import java.util.Locale;

import logging.Logger;

public class HelpActivity extends BaseActivity {
	
	private WebView webView;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onCreate( Bundle bundle ) {
		super.onCreate( bundle );
		try {
			setContentView( R.layout.about );
			
			webView = findViewById(R.id.about_content);

            BaseActivity.applyInsetsPadding(this);
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
			// Prefer a language and region page, then a language-only page, then the default page
			String docName = "about-"+Locale.getDefault().getLanguage()+"-r"+Locale.getDefault().getCountry()+".html";
			boolean found = false;
			// Asset listing can throw IOException, which the catch below turns into the error
			// dialog.
			String[] docs = getAssets().list("docs");
			for ( int i=0; i<docs.length; i++ ) {
				if ( docs[i].equals(docName) ) {
					found = true;
					break;
				}
			}
			if ( found ) {
				webView.loadUrl("file:///android_asset/docs/"+docName);
			} else {
				docName = "about-"+Locale.getDefault().getLanguage()+".html";
				found = false;
				docs = getAssets().list("docs");
				for ( int i=0; i<docs.length; i++ ) {
					if ( docs[i].equals(docName) ) {
						found = true;
						break;
					}
				}
				if ( found ) {
					webView.loadUrl("file:///android_asset/docs/"+docName);
				}
			}
			// The flag is still false only when both lookups missed, so exactly one loadUrl call
			// happens.
			if ( !found ) {
				webView.loadUrl("file:///android_asset/docs/about.html");
			}
		} catch ( Exception e ) {
			Logger.error( "", "", e );
			// The dialog cannot be cancelled, so OK is the only way out, and it finishes the
			// activity rather than leaving an empty page.
			new AlertDialog.Builder( this )
			            .setMessage( e.getMessage() )
			            .setCancelable( false )
						.setNegativeButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
					            HelpActivity.this.finish();
							}
						} )
			            .create()
			            .show();
		}
	}
	
	@Override
	protected boolean isDoubleBackToExit() {
		return false;
	}

	public void onResume() {
		super.onResume();
	}
	public void onDestroy() {
		super.onDestroy();
	}
}
