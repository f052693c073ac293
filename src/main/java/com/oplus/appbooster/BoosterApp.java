package com.oplus.appbooster;

import android.app.Application;

import app.runner.Listener;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class BoosterApp extends Application {

    public static BoosterApp instance;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before the refresh loop so any listener that reads instance during refresh already
        // sees this application.
        instance = this;
        // Listeners are notified only when state actually changes to -1. Cleared weak references
        // are skipped, not removed.
        if (Listener.state != -1) {
            Listener.state = -1;
            synchronized (Listener.lock) {
                Iterator<WeakReference<Listener>> it = Listener.listeners.iterator();
                while (it.hasNext()) {
                    Listener listener = it.next().get();
                    if (listener != null) {
                        listener.refresh();
                    }
                }
            }
        }
    }
}
