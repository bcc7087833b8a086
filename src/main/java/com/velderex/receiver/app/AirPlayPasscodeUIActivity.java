/*
 * Shows a four-digit AirPlay passcode as digit images in an activity, with the current instance
 * held in the static activeInstance. showPasscode redraws the digits on a live instance or starts
 * a new one with the code in its intent. A newly created instance finishes any older one before
 * taking its place, so one passcode screen is kept. finishActivity closes whichever instance is
 * active.
 */
package com.velderex.receiver.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velderex.receiver.R;

public class AirPlayPasscodeUIActivity extends BaseActivity {

    private static final String TAG = "AirPlayPasscodeUIActivity";

    /**
     * Set in onCreate and cleared by finishActivity or onDestroy.
     */
    private static AirPlayPasscodeUIActivity activeInstance;
    private View passcodeView;

    static void finishActivity() {
        final Activity activeInstance = AirPlayPasscodeUIActivity.activeInstance;
        if (activeInstance != null) {
            activeInstance.finish();
            AirPlayPasscodeUIActivity.activeInstance = null;
        }
    }
    static void showPasscode(String passcode) {
        final Activity activeInstance = AirPlayPasscodeUIActivity.activeInstance;
        // A missing or finishing instance needs a new start; otherwise the digits are redrawn in
        // place.
        if (activeInstance == null || activeInstance.isFinishing()) {
            launchWithPasscode(passcode);
        } else {
            AirPlayPasscodeUIActivity.activeInstance.showDigits(
                AirPlayPasscodeUIActivity.activeInstance.passcodeView, passcode);
        }
    }
    /**
     * Starts the activity without waiting for it. NEW_TASK is required from an application
     * context, and errors are only logged.
     */
    private static void launchWithPasscode(String passcode) {
        try {
            final Application app = VeldeRexAppImpl.getInstance();
            final Intent i = new Intent(app, AirPlayPasscodeUIActivity.class);
            i.putExtra("airplay_passcode", passcode);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(i);
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    private void showDigits(View passcodeView, String passcode) {
        // Any code that is not exactly four characters is ignored. For example, "12345" or null
        // changes nothing, and so does a layout missing any digit view.
        if (passcodeView == null || passcode == null || passcode.length() != 4)
            return;

        ImageView num0 = passcodeView.findViewById(R.id.num_0);
        ImageView num1 = passcodeView.findViewById(R.id.num_1);
        ImageView num2 = passcodeView.findViewById(R.id.num_2);
        ImageView num3 = passcodeView.findViewById(R.id.num_3);
        if (num0 == null || num1 == null || num2 == null || num3 == null)
            return;

        setDigitImage(num0, passcode.charAt(0));
        setDigitImage(num1, passcode.charAt(1));
        setDigitImage(num2, passcode.charAt(2));
        setDigitImage(num3, passcode.charAt(3));
    }

    /**
     * Maps '0' to '9' to their drawables; any other character leaves that view's image unchanged.
     */
    private void setDigitImage(ImageView imageView, char digit) {
        int resId = 0;
        switch (digit) {
            case '0': resId = R.drawable.num_0; break;
            case '1': resId = R.drawable.num_1; break;
            case '2': resId = R.drawable.num_2; break;
            case '3': resId = R.drawable.num_3; break;
            case '4': resId = R.drawable.num_4; break;
            case '5': resId = R.drawable.num_5; break;
            case '6': resId = R.drawable.num_6; break;
            case '7': resId = R.drawable.num_7; break;
            case '8': resId = R.drawable.num_8; break;
            case '9': resId = R.drawable.num_9; break;
            default: return;
        }
        imageView.setImageResource(resId);
    }

    @Override
    protected boolean isDoubleBackToExit() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.passcode);
        passcodeView = findViewById(R.id.passcode);

        final String passcode = getIntent().getStringExtra("airplay_passcode");
        showDigits(passcodeView, passcode);
        Log.d(TAG, "onCreate:" + this + ", " + AirPlayPasscodeUIActivity.activeInstance);
        // A second start replaces the first: the older screen is finished before this one becomes
        // active.
        if (activeInstance != null) {
            activeInstance.finish();
            activeInstance = null;
        }
        activeInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy:" + this + ", " + AirPlayPasscodeUIActivity.activeInstance);
        // Clears the field only if it still points here, so a late onDestroy of a replaced screen
        // keeps the newer one.
        if (activeInstance == this) {
            activeInstance = null;
        }
    }
    @Override
    protected void onPause() {
        super.onPause(); 
        Log.d(TAG, "onPause:" + this + ", " + AirPlayPasscodeUIActivity.activeInstance);
    }
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume:" + this + ", " + AirPlayPasscodeUIActivity.activeInstance);
        super.onResume();
    }
}
