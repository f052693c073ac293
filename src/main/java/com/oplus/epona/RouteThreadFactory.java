/*
 * Makes threads all named "Epona Route", daemon or not per the Boolean given at construction;
 * Dispatcher's pool passes false.
 */
package com.oplus.epona;

import java.util.concurrent.ThreadFactory;

public final class RouteThreadFactory implements ThreadFactory {
    public final String threadName;
    public final Boolean daemon;

    public RouteThreadFactory(Boolean daemon) {
        this.daemon = daemon;
        this.threadName = "Epona Route";
    }

    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.threadName);
        thread.setDaemon(this.daemon);
        return thread;
    }
}
