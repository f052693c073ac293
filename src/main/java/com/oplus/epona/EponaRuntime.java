/*
 * Holds one process-wide runtime that bundles route and pending collections, interceptors, a data
 * store, a dispatcher and a registry. getInstance creates it lazily under sLock, so all callers
 * share one instance. Every instance reuses the static pool and RuntimeHelper, while the other
 * parts are created per instance.
 */
package com.oplus.epona;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EponaRuntime {

    public static final ExecutorService sPool;
    public static final support.RuntimeHelper sHelper;
    public static EponaRuntime sInstance;
    public static final Object sLock = new Object();
    public static final AtomicBoolean sInitialized;

    static {
        // Fixed at four threads and shared by every instance through the pool field.
        sPool = Executors.newFixedThreadPool(4);
        sHelper = new support.RuntimeHelper(0);
        sInitialized = new AtomicBoolean(false);
    }

    public final ConcurrentHashMap routeMap;
    public final ArrayList pendingList;
    public final ExecutorService pool;
    public final support.RuntimeHelper helper;
    public final core.Interceptors interceptors;
    public final internal.DataStore dataStore;
    public final Dispatcher dispatcher;
    public final internal.Registry registry;
    public Context context;

    public EponaRuntime() {
        this.routeMap = new ConcurrentHashMap();
        this.pendingList = new ArrayList();
        this.pool = sPool;
        this.helper = sHelper;
        this.interceptors = new core.Interceptors();
        this.dataStore = new internal.DataStore();
        this.dispatcher = new Dispatcher();
        this.registry = new internal.Registry();
    }

    /**
     * The null check runs inside the sLock block, so two first callers cannot both construct an
     * instance.
     */
    public static EponaRuntime getInstance() {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new EponaRuntime();
            }
        }
        return sInstance;
    }

    /**
     * Returns whatever the context field currently holds; it stays null until something assigns
     * it.
     */
    public static Context getContext() {
        return getInstance().context;
    }
}
