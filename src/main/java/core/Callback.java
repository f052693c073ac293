/*
 * A single-method listener that is handed each Response when it arrives.
 */
package core;

import com.oplus.epona.Response;

/**
 * Receives the {@link Response} a {@link com.oplus.epona.ResponseHandler} answers with.
 */
public interface Callback {
    void onReceive(Response response);
}
