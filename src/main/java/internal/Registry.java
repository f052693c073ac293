package internal;

import com.oplus.epona.ResponseHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The runtime's {@link ResponseHandler}s by name, the name a {@link com.oplus.epona.Request} gives.
 */
public final class Registry {
    private final ConcurrentHashMap<String, ResponseHandler> mHandlers = new ConcurrentHashMap<>();

    public void register(ResponseHandler handler) {
        mHandlers.put(handler.getName(), handler);
    }

    public ResponseHandler find(String name) {
        return mHandlers.get(name);
    }
}
