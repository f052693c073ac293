package com.oplus.epona;

/**
 * A Callback is invoked when receiving response for request.
 *
 */
public interface ResponseCallback {

    /**
     * @param result The result holding the response.
     */
    void onResult(internal.Result result);
}
