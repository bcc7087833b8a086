/*
 * Hosts a cast web receiver app in a full-screen WebView, keeping at most one instance registered
 * at a time. launch() finishes any current instance, then starts a new one and blocks the caller
 * on a shared lock until onCreate registers itself or the retries run out. stop() finishes the
 * instance only if the session matches. onCreate loads the Intent's URL with headers from
 * CastReceiverControl, and the WebViewClient injects scripts from CastReceiverControl after
 * certain pages or script requests. onDestroy tears down the WebView and, if it is still the
 * registered instance, ends the session.
 */
package com.velderex.receiver.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velderex.receiver.R;

import java.util.Map;

import app.meltavo.OemDeviceConfig;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;
import cast.CastReceiverControl;
import logging.Logger;

public class CastMediaShellActivity extends BaseActivity {

	/**
	 * Guards instance and is the monitor that startInstance waits on and that onCreate and
	 * onDestroy notify.
	 */
	private static final Object lock = new Object();
	private static volatile CastMediaShellActivity instance = null;

	private ViewGroup rootView;
	private WebView webView;
	private String appId;
	private String webAppUrl;
	private long sessionId;
	private boolean receiverScriptInjected;
	private boolean youTubeScriptInjected;
	private boolean jsPlayerFallback;
	private VeldeRexAppConfig settings;
	private int castPort;
	
	/**
	 * An instance that is finishing counts as absent. Each try sends the Intent again and waits up
	 * to 7 s, for at most three tries. lock.wait releases the monitor so that onCreate can enter
	 * the same block and call notifyAll. This must be called off the main thread, because onCreate
	 * runs there and could not register while the caller is blocked.
	 */
	private static void startInstance(long sessionId, String appId, String webAppUrl) {
		try {
			synchronized (lock) {
				if (instance == null || instance.isFinishing()) {
					instance = null;
					// The loop stops as soon as instance is set. For example, if onCreate
					// registers 2 s after the first Intent, only one Intent is sent.
					for (int i = 3; instance == null && i > 0; --i) {
						final Application app = VeldeRexAppImpl.getInstance();
						Intent intent = new Intent(app, CastMediaShellActivity.class);
						intent.putExtra("session_id", sessionId);
						intent.putExtra("CAST_APP_ID", appId);
						intent.putExtra("CAST_WEB_APP_URL", webAppUrl);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						app.startActivity(intent);
						try {
							lock.wait(7000);
						} catch (InterruptedException e) {
							Logger.warn("CastMediaShellActivity", "", e);
						}
					}
					if (instance == null) {
						Logger.error("CastMediaShellActivity", "Failed to initialize CastMediaShellActivity");
					}
				}
			} 
		} catch (Throwable t) {
			Logger.error("CastMediaShellActivity", "", t);
		}
	}

	private static void stopInstance(long sessionId) {
		try {
			synchronized (lock) {
				if (instance != null) {
					// A session id of 0 matches any instance. instance is cleared here before
					// onDestroy runs, so that activity's onDestroy skips endSession.
					if (sessionId == 0 || instance.sessionId == sessionId) {
						instance.finish();
						instance = null;
					}
				}
			}
		} catch (Throwable t) {
			Logger.error("CastMediaShellActivity", "", t);
		}
	}

	public static void launch(long sessionId, String appId, String webAppUrl) {
		// Passing 0 replaces whatever session is showing, before the new one starts.
		stopInstance(0);
		startInstance(sessionId, appId, webAppUrl);
	}

	public static void stop(long sessionId, String appId) {
		stopInstance(sessionId);
	}
	
	@Override
	protected void onLicenseExpired() {
		// Reports to CastReceiverControl under this activity's session id.
		CastReceiverControl.sendLicenseExpired(sessionId, "");
	}

	private void finishActivity(DialogInterface dialog, int which) {
		finish();
	}
	
