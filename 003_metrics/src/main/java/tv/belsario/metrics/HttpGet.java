package tv.belsario.metrics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Sends an HTTP GET on AsyncManager's background runner. Only the response code is read and
 * logged; nothing is retried.
 */
public class HttpGet {

    private static final String LOG_TAG = "HttpGet";

    // Same limits as AsyncHttp's default client: 5 s to connect, 40 s without data.
    private static final int CONNECT_TIMEOUT_MS = 5 * 1000;
    private static final int READ_TIMEOUT_MS = 40 * 1000;

    public void execute(final String url) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    Logger.v(LOG_TAG, "GET " + url + " returned " + connection.getResponseCode());
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "GET " + url + " failed", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
