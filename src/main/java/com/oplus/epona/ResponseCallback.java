package com.oplus.epona;

/**
 * A Callback is invoked when receiving response for request.
 *
 */
public interface ResponseCallback {

    /**
     * @param response The response.
     */
    void onResult(internal.Result response);
}