	@SuppressLint ("SetJavaScriptEnabled")
	@TargetApi (
			Build.VERSION_CODES.LOLLIPOP
	)
	private void setupWebView() {
		rootView = findViewById(R.id.root);
		webView = findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// This local variable hides the settings field, so the page callbacks below reach the
		// field through CastMediaShellActivity.this.
		WebSettings settings = webView.getSettings();
		ViewUtils.invokeSetter(settings, "setAppCacheEnabled", Boolean.TRUE);
		settings.setDatabaseEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// File access is off. JavaScript, DOM storage and databases are on, media may play without
		// a user gesture, and mixed content is always allowed.
		settings.setAllowFileAccess(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setMediaPlaybackRequiresUserGesture(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			settings.setSafeBrowsingEnabled(false);
		}
		// The user agent ends with the app id and the session id in hex; for example, session 255
		// adds "ff".
		String ua = "Mozilla/5.0 (X11; Linux armv7l) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.58 Safari/537.36 CrKey/1.29.104827 MeltaVo(" + appId + "," + Long.toHexString(sessionId) + ")";
		settings.setUserAgentString(ua);
		
		webView.setWebViewClient(new WebViewClient() {

			
			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				// On OEM devices, returning true means the WebView never handles key events
				// itself, and they go to the activity.
				if (OemDeviceConfig.isOemDevice()) {
					return true;
				} else {
					return super.shouldOverrideKeyEvent(view, event);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url,
									  Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Resets both flags for every new page, so each script can be injected once per
				// page.
				youTubeScriptInjected = false;
				receiverScriptInjected = false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Injects only when the H.264 setting is on and appId equals that fixed id. The
				// post runs the injection after this callback returns.
				if (CastMediaShellActivity.this.settings.isYoutubeForceH264() && "233637DE".equals(appId) && !youTubeScriptInjected) {
					youTubeScriptInjected = true;
					view.post(() -> runYouTubeInjection(view));
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(
					WebView view,
					WebResourceRequest request) {
				// The default implementation passes to the String overload below, so the script
				// check runs whichever overload the WebView calls.
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
															  String url) {
				// Only with the JS player fallback, and only once per page. This callback runs off
				// the UI thread, so injection is posted to the view; the script request itself
				// still loads normally.
				if (jsPlayerFallback && !receiverScriptInjected) {
					if (url.endsWith("cast_receiver.js")
							|| url.endsWith("cast_receiver_framework.js")) {
						receiverScriptInjected = true;
						view.post(() -> runReceiverInjection(view));
					}
				}
				return super.shouldInterceptRequest(view, url);
			}

			private void runYouTubeInjection(WebView view) {
				injectYouTubeScript(view);
			}
			
			private void runReceiverInjection(WebView view) {
				injectReceiverScript(view);
			}
			
			@Override
			public void onReceivedError(WebView view,
										int errorCode,
										String description,
										String failingUrl) {
				// Any reported load error replaces the page with about:blank instead of leaving an
				// error page showing.
				view.loadUrl("about:blank");
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				// When the page closes its window, the activity finishes.
				finish();
			}
			
			@TargetApi (
					Build.VERSION_CODES.LOLLIPOP
			)
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// If the request includes protected media, only that resource is granted; any
				// other request goes to the default handling.
				String[] resources = request.getResources();
				for (int i = 0; i < resources.length; i++) {
					if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resources[i])) {
						request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
						return;
					}
				}
				super.onPermissionRequest(request);
			}
		});
		webView.requestFocus();
		ViewUtils.setSystemUiVisible(webView, false);
		applyInsets(this);
		scheduleTrialCheck();
	}

	private void injectReceiverScript(WebView view) {
		try {
			String js = CastReceiverControl.getReceiverScript();
			// evaluateJavascript must run on the UI thread, which is why callers post these calls.
			view.evaluateJavascript(js, null);
		} catch (Throwable t) {
			Logger.error("CastMediaShellActivity", "", t);
		}
	}

	private void injectYouTubeScript(WebView view) {
		try {
			String js = CastReceiverControl.getYouTubeScript();
			view.evaluateJavascript(js, null);
		} catch (Throwable t) {
			Logger.error("CastMediaShellActivity", "", t);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		{
			final WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
			wlp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			window.setAttributes(wlp);
		}
		window.setBackgroundDrawable(null);
		this.sessionId = getIntent().getLongExtra("session_id", 0);
		this.appId = getIntent().getStringExtra("CAST_APP_ID");
		this.webAppUrl = getIntent().getStringExtra("CAST_WEB_APP_URL");
		this.castPort = VeldeRexAppImpl.getInstance().getMeltaVoThread().getCastPort();
		this.settings = ((VeldeRexAppImpl) getApplication()).getSettings();
		this.jsPlayerFallback = settings.isJsPlayerFallback();
		// Any exception while loading the layout, setting up the WebView or loading the URL shows
		// a non-cancelable dialog whose OK button finishes the activity.
		try {
			Map<String, String> headers = CastReceiverControl.getHeaders();
			setContentView(R.layout.youtube_dial);
			setupWebView();
			Logger.info("CastMediaShellActivity", "loadUrl(" + webAppUrl + ")");
			webView.loadUrl(webAppUrl, headers);

		} catch (Exception e) {
			new AlertDialog.Builder(this).setMessage (e.getMessage ()).setCancelable (false).setNegativeButton (android.R.string.ok, (dialog, which) -> finishActivity(dialog, which)).create ().show ();
		}
		// The instance is registered even when setup failed, so notifyAll always ends a waiting
		// startInstance.
		synchronized (lock) {
			instance = this;
			lock.notifyAll();
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.stopLoading();
			// The WebView is detached from its parent before destroy, and the field is nulled so
			// onPause and onResume skip it.
			rootView.removeView(webView);
			webView.destroy();
			webView = null;
		}
		synchronized (lock) {
			// Only the registered instance ends its session and wakes waiters; an activity already
			// replaced or removed by stopInstance does neither.
			if (instance == this) {
				CastReceiverControl.endSession(sessionId);
				instance = null;
				lock.notifyAll();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			// Passes the activity's pause to the WebView, and onResume below passes the resume.
			webView.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}


}
