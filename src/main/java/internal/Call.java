package internal;

import com.oplus.epona.EponaRuntime;
import com.oplus.epona.Request;
import com.oplus.epona.ResponseCallback;
import com.oplus.epona.ResponseHandler;
import com.oplus.epona.Response;

/**
 * A request to a handler in the runtime's {@link Registry}, run on the runtime's dispatcher.
 */
public final class Call {
    private final Request mRequest;

    public Call(Request request) {
        this.mRequest = request;
    }

    /**
     * Hands the call to the dispatcher, which runs it once fewer than its limit are running;
     * the callback receives the handler's response.
     */
    public void enqueue(ResponseCallback callback) {
        EponaRuntime.getInstance().dispatcher.finishCall(new AsyncCall(callback), false);
    }

    public final class AsyncCall implements Runnable {
        private final ResponseCallback mCallback;

        AsyncCall(ResponseCallback callback) {
            this.mCallback = callback;
        }

        public void run() {
            EponaRuntime runtime = EponaRuntime.getInstance();
            try {
                String name = mRequest.getComponentName();
                ResponseHandler handler = runtime.registry.find(name);
                if (handler == null) {
                    mCallback.onResult(new Result(Response.failure(new IllegalStateException("No handler: " + name))));
                } else {
                    handler.respond(mRequest, response -> mCallback.onResult(new Result(response)));
                }
            } finally {
                runtime.dispatcher.finishCall(this, true);
            }
        }
    }
}
