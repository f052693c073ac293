/*
 * Rebuilds a remote exception from its ExceptionInfo and wraps it as an unchecked exception that
 * maybeRethrow can unwrap to its original type.
 */
package com.oplus.epona;

import diag.DebugLog;

import java.lang.reflect.Constructor;

/**
 * The custom exception class used to encapsulate custom exceptions in a
 * transparent manner
 */
final class ParcelableException extends RuntimeException {

    private static final String TAG = "Epona->ParcelableException";

    private ParcelableException(Throwable e) {
        super(e);
    }

    /**
     * Uses a public String constructor of the named Throwable class; an unknown class or missing
     * constructor yields a RuntimeException cause reading "name: message".
     */
    public static ParcelableException create(ExceptionInfo info) {
        String name = info.getName();
        String message = info.getMessage();
        try {
            Class<?> clazz = Class.forName(name);
            if (Throwable.class.isAssignableFrom(clazz)) {
                Constructor<?> constructor = clazz.getConstructor(String.class);
                return new ParcelableException(
                        (Throwable) constructor.newInstance(message));
            }
        } catch (ReflectiveOperationException e) {
            DebugLog.errorLog(TAG, e.toString());
        }
        return new ParcelableException(new RuntimeException(name + ": " + message));
    }

    /**
     * Throws the cause, even a checked one, when it is a tClass, via sneakyRethrow's unchecked
     * cast; otherwise returns normally.
     */
    public <T extends Throwable> void maybeRethrow(Class<T> tClass) {
        try {
            if (tClass.isAssignableFrom(getCause().getClass())) {
                T cause = (T) getCause();
                throw cause;
            }
        } catch (Throwable throwable) {
            throw sneakyRethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }
}
