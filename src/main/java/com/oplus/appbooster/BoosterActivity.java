/*
 * Screen for app optimization: on create it titles the action bar with the app-optimize label when
 * the theme provides one, and each time it resumes it clears the notification held by
 * NotificationSender. Optimization state comes from the base class's isOptimizing() and is only
 * logged, on pause; the other lifecycle steps just log.
 */
package com.oplus.appbooster;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;

import com.oplus.appbooster.common.BaseBoosterActivity;
import com.oplus.appbooster.common.NotificationSender;

public final class BoosterActivity extends BaseBoosterActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.label_app_optimize));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.i("BoosterActivity", "onPause: isOptimizing=" + isOptimizing());
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i("BoosterActivity", "onResume: ");
        // Runs on every return to the foreground, so a notification posted while the screen was
        // hidden is removed once it is visible again.
        NotificationSender.INSTANCE.clearNotification();
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.i("BoosterActivity", "onStart: ");
    }

    @Override
    public final void onStop() {
        super.onStop();
        Log.i("BoosterActivity", "onStop: ");
    }
}
