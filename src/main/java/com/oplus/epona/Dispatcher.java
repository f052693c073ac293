package com.oplus.epona;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Dispatcher} decides which calls are running and which are ready.
 * When a call has finished it is removed from {@link #runningCalls}, and calls
 * from {@link #readyCalls} are moved to the end of {@link #runningCalls} and
 * executed while fewer than 64 calls are running.
 */
public final class Dispatcher {
    public ExecutorService executor;
    public final ArrayDeque<internal.Call.AsyncCall> readyCalls;
    public final ArrayDeque<internal.Call.AsyncCall> runningCalls;

    public Dispatcher() {
        // With core size 0 and a SynchronousQueue, each task goes to an idle thread or a new one,
        // and idle threads end after 60 seconds. The limit of 64 comes from runningCalls, not from
        // the pool.
        this.executor = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new RouteThreadFactory(Boolean.FALSE));
        this.readyCalls = new ArrayDeque<>();
        this.runningCalls = new ArrayDeque<>();
    }

    /**
     * Removes the call from the running calls and starts ready calls.
     * @param call request call
     * @param finished true when the call has finished; if false, the call is new and is put at
     *                 the end of the ready calls
     */
    public void finishCall(internal.Call.AsyncCall call, boolean finished) {
        // remove the call from 'runningCalls'
        synchronized (this) {
            runningCalls.remove(call);
            // put a new call into tail of 'readyCalls'
            if (!finished) {
                readyCalls.add(call);
            }
        }

        // start ready calls while fewer than 64 calls are running
        synchronized (this) {
            // Ready calls start only while fewer than 64 are running. For example, with 63 running
            // and 3 ready, one call starts and the loop stops at 64.
            if (runningCalls.size() < 64 && !readyCalls.isEmpty()) {
                Iterator<internal.Call.AsyncCall> iterator = readyCalls.iterator();
                while(iterator.hasNext()) {
                    // Calls are taken from the head of readyCalls, so waiting calls start in FIFO
                    // order.
                    internal.Call.AsyncCall readyCall = iterator.next();
                    runningCalls.add(readyCall);
                    executor.execute(readyCall);
                    readyCalls.remove(readyCall);
                    if(runningCalls.size() >= 64) {
                        break;
                    }
                }
            }
        }
    }
}
