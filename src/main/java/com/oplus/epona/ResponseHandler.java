/*
 * Handlers expose a name and a Response; by default respond ignores the request.
 */
package com.oplus.epona;

public interface ResponseHandler {

    default void respond(Request request, core.Callback callback) {
        callback.onReceive(getResponse());
    }

    String getName();

    Response getResponse();
}
