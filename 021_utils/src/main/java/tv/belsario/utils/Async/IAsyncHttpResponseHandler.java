package tv.belsario.utils.Async;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public interface IAsyncHttpResponseHandler {

    void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody);

    void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /**
     * Consumes the entity's content stream; an implementation may return null when it keeps no
     * body.
     */
    byte[] processResponseBody(HttpEntity responseEntity) throws IOException;
}
