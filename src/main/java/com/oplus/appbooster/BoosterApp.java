package com.oplus.appbooster;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public final class BoosterApp extends Application {

    public static BoosterApp instance;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before the night mode is applied so anything that reads instance while it is applied
        // already sees this application.
        instance = this;
        // Follows the system's night mode; active delegates apply it at once.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
