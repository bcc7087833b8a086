/*
 * Home screen that hosts the main menu fragment and drives startup: runtime permissions first,
 * then the overlay-permission prompt and service start, then the license check. Shared application
 * objects are fetched from AppComponent in onCreate and used by every later step. One Handler runs
 * three self-rescheduling tasks, a wallpaper rotator, a status poller and a license checker;
 * onPause removes all of them and onResume restarts the first two. A static instance reference
 * lets other code finish the running home screen.
 */
package com.velderex.receiver.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.ImageView;

import com.velderex.receiver.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.meltavo.MeltaVoThread;
import app.meltavo.AppComponent;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.MainFragment;
import app.meltavo.OemDeviceConfig;
import app.meltavo.ReceiverThread;
import logging.Logger;

public class MainActivity extends FragmentActivity {
    /**
     * Thirteen backgrounds, one of which is chosen at random on each rotation.
     */
    private static final int[] backgroundResIds = new int[] {
        R.drawable.bg_1,
        R.drawable.bg_2,
        R.drawable.bg_3,
        R.drawable.bg_4,
        R.drawable.bg_5,
        R.drawable.bg_6,
        R.drawable.bg_7,
        R.drawable.bg_8,
        R.drawable.bg_9,
        R.drawable.bg_10,
        R.drawable.bg_11,
        R.drawable.bg_12,
        R.drawable.bg_13
    };

