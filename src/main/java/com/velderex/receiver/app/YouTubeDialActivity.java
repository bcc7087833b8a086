/*
 * Hosts the YouTube TV web page in a full-screen WebView for DIAL launches. A static instance
 * guarded by instanceLock connects callers to the activity: launch reuses a live instance by
 * posting a URL load onto its handler, or else starts the activity and blocks on the lock until
 * onCreate registers it. onDestroy and close clear the instance. The page URL is built from the
 * launch payload and extra data and is reloaded only when it changes, and a page-finished hook
 * injects a script from CastReceiverControl while the H.264 setting is on.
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
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velderex.receiver.R;

import cast.CastReceiverControl;
import app.meltavo.OemDeviceConfig;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;
import logging.Logger;

public class YouTubeDialActivity extends BaseActivity {
    private static final String TAG = "YouTubeDialActivity";
    private static final Object instanceLock = new Object();
    /**
     * Volatile so that isRunning and launch can read it without the lock, while every write
     * happens under instanceLock.
     */
    private static volatile YouTubeDialActivity instance;

    private ViewGroup rootView;
    private WebView webView;

    /**
     * The last URL handed to the WebView. A launch whose built URL matches it, ignoring case, does
     * not reload the page.
     */
    private String currentUrl;

    /**
     * Created on the main thread that constructs the activity, so loads posted by launch run on
     * the thread that owns the WebView.
     */
    private Handler handler = new Handler();
    private VeldeRexAppConfig settings;
    /**
     * Cleared at each page start and set at the first finish, so the script runs at most once per
     * page load even if onPageFinished fires again.
     */
    private boolean pageInjected;

    private void loadTvUrl(final String payload, final String additionalDataUrl) {
        String url = "https://www.youtube.com/tv";

        if (!TextUtils.isEmpty(payload) && !TextUtils.isEmpty(additionalDataUrl)) {
            url = url + "?" + payload + "&" + additionalDataUrl;
        } else if (!TextUtils.isEmpty(payload)) {
            url = url + "?" + payload;
        } else if (!TextUtils.isEmpty(additionalDataUrl)) {
            url = url + "?" + additionalDataUrl;
        }

        if (currentUrl == null || !url.equalsIgnoreCase(currentUrl)) {
            currentUrl = url;
            Logger.info(TAG, "loadUrl(" + currentUrl + ")");
            webView.loadUrl(currentUrl);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupWebView() {
        rootView = findViewById(R.id.root);
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        ViewUtils.invokeSetter(webSettings, "setAppCacheEnabled", Boolean.TRUE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Tizen 2.3) AppleWebKit/538.1 (KHTML, like Gecko)Version/2.3 TV Safari/538.1");
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The injection is posted to the view, so it runs after this callback returns.
                if (settings.isYoutubeForceH264() && !pageInjected) {
                    pageInjected = true;
                    view.post(() -> injectScriptLater(view));
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageInjected = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error leaves a blank page in place of the failing one, and a launch
                // with the same URL loads it again.
                currentUrl = null;
                view.loadUrl("about:blank");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            private void injectScriptLater(final WebView webView) {
                runInjectedScript(webView);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Returning true tells the WebView that the host handles the key, so on OEM
                // devices no key event reaches the page.
                if (OemDeviceConfig.isOemDevice()) {
                    return true;
                }
                return super.shouldOverrideKeyEvent(view, event);
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                finish();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String[] requestedResources = request.getResources();

                // If protected-media ID is among the requested resources, only that resource is
                // granted. Requests without it go to the default handler, which denies them.
                for (int i = 0; i < requestedResources.length; i++) {
                    if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(requestedResources[i])) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                        return;
                    }
                }
                super.onPermissionRequest(request);
            }
        });

        this.webView.requestFocus();
        ViewUtils.setSystemUiVisible(webView, false);
        BaseActivity.applyInsets(this);
        scheduleTrialCheck();
    }

    private void runInjectedScript(final WebView webView) {
        try {
            // The script comes from CastReceiverControl and its result is ignored; failures are
            // only logged.
            webView.evaluateJavascript(CastReceiverControl.getYouTubeScript(), null);
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
    }

    private void finishOnDismiss(DialogInterface dialog, int which) {
        finish();
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static void launch(final String payload, final String additionalDataUrl) {
        final YouTubeDialActivity activity = instance;

        // A finishing activity counts as gone, so a new one is started rather than posting to an
        // activity that is shutting down.
        if (activity == null || activity.isFinishing()) {
            startAndWait(payload, additionalDataUrl);
        } else {
            // The load is posted to the activity's handler because launch may be called from any
            // thread, and the WebView must be used on the UI thread.
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.loadTvUrl(payload, additionalDataUrl);
                }
            });
        }
    }

    public static void close() {
        finishInstance();
    }

    private static void startAndWait(final String payload, final String additionalDataUrl) {
        try {
            synchronized (instanceLock) {
                // Checked again under the lock because another caller may have started an activity
                // in the meantime. A stale finishing instance is cleared so the loop below keeps
                // waiting until a fresh onCreate registers.
                if (instance == null || instance.isFinishing()) {
                    instance = null;
                    // Up to three launches, each waiting for onCreate to register the instance
                    for (int i = 3; instance == null && i-- > 0; ) {
                        Application application = VeldeRexAppImpl.getInstance();
                        Intent intent = new Intent(application, YouTubeDialActivity.class);
                        intent.putExtra("YOUTUBE_DIAL_PAYLOAD", payload);
                        intent.putExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL", additionalDataUrl);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        application.startActivity(intent);
                        try {
                            // wait releases instanceLock, which lets onCreate enter its
                            // synchronized block, register and call notifyAll. A timeout or an
                            // early wakeup falls back to the loop test.
                            instanceLock.wait(7000L);
                        } catch (InterruptedException e) {
                            Logger.warn(TAG, "", e);
                        }
                    }
                    if (instance == null) {
                        Logger.error(TAG, "Failed to initialize YouTubeDialActivity");
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
    }

    private static void finishInstance() {
        try {
            synchronized (instanceLock) {
                if (instance != null) {
                    // The instance is cleared at once rather than in onDestroy, so a later launch
                    // starts a fresh activity. The instance == this check in onDestroy then does
                    // nothing.
                    instance.finish();
                    instance = null;
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = window.getAttributes();
        params.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(params);
        window.setBackgroundDrawable(null);

        settings = ((VeldeRexAppImpl) getApplication()).getSettings();

        try {
            setContentView(R.layout.youtube_dial);
            setupWebView();
            loadTvUrl(getIntent().getStringExtra("YOUTUBE_DIAL_PAYLOAD"), getIntent().getStringExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL"));
        } catch (Exception e) {
            // If setup fails, a dialog that cannot be cancelled shows the error and finishes the
            // activity on OK. The instance is still registered below, so a launcher waiting on the
            // lock is released.
            new AlertDialog.Builder(this).setMessage(e.getMessage()).setCancelable(false).setNegativeButton(android.R.string.ok, (dialog, which) -> finishOnDismiss(dialog, which)).create().show();
        }
        // Registration comes after the first load has been requested, and notifyAll wakes any
        // thread blocked in startAndWait.
        synchronized (instanceLock) {
            instance = this;
            instanceLock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            this.webView.stopLoading();
            // The WebView is detached from its parent before destroy.
            this.rootView.removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }

        synchronized (instanceLock) {
            // Cleared only if this activity is still the registered one, so an older activity's
            // destroy cannot clear a newer instance started by a later launch.
            if (instance == this) {
                instance = null;
                instanceLock.notifyAll();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebView webView = this.webView;
        // Pause and resume are forwarded so that the WebView suspends and restarts its pausable
        // work together with the activity.
        if (webView != null)
            webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebView webView = this.webView;
        if (webView != null)
            webView.onResume();
    }
}
