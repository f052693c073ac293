package com.oplus.appbooster;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public final class BoosterApp extends Application {

    public static BoosterApp instance;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before the refresh loop so any listener that reads instance during refresh already
        // sees this application.
        instance = this;
        // Follows the system's night mode; active delegates apply it at once.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
