/*
 * Shows a single text view with the activation-required message, built in code rather than from a
 * layout resource, with nothing to press.
 */
package com.velderex.receiver.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.velderex.receiver.R;

/**
 * Activation screen of activation builds: tells that this device is not activated yet.
 */
public class ActivationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(R.string.activation_required);
        setContentView(message);
    }
}