    private final Handler handler = new Handler();
    /**
     * The random pick can repeat the current image; the task reposts itself every 180000 ms, three
     * minutes, and first runs as soon as the activity resumes.
     */
    private final Runnable wallpaperRotator = new Runnable() {
        @Override
        public void run() {
            Random random = new Random();
            int index = random.nextInt( backgroundResIds.length );
            backgroundView.setImageResource( backgroundResIds[index] );
            handler.postDelayed( wallpaperRotator, 180000 );
        }
    };
    /**
     * Polls once a second until the controller reports running, then checks the license once and
     * stops reposting.
     */
    private final Runnable licenseChecker = new Runnable() {
        @Override
        public void run() {
            if ( controller.isRunning() ) {
                if ( hasValidLicense() ) {
                    showTrialDialog();
                }
            } else {
                handler.postDelayed( this, 1000 );
            }
        }
    };
    /**
     * Keeps notifying the service while broadcast tweaks are off; once that setting is on, the
     * poller stops rescheduling until the next onResume posts it again.
     */
    private final Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            if ( !settings.isBroadcastTweaks() ) {
                receiverService.notifySettingsChanged();
                handler.postDelayed( statusPoller, randomPollDelay() );
            }
        }
    };
    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so an older instance
     * being destroyed cannot clear a newer one.
     */
    private static MainActivity instance;

    private AlertDialog trialDialog;
    private ImageView backgroundView;

    private ReceiverThread controller;
    private VeldeRexAppConfig settings;
    private MeltaVoThread receiverService;

    public static void finishRunningInstance() {
        if ( instance != null ) {
            instance.finish();
            instance = null;
        }
    }

    /**
     * Yields 7000 to 13999 ms, so successive polls are not evenly spaced.
     */
    private int randomPollDelay() {
        try {
            Random random = new Random();
            return 7000 + random.nextInt( 7000 );
        } catch ( Throwable t ) {
            return 7000;
        }
    }

    /**
     * The result is settings.isAlwaysEnabled(); it gates the trial dialog, the license check and
     * the run-in-background button.
     */
    private boolean hasValidLicense() {
        return settings.isAlwaysEnabled();
    }

    public void showPurchasePage() {
        controller.attachActivity( this );
    }

    /**
     * Any earlier trial dialog is dismissed first so only one is ever on screen; it cannot be
     * cancelled, so the user must pick a button.
     */
    private void showTrialDialog() {
        if ( trialDialog != null ) {
            trialDialog.dismiss();
            trialDialog = null;
        }
        MainActivity activity = this;
        trialDialog = new AlertDialog.Builder( this ).setTitle( R.string.license_trial_title ).setMessage( R.string.license_trial ).setCancelable( false ).setPositiveButton( R.string.try_it, (dialogInterface, i) -> activity.onTrialAccepted( dialogInterface, i ) ).setNegativeButton( getResources().getString( R.string.buy ), (dialogInterface, i) -> activity.onBuyClicked( dialogInterface, i ) ).create();
        trialDialog.show();
    }

    /**
     * removeCallbacks before posting keeps a single pending checker, since this can be reached
     * from several dialog buttons and from onActivityResult.
     */
    private void startLicenseCheck() {
        if ( hasValidLicense() ) {
            controller.requestUpdate();
            handler.removeCallbacks( licenseChecker );
            handler.postDelayed( licenseChecker, 1000 );
        }
    }

    private void updateReceiverService() {
        try {
            // The service is started when the controller is not activated or any network feature
            // is on, and stopped otherwise. From Android O, a service started this way must call
            // startForeground promptly.
            if ( !controller.isActivated() || settings.isAirPlayEnabled() || settings.isAirTunesEnabled() || settings.isRendererEnabled() || settings.isChromecastEnabled() || settings.isOpenDialEnabled() ) {
                Intent intent = new Intent( this, MeltaVoService.class );
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    startForegroundService( intent );
                } else {
                    startService( intent );
                }
            } else {
                Intent intent = new Intent( this, MeltaVoService.class );
                stopService( intent );
            }
            // These requests run whichever branch above was taken; onDestroy issues the matching
            // stop requests.
            if ( settings.isDmpEnabled() ) {
                receiverService.requestStartDmp();
            }
            if ( settings.isSmbClientEnabled() ) {
                receiverService.requestStartSmbClient();
            }
        } catch ( Throwable ignored ) {
        }
    }

    private void checkOverlayPermission() {
        // The prompt appears only on Android Q or later when overlay drawing is not granted and
        // the user has not chosen to ignore it; otherwise startup continues straight to the
        // license check.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays( this ) && !settings.isIgnoreAwp() ) {
            new AlertDialog.Builder( this ).setTitle( R.string.app_name ).setMessage( R.string.dlna_setting_alert_window_tips ).setCancelable( true ).setPositiveButton( R.string.preferences, (dialogInterface, i) -> openOverlaySettings( dialogInterface, i ) ).setNeutralButton( R.string.dlna_setting_ignore, (dialogInterface, i) -> onOverlayIgnored( dialogInterface, i ) ).setNegativeButton( getResources().getString( android.R.string.cancel ), (dialogInterface, i) -> onOverlayCancelled( dialogInterface, i ) ).create().show();
        } else {
            startLicenseCheck();
        }
    }

    /**
     * Example: on Android 13 with SMB support, the list holds the notification permission plus the
     * three media-read permissions; only those not yet granted are requested.
     */
    private void requestRuntimePermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        ArrayList<String> needed = new ArrayList<>();
        int sdkInt = Build.VERSION.SDK_INT;
        if ( sdkInt >= Build.VERSION_CODES.TIRAMISU ) {
            permissions.add( "android.permission.POST_NOTIFICATIONS" );
        }
        if ( OemDeviceConfig.isSmbClientSupported() ) {
            if ( sdkInt >= Build.VERSION_CODES.TIRAMISU ) {
                permissions.addAll( Arrays.asList( new String[] {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO"} ) );
            } else {
                permissions.add( "android.permission.WRITE_EXTERNAL_STORAGE" );
            }
        }
        if ( OemDeviceConfig.needsBluetoothPermissions() && settings.isAirPlayEnabled() && settings.isBroadcastTweaks() ) {
            permissions.add( "android.permission.BLUETOOTH" );
            permissions.add( "android.permission.BLUETOOTH_ADMIN" );
        }
        for ( String permission : permissions ) {
            if ( ContextCompat.checkSelfPermission( this, permission ) != PackageManager.PERMISSION_GRANTED ) {
                needed.add( permission );
            }
        }
        // Before Android M permissions are granted at install, so startup continues directly;
        // otherwise it resumes in onRequestPermissionsResult under request code 10000.
        if ( needed.size() <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            checkOverlayPermission();
            updateReceiverService();
        } else {
            ActivityCompat.requestPermissions( this, needed.toArray( new String[0] ), 10000 );
        }
    }

    private void openOverlaySettings( DialogInterface dialogInterface, int i ) {
        try {
            // Opens the overlay permission screen for this package, falling back to the general
            // application list; if both fail, the license check runs so startup is not stuck.
            Intent settingsIntent = new Intent( "android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse( "package:" + getPackageName() ) );
            startActivityForResult( settingsIntent, 10001 );
        } catch ( Throwable t ) {
            Logger.error( "MainActivity", "", t );
            try {
                Intent settingsIntent = new Intent( "android.settings.MANAGE_APPLICATIONS_SETTINGS" );
                startActivityForResult( settingsIntent, 10001 );
            } catch ( Throwable t2 ) {
                Logger.error( "MainActivity", "", t2 );
                startLicenseCheck();
            }
        }
    }

    private void onOverlayIgnored( DialogInterface dialogInterface, int i ) {
        // Persisted so checkOverlayPermission skips the prompt on later starts.
        settings.setIgnoreAwp( true );
        startLicenseCheck();
    }

    private void onOverlayCancelled( DialogInterface dialogInterface, int i ) {
        startLicenseCheck();
    }

    private void onExitConfirmed( DialogInterface dialogInterface, int i ) {
        try {
            // Exit also stops the background service, whereas run-in-background only finishes the
            // activity.
            Intent intent = new Intent( this, MeltaVoService.class );
            stopService( intent );
        } catch ( Throwable ignored ) {
        }
        finish();
    }

    private void onRunInBackground( DialogInterface dialogInterface, int i ) {
        finish();
    }

    private void onTrialAccepted( DialogInterface dialogInterface, int i ) {
        // Clicking a button dismisses the dialog, so only the reference needs clearing.
        trialDialog = null;
    }

    private void onBuyClicked( DialogInterface dialogInterface, int i ) {
        trialDialog = null;
        showPurchasePage();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // The license check proceeds whatever the overlay settings screen returned.
        if ( requestCode == 10001 ) {
            startLicenseCheck();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops fragment pages; the exit dialog appears only at the root.
        if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
            super.onBackPressed();
        } else {
            MainActivity activity = this;
            AlertDialog.Builder builder = new AlertDialog.Builder( this ).setTitle( R.string.app_name ).setCancelable( true ).setPositiveButton( R.string.exit, (dialogInterface, i) -> activity.onExitConfirmed( dialogInterface, i ) );
            // Run-in-background is offered only when hasValidLicense is false.
            if ( !hasValidLicense() ) {
                builder.setNegativeButton( getResources().getString( R.string.run_in_background ), (dialogInterface, i) -> activity.onRunInBackground( dialogInterface, i ) );
            }
            builder.create().show();
        }
    }

    @Override
    public void onCreate( Bundle bundle ) {
        super.onCreate( bundle );
        setContentView( R.layout.main );
        instance = this;
        backgroundView = findViewById( R.id.ivBackground );
        AppComponent app = (AppComponent) getApplication();
        receiverService = app.getMeltaVoThread();
        settings = app.getSettings();
        controller = app.getReceiverThread();
        // Runs on every create, including recreation after a configuration change, so the startup
        // chain repeats then.
        requestRuntimePermissions();
        // After recreation the fragment manager restores the existing fragment, so adding another
        // only on a first create avoids stacking duplicates.
        if ( bundle == null ) {
            Fragment fragment = createHomeFragment();
            getSupportFragmentManager().beginTransaction().replace( R.id.fragmentContainer, fragment ).commit();
        }
    }

    /** The menu that this home screen shows. */
    protected Fragment createHomeFragment() {
        return new MainFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( instance == this ) {
            instance = null;
        }
        if ( trialDialog != null ) {
            trialDialog.dismiss();
            trialDialog = null;
        }
        receiverService.requestStopDmp();
        receiverService.requestStopSmbClient();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this handler, which covers
        // all three repeating tasks.
        handler.removeCallbacksAndMessages( null );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Startup continues whether or not the permissions were granted.
        if ( requestCode == 10000 ) {
            checkOverlayPermission();
            updateReceiverService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post( wallpaperRotator );
        handler.postDelayed( statusPoller, randomPollDelay() );
    }
}
