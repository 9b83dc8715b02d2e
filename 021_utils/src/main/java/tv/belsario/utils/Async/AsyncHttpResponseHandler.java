/*
 * Reads an HTTP response body fully into a byte array and passes results to the subclass.
 * processResponseBody drains and then closes the stream. The send methods forward directly to
 * onSuccess or onFailure on the calling thread and add nothing in between.
 */
package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public abstract class AsyncHttpResponseHandler implements IAsyncHttpResponseHandler  {

    public static int BUFFER_SIZE = 4096;

    public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, responseBody);
    }

    public void sendFailureMessage(int statusCode, Header[] headers, byte[]
            responseBody, Throwable error) {
        onFailure(statusCode, headers, responseBody, error);
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    @Override
    public byte[] processResponseBody(InputStream inputStream, int contentLength) throws IOException {
        byte[] responseBody = null;
        if(null != inputStream) {

            // The chunk size is the declared length only when it is between 1 and BUFFER_SIZE. For
            // example, a length of 1000 gives 1000, while -1 or 10000 gives 4096.
            int bufferSize = (contentLength <= 0 || contentLength > BUFFER_SIZE) ? BUFFER_SIZE : contentLength;

            try {
                ByteArrayBuffer buffer = new ByteArrayBuffer(bufferSize);
                try {
                    byte[] tmp = new byte[bufferSize];
                    int size;
                    while((size = inputStream.read(tmp)) != -1) {
                        buffer.append(tmp, 0, size);
                    }
                } finally {
                    // Closing in finally releases the stream even when a read throws.
                    inputStream.close();
                }
                responseBody = buffer.toByteArray();
            } catch(OutOfMemoryError e) {
                System.gc();
                throw new IOException("Response to big to fit into available memory");
            }

        }
        // Null when there is no content stream.
        return responseBody;
    }

}
