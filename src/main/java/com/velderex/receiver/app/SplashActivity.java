/*
 * Sends the launcher to the TV or phone home screen according to the stored UI style, then closes
 * itself.
 */
package com.velderex.receiver.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.velderex.receiver.app.tv.MainTvActivity;

import app.meltavo.AppComponent;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;

public class SplashActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        AppComponent app = VeldeRexAppImpl.getInstance();
        VeldeRexAppConfig settings = app.getSettings();

        int startMode = settings.getUiStyle();
        Intent intent;

        // mode 1 always starts the TV UI, mode 0 picks it when a TV is detected
        if (startMode == 1
                || (startMode == 0 && ViewUtils.isTelevision(this))
                || startMode == 0 && ViewUtils.forceTv) {
            // Mode 0 also picks the TV UI when ViewUtils.forceTv is set; any mode value other than
            // 0 or 1 gets the phone UI.
            intent = new Intent(this, MainTvActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        // Finishing keeps the splash out of the back stack, so Back from the home screen does not
        // return here.
        finish();
    }
}
