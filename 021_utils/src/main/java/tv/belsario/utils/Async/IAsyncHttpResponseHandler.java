package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.InputStream;

public interface IAsyncHttpResponseHandler {

    void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody);

    void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /**
     * Consumes the response's content stream (null when the response has none); contentLength is
     * the declared length, negative when unknown. An implementation may return null when it keeps
     * no body.
     */
    byte[] processResponseBody(InputStream inputStream, int contentLength) throws IOException;
}
