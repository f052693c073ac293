package internal;

import com.oplus.epona.Response;

/**
 * What a {@link com.oplus.epona.ResponseCallback} receives: the response to its call.
 */
public final class Result {
    private final Response mResponse;

    public Result(Response response) {
        this.mResponse = response;
    }

    public Response getResponse() {
        return mResponse;
    }
}
