/*
 * Streams an XML response straight into a caller-supplied SAX DefaultHandler instead of keeping
 * the bytes. The parsed results live in that handler, which is why the success and failure
 * callbacks receive no body. processResponseBody parses with a namespace-aware parser, closes the
 * stream afterwards, and always returns null.
 */
package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AsyncXMLHttpResponseHandler<T extends DefaultHandler> implements IAsyncHttpResponseHandler {

    /**
     * A handler can throw this to stop parsing early. processResponseBody swallows it, so the call
     * ends as a normal success.
     */
    public static class SAXParserSuccessInterruptionException extends SAXException {}

    /**
     * The handler is public and kept for the object's lifetime, so its parsed state stays
     * reachable after processResponseBody returns.
     */
    public T mParser;

    public AsyncXMLHttpResponseHandler(T parser) {
        mParser = parser;
    }

    public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers);
    }

    public void sendFailureMessage(int statusCode, Header[] headers, byte[]
            responseBody, Throwable error) {
        onFailure(statusCode, headers, error);
    }

    public abstract void onSuccess(int statusCode, Header[] headers);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable error);

    @Override
    public byte[] processResponseBody(InputStream inputStream, int contentLength) throws IOException {
        if(null != inputStream) {

            try {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                saxParserFactory.setNamespaceAware(true);
                // do not resolve external entities from the response
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = saxParserFactory.newSAXParser();
                saxParser.parse(inputStream, mParser);
            } catch (SAXParserSuccessInterruptionException e) {
            } catch (Exception e) {
                // Any other failure, including parser configuration errors or malformed XML, is
                // wrapped so that callers see only IOException.
                throw new IOException("SAX XML parser exception", e);
            } finally {
                inputStream.close();
            }

        }
        // The body is not kept, so sendSuccessMessage ignores whatever is passed as responseBody.
        return null;
    }

}
