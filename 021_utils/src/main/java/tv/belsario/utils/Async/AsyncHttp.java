/*
 * Sends HTTP GET, PUT, DELETE and POST requests with Apache HttpClient; each public call wraps the
 * work in a Runnable, hands it to AsyncManager.runInBackground and returns that Future. Each
 * runnable executes the request, copies status and headers through toHeaders and lets the caller's
 * handler read the body through processResponseBody. It then uses AsyncManager.runOnUI to call
 * sendSuccessMessage when no exception occurred and the status is below 300, and
 * sendFailureMessage otherwise. The one instance from getInstance holds two clients that differ
 * only in read timeout: getFast uses the short one and every other request uses the long one.
 * Static txid and load counters tag log lines and count in-flight GET and PUT requests.
 */
package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class AsyncHttp {

	private static final String LOG_TAG = AsyncHttp.class.getSimpleName();
	
	/**
	 * Logger tags that split a request's life into separate streams: queued, executing, finished,
	 * and the in-flight count.
	 */
	private static final String QUEUE_TAG = "BelsarioHTTPQueue";
	private static final String REQUEST_TAG = "BelsarioHTTPRequest";
	private static final String RESPONSE_TAG = "BelsarioHTTPResponse";
	private static final String LOAD_TAG = "BelsarioHTTPLoad";
	
	/**
	 * Taken and incremented once per get, put and post call and never reset; delete, postText,
	 * postJSON and postXML take no id.
	 */
	private static int txid = 0;
	/**
	 * Number of GET and PUT requests queued but not yet finished. It is raised when a request is
	 * queued and lowered after the response is processed, before the handler callback is
	 * dispatched; both changes run under the AsyncHttp class lock.
	 */
	private static int load = 0;

	/**
	 * Stays null until the first getInstance call fills it.
	 */
	public static AsyncHttp sInstance = null;

	/**
	 * Used by every request except getFast: 5 s to connect, and a read fails after 40 s without
	 * data.
	 */
	private DefaultHttpClient mHTTPClient = createHttpClient(5 * 1000,
			40 * 1000);
	
	/**
	 * Used only by getFast: the same 5 s connect timeout, but a read gives up after 5 s without
	 * data.
	 */
	private DefaultHttpClient mShortTimeoutHTTPClient = createHttpClient(5 * 1000,
			5 * 1000);

	/**
	 * Every POST variant runs in its own child of this context, so what is set here is seen by each
	 * POST while what the client writes stays with one request. GET, PUT and DELETE run without it.
	 */
	private HttpContext localContext = new BasicHttpContext();

	private AsyncHttp() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards, so both clients
	 * and localContext are shared by all callers.
	 */
	public static AsyncHttp getInstance() {
		if (null == sInstance) {
			sInstance = new AsyncHttp();
		}

		return sInstance;
	}

	/**
	 * Builds a client on a ThreadSafeClientConnManager, so one client can serve many background
	 * requests at the same time. Both timeouts are in milliseconds; by HttpClient's parameter
	 * rules, 0 would mean waiting without limit.
	 */
	private DefaultHttpClient createHttpClient(int connectionTimeout,
			int socketTimeout) {
		HttpParams params = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, socketTimeout);

		// HTTP/1.1 requests; ISO-8859-1 is the charset for request content that does not name its
		// own.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");

		// Plain http on port 80 and https on 443 with the library's default SSL socket factory. A
		// URL with any other scheme makes execute throw, and that exception ends in the failure
		// callback.
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);

		return new DefaultHttpClient(conMgr, params);
	}

	/**
	 * GET on the normal-timeout client; the private get below holds the whole request flow.
	 */
	public Future<?> get(final String url,
			final IAsyncHttpResponseHandler asyncHandler) {
		return get(mHTTPClient, url, asyncHandler);
	}
	
	/**
	 * Same GET through the client with the 5 s read timeout, so a slow response fails sooner.
	 */
	public Future<?> getFast(final String url,
			final IAsyncHttpResponseHandler asyncHandler) {
		return get(mShortTimeoutHTTPClient, url, asyncHandler);
	}

	private Future<?> get(final DefaultHttpClient client, final String url,
			final IAsyncHttpResponseHandler asyncHandler) {

		// The id is taken at queue time, so the QUEUE, EXECUTE and SUCCESS or FAILED lines of one
		// request carry the same number.
		final int mytxid = txid++;

		String msg = String.format("[%d] GET QUEUE URL = %s", mytxid, url);
		Logger.v(QUEUE_TAG, msg);
		
		// Counted before the work is queued, so load includes requests still waiting for a
		// background slot.
		synchronized (AsyncHttp.class) { load++; }
		
		Logger.v(LOAD_TAG, "Active HTTP Connections = " + load);
		
		// Taken at queue time, so the logged duration includes any wait in the queue. For example,
		// "[7 1520] GET SUCCESS" means request 7 finished 1520 ms after it was queued.
		final long requestTime = System.currentTimeMillis();

		return AsyncManager.runInBackground(new Runnable() {
			public void run() {
				Throwable exception = null;
				// Stays -1 when execute throws, so a failed connection reaches the handler with
				// status -1 and null headers and body.
				int statusCode = -1;
				byte[] responseBody = null;
				Header[] headers = null;
				HttpResponse response = null;
				HttpGet httpGet = new HttpGet(url);

				try {

					String msg = String.format("[%d] GET EXECUTE URL = %s", mytxid, url);
					Logger.v(REQUEST_TAG, msg);
					
					// Any exception here, timeouts included, is caught and reported through the
					// failure callback. It is never thrown out of the runnable.
					response = client.execute(httpGet);

				} catch (Exception e) {
					exception = e;
					Logger.d(LOG_TAG,
							"Got client exception on HTTP GET " + url
									+ "error = " + e.toString());
				}

				// Status, headers and body are read only when execute returned a response without
				// throwing.
				if ((null == exception) && (null != response)) {
					// Extract HTTP stuff from response
					statusCode = response.getStatusLine().getStatusCode();
					headers = toHeaders(response.getAllHeaders());
					// Extract the response
					HttpEntity entity = response.getEntity();

					try {
						// The handler consumes the body stream here. If it throws, the request
						// becomes a failure, but the status and headers already read are still
						// passed along.
						responseBody = processResponseBody(asyncHandler, entity);
					} catch (Exception e) {
						exception = e;
						Logger.d(LOG_TAG,
								"Got process exception on HTTP GET = "
										+ e.toString());
						Logger.d(LOG_TAG, "Statuscode= " + statusCode);
					}
				}

				// Copied into final locals because the UI runnables below capture them.
				final Throwable fException = exception;
				final int fStatusCode = statusCode;
				final byte[] fResponseBody = responseBody;
				final Header[] fHeaders = headers;

				// Lowered on every outcome, before the callback is queued, so load never counts a
				// request that is only waiting for its callback.
				synchronized (AsyncHttp.class) { load--; }
				Logger.v(LOAD_TAG, "Active HTTP Connections = " + load);

				// Success needs both conditions: no exception and a status under 300. For example,
				// 200 or 204 succeed, while 300, 404 or 500 go to the failure branch with the
				// response body still attached.
				if ((null == fException) && (fStatusCode < 300)) {
					
					String msg = String.format("[%d %d] GET SUCCESS URL = %s", mytxid, System.currentTimeMillis()-requestTime, url);
					Logger.v(RESPONSE_TAG, msg);

					AsyncManager.runOnUI(new Runnable() {
						@Override
						public void run() {
							asyncHandler.sendSuccessMessage(fStatusCode,
									fHeaders, fResponseBody);
						}
					});

				} else {
					
					String msg = String.format("[%d %d] GET FAILED URL = %s | Exception=%s statuscode=%d", mytxid, System.currentTimeMillis()-requestTime, url, fException == null ? "null" : fException.toString(), fStatusCode);
					Logger.v(RESPONSE_TAG, msg);

					AsyncManager.runOnUI(new Runnable() {
						@Override
						public void run() {
							// A failing status with no exception gets a plain Throwable, so the
							// handler always receives a non-null error.
							Throwable e = (fException != null ? fException : new Throwable("Error Unknown"));
							asyncHandler.sendFailureMessage(fStatusCode,
									fHeaders, fResponseBody, e);
						}
					});
				}

			}
		});
	}

	/**
	 * PUT with no request body, using the same txid, load, logging and callback steps as the
	 * private get, always on the normal-timeout client.
	 */
	public Future<?> put(final String url,
			final IAsyncHttpResponseHandler asyncHandler) {
		
		final int mytxid = txid++;

		String msg = String.format("[%d] PUT QUEUE URL = %s", mytxid, url);
		Logger.v(QUEUE_TAG, msg);
		
		synchronized (AsyncHttp.class) { load++; }
		
		Logger.v(LOAD_TAG, "Active HTTP Connections = " + load);
		
		final long requestTime = System.currentTimeMillis();

		return AsyncManager.runInBackground(new Runnable() {
			public void run() {
				Throwable exception = null;
				int statusCode = -1;
				byte[] responseBody = null;
				Header[] headers = null;
				HttpResponse response = null;
				HttpPut httpPut = new HttpPut(url);

				try {

					String msg = String.format("[%d] PUT EXECUTE URL = %s", mytxid, url);
					Logger.v(REQUEST_TAG, msg);
					
					response = mHTTPClient.execute(httpPut);

				} catch (Exception e) {
					exception = e;
					Logger.d(LOG_TAG,
							"Got client exception on HTTP PUT " + url
									+ "error = " + e.toString());
				}

				if ((null == exception) && (null != response)) {
					// Extract HTTP stuff from response
					statusCode = response.getStatusLine().getStatusCode();
					headers = toHeaders(response.getAllHeaders());
					// Extract the response
					HttpEntity entity = response.getEntity();

					try {
						responseBody = processResponseBody(asyncHandler, entity);
					} catch (Exception e) {
						exception = e;
						Logger.d(LOG_TAG,
								"Got process exception on HTTP PUT = "
										+ e.toString());
						Logger.d(LOG_TAG, "Statuscode= " + statusCode);
					}
				}

				final Throwable fException = exception;
				final int fStatusCode = statusCode;
				final byte[] fResponseBody = responseBody;
				final Header[] fHeaders = headers;

				synchronized (AsyncHttp.class) { load--; }
				Logger.v(LOAD_TAG, "Active HTTP Connections = " + load);

				if ((null == fException) && (fStatusCode < 300)) {
					
					String msg = String.format("[%d %d] PUT SUCCESS URL = %s", mytxid, System.currentTimeMillis()-requestTime, url);
					Logger.v(RESPONSE_TAG, msg);

					AsyncManager.runOnUI(new Runnable() {
						@Override
						public void run() {
							asyncHandler.sendSuccessMessage(fStatusCode,
									fHeaders, fResponseBody);
						}
					});

				} else {
					String msg = String.format("[%d %d] PUT FAILED URL = %s | Exception=%s statuscode=%d", mytxid, System.currentTimeMillis()-requestTime, url, fException == null ? "null" : fException.toString(), fStatusCode);
					Logger.v(RESPONSE_TAG, msg);

					AsyncManager.runOnUI(new Runnable() {
						@Override
						public void run() {
							Throwable e = (fException != null ? fException : new Throwable("Error Unknown"));
							asyncHandler.sendFailureMessage(fStatusCode,
									fHeaders, fResponseBody, e);
						}
					});
				}

			}
		});
	}

	/**
	 * DELETE on the normal-timeout client. Unlike get and put it takes no txid, leaves load
	 * unchanged and logs only exceptions, but it chooses success or failure by the same rule.
	 */
	public Future<?> delete(final String url,
			final IAsyncHttpResponseHandler asyncHandler) {
		return AsyncManager.runInBackground(new Runnable() {
			public void run() {
				Throwable exception = null;
				int statusCode = -1;
				byte[] responseBody = null;
				Header[] headers = null;
				HttpResponse response = null;
				HttpDelete httpDelete = new HttpDelete(url);

				try {
					response = mHTTPClient.execute(httpDelete);
				} catch (Exception e) {
					exception = e;
					Logger.d(LOG_TAG,
							"Got client exception on HTTP DELETE = "
									+ e.toString());
				}

				if ((null == exception) && (null != response)) {
					// Extract HTTP stuff from response
					statusCode = response.getStatusLine().getStatusCode();
					headers = toHeaders(response.getAllHeaders());
					// Extract the response
					HttpEntity entity = response.getEntity();

					try {
						responseBody = processResponseBody(asyncHandler, entity);
					} catch (Exception e) {
						exception = e;
						Logger.d(LOG_TAG,
								"Got process exception on HTTP DELETE = "
										+ e.toString());
						Logger.d(LOG_TAG, "Statuscode= " + statusCode);
					}
				}

				final Throwable fException = exception;
				final int fStatusCode = statusCode;
				final byte[] fResponseBody = responseBody;
				final Header[] fHeaders = headers;

				if ((null == fException) && (fStatusCode < 300)) {

					AsyncManager.runOnUI(new Runnable() {
						@Override
						public void run() {
							asyncHandler.sendSuccessMessage(fStatusCode,
									fHeaders, fResponseBody);
						}
					});

				} else {

					AsyncManager.runOnUI(new Runnable() {
						@Override
						public void run() {
							Throwable e = (fException != null ? fException : new Throwable("Error Unknown"));
							asyncHandler.sendFailureMessage(fStatusCode,
									fHeaders, fResponseBody, e);
						}
					});
				}
			}
		});
	}

	/**
	 * Sends params twice: getURLWithParams appends them to the URL as a query string, and
	 * buildData sends them as a UTF-8 form body. For url "/a" and {x=1}, the request targets
	 * "/a?x=1" and the body is "x=1". The txid, timing and log lines match get, but load is not
	 * counted.
	 */
	public Future<?> post(final String url, final Map<String, String> params,
			final IAsyncHttpResponseHandler asyncHandler) {

		final long requestTime = System.currentTimeMillis();
		final int mytxid = txid++;

		String msg = String.format("[%d] POST QUEUE URL = %s", mytxid, url);
		Logger.v(QUEUE_TAG, msg);

		return AsyncManager.runInBackground(new Runnable() {

			public void run() {

				Throwable exception = null;
				int statusCode = -1;
				byte[] responseBody = null;
				Header[] headers = null;
				HttpResponse response = null;
				
				// Built inside the runnable, so the encoding work happens off the caller's thread;
				// log lines use postURL, while the first failure line logs the bare url.
				String postURL = getURLWithParams(url, params);
				HttpPost httpPost = new HttpPost(postURL);
				httpPost.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
				// Declares the body as form data, which matches what buildData produces.
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				try {

					String msg = String.format("[%d] POST EXECUTE URL = %s", mytxid, postURL);
					Logger.v(REQUEST_TAG, msg);
					
					httpPost.setEntity(buildData(params));
					// A fresh child of localContext for each request, so attributes the client
					// writes during one POST do not leak into the next.
					response = mHTTPClient.execute(httpPost, new BasicHttpContext(localContext));
				} catch (Exception e) {
					exception = e;
				}


				if (null == exception && null != response) {

					// Extract HTTP stuff from response
					statusCode = response.getStatusLine().getStatusCode();
					headers = toHeaders(response.getAllHeaders());
					// Extract the response
					HttpEntity entity = response.getEntity();

					try {
						responseBody = processResponseBody(asyncHandler, entity);
					} catch (Exception e) {
						exception = e;
					}
				}

				final Throwable fException = exception;
				// Created on every run but used only when the status is 300 or more and no
				// exception occurred.
				final Throwable httpException = new Exception(
						"HTTP Status > 300");
				final int fStatusCode = statusCode;
				final byte[] fResponseBody = responseBody;
				final Header[] fHeaders = headers;

				if ((null == fException) && (fStatusCode < 300)) {
					Logger.v(LOG_TAG, "Sending success rsp for URL="
							+ postURL);
					
					String msg = String.format("[%d %d] POST SUCCESS URL = %s", mytxid, System.currentTimeMillis()-requestTime, postURL);
					Logger.v(RESPONSE_TAG, msg);
					
					AsyncManager.runOnUI(new Runnable() {

						@Override
						public void run() {
							asyncHandler.sendSuccessMessage(fStatusCode,
									fHeaders, fResponseBody);
						}
					});

				} else {
					Logger.v(LOG_TAG, "Sending failure rsp for URL="
							+ url);
					Logger.v(LOG_TAG, "Exception ="
							+ (fException == null ? "null" : fException
									.toString()) + "StatusCode = "
							+ fStatusCode);
					
					String msg = String.format("[%d %d] POST FAILED URL = %s | Exception=%s statuscode=%d", mytxid, System.currentTimeMillis()-requestTime, postURL, fException == null ? "null" : fException.toString(), fStatusCode);
					Logger.v(RESPONSE_TAG, msg);
					
					// With no exception, the failure comes from the status alone, so the handler
					// receives httpException rather than a generic Throwable.
					if (null == fException) {
						AsyncManager.runOnUI(new Runnable() {

							@Override
							public void run() {
								asyncHandler.sendFailureMessage(fStatusCode,
										fHeaders, fResponseBody, httpException);
							}
						});
					} else {
						AsyncManager.runOnUI(new Runnable() {

							@Override
							public void run() {
								Throwable e = (fException != null ? fException : new Throwable("Error Unknown"));
								asyncHandler.sendFailureMessage(fStatusCode,
										fHeaders, fResponseBody, e);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Posts params as a form-encoded body under a text/plain Content-Type header, with no query
	 * string. buildData returns null for a null or empty map, so such a call sends no body.
	 * Nothing here touches txid or load.
	 */
	public Future<?> postText(final String url,
			final Map<String, String> params,
			final IAsyncHttpResponseHandler asyncHandler) {
		return AsyncManager.runInBackground(new Runnable() {
			public void run() {

				Throwable exception = null;
				int statusCode = -1;
				byte[] responseBody = null;
				Header[] headers = null;
				HttpResponse response = null;
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "text/plain");

				try {
					httpPost.setEntity(buildData(params));
					response = mHTTPClient.execute(httpPost, new BasicHttpContext(localContext));
				} catch (Exception e) {
					exception = e;
				}

				if (null == exception && null != response) {

					// Extract HTTP stuff from response
					statusCode = response.getStatusLine().getStatusCode();
					headers = toHeaders(response.getAllHeaders());
					// Extract the response
					HttpEntity entity = response.getEntity();

					try {
						responseBody = processResponseBody(asyncHandler, entity);
					} catch (Exception e) {
						exception = e;
					}
				}

				final Throwable fException = exception;
				final Throwable httpException = new Exception(
						"HTTP Status > 300");
				final int fStatusCode = statusCode;
				final byte[] fResponseBody = responseBody;
				final Header[] fHeaders = headers;

				if ((null == fException) && (fStatusCode < 300)) {

					AsyncManager.runOnUI(new Runnable() {

						@Override
						public void run() {
							asyncHandler.sendSuccessMessage(fStatusCode,
									fHeaders, fResponseBody);
						}
					});

				} else {

					if (null == fException) {
						AsyncManager.runOnUI(new Runnable() {

							@Override
							public void run() {
								asyncHandler.sendFailureMessage(fStatusCode,
										fHeaders, fResponseBody, httpException);
							}
						});
					} else {
						AsyncManager.runOnUI(new Runnable() {
							@Override
							public void run() {
								Throwable e = (fException != null ? fException : new Throwable("Error Unknown"));
								asyncHandler.sendFailureMessage(fStatusCode,
										fHeaders, fResponseBody, e);
							}
						});
					}
				}

			}
		});
	}

	/**
	 * Sends params.toString() as a UTF-8 body with Content-Type application/json. params must be
	 * non-null because it is logged before the try block, outside the exception handling.
	 */
	public Future<?> postJSON(final String url,
			final Map<String, String> requestHeaders, final JSONObject params,
			final IAsyncHttpResponseHandler asyncHandler) {
		return AsyncManager.runInBackground(new Runnable() {
			public void run() {

				Throwable exception = null;
				int statusCode = -1;
				byte[] responseBody = null;
				Header[] headers = null;
				HttpResponse response = null;
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/json");

				// Applied after the default Content-Type, so a caller entry named Content-Type
				// replaces it; setHeader overwrites any header with the same name.
				if (null != requestHeaders) {
					for (String h : requestHeaders.keySet()) {
						httpPost.setHeader(h, requestHeaders.get(h));
					}
				}

				Logger.v(LOG_TAG, "url =" + url);
				Logger.v(LOG_TAG, "params=" + params.toString());

				// Logs the final header set, after any caller overrides.
				org.apache.http.Header[] h = httpPost.getAllHeaders();

				for (org.apache.http.Header header : h) {
					Logger.v(LOG_TAG, header.getName() + ": "
							+ header.getValue());
				}

				try {
					Logger.v(LOG_TAG, "Line 1");
					httpPost.setEntity(new StringEntity(params.toString(), "UTF-8"));
					Logger.v(LOG_TAG, "Line 2");
					response = mHTTPClient.execute(httpPost, new BasicHttpContext(localContext));
					Logger.v(LOG_TAG, "After execute httpPost");
				} catch (Exception e) {
					exception = e;
					Logger.v(LOG_TAG, "Exception message=" + e.getMessage()
							+ " string=" + e.toString());
				}

				// The response line is logged only when execute returned without throwing.
				if (null == exception && null != response) {

					Logger.v(LOG_TAG, "Response =" + response.toString());

					// Extract HTTP stuff from response
					statusCode = response.getStatusLine().getStatusCode();
					headers = toHeaders(response.getAllHeaders());
					// Extract the response
					HttpEntity entity = response.getEntity();

					try {
						responseBody = processResponseBody(asyncHandler, entity);
					} catch (Exception e) {
						exception = e;
					}
				}

				final Throwable fException = exception;
				final Throwable httpException = new Exception(
						"HTTP Status > 300");
				final int fStatusCode = statusCode;
				final byte[] fResponseBody = responseBody;
				final Header[] fHeaders = headers;

				Logger.v(LOG_TAG, "status =" + statusCode);

				if ((null == fException) && (fStatusCode < 300)) {

					AsyncManager.runOnUI(new Runnable() {

						@Override
						public void run() {
							asyncHandler.sendSuccessMessage(fStatusCode,
									fHeaders, fResponseBody);
						}
					});

				} else {

					if (null == fException) {
						AsyncManager.runOnUI(new Runnable() {

							@Override
							public void run() {
								asyncHandler.sendFailureMessage(fStatusCode,
										fHeaders, fResponseBody, httpException);
							}
						});
					} else {
						AsyncManager.runOnUI(new Runnable() {

							@Override
							public void run() {
								Throwable e = (fException != null ? fException : new Throwable("Error Unknown"));
								asyncHandler.sendFailureMessage(fStatusCode,
										fHeaders, fResponseBody, e);
							}
						});
					}
				}

			}
		});
	}

	/**
	 * Same flow as postJSON, with the xml string as the UTF-8 body and text/xml as the default
	 * Content-Type; caller headers are applied afterwards and can replace it.
	 */
	public Future<?> postXML(final String url,
			final Map<String, String> requestHeaders, final String xml,
			final IAsyncHttpResponseHandler asyncHandler) {
		return AsyncManager.runInBackground(new Runnable() {
			public void run() {

				Throwable exception = null;
				int statusCode = -1;
				byte[] responseBody = null;
				Header[] headers = null;
				HttpResponse response = null;
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "text/xml");

				// Header names are set in the map's iteration order; a later entry with the same
				// name wins.
				if (null != requestHeaders) {
					for (String h : requestHeaders.keySet()) {
						httpPost.setHeader(h, requestHeaders.get(h));
					}
				}

				Logger.v(LOG_TAG, "url =" + url);

				org.apache.http.Header[] h = httpPost.getAllHeaders();

				for (org.apache.http.Header header : h) {
					Logger.v(LOG_TAG, header.getName() + ": "
							+ header.getValue());
				}

				try {
					httpPost.setEntity(new StringEntity(xml, "UTF-8"));
					response = mHTTPClient.execute(httpPost, new BasicHttpContext(localContext));
					Logger.v(LOG_TAG, "After execute httpPost");
				} catch (Exception e) {
					exception = e;
					Logger.v(LOG_TAG, "Exception message=" + e.getMessage()
							+ " string=" + e.toString());
				}

				if (null == exception && null != response) {

					Logger.v(LOG_TAG, "Response =" + response.toString());

					// Extract HTTP stuff from response
					statusCode = response.getStatusLine().getStatusCode();
					headers = toHeaders(response.getAllHeaders());
					// Extract the response
					HttpEntity entity = response.getEntity();

					try {
						responseBody = processResponseBody(asyncHandler, entity);
					} catch (Exception e) {
						exception = e;
					}
				}

				final Throwable fException = exception;
				final Throwable httpException = new Exception(
						"HTTP Status > 300");
				final int fStatusCode = statusCode;
				final byte[] fResponseBody = responseBody;
				final Header[] fHeaders = headers;

				Logger.v(LOG_TAG, "status =" + statusCode);

				if ((null == fException) && (fStatusCode < 300)) {

					AsyncManager.runOnUI(new Runnable() {

						@Override
						public void run() {
							asyncHandler.sendSuccessMessage(fStatusCode,
									fHeaders, fResponseBody);
						}
					});

				} else {

					if (null == fException) {
						AsyncManager.runOnUI(new Runnable() {

							@Override
							public void run() {
								asyncHandler.sendFailureMessage(fStatusCode,
										fHeaders, fResponseBody, httpException);
							}
						});
					} else {
						AsyncManager.runOnUI(new Runnable() {
							@Override
							public void run() {
								Throwable e = (fException != null ? fException : new Throwable("Error Unknown"));
								asyncHandler.sendFailureMessage(fStatusCode,
										fHeaders, fResponseBody, e);
							}
						});
					}
				}

			}
		});
	}

	/**
	 * Returns null for a null or empty map, and callers pass that to setEntity as "no body".
	 * Otherwise each entry is logged at info level and form-encoded as UTF-8 in the map's
	 * iteration order; for example, {q=a b} becomes "q=a+b".
	 */
	public HttpEntity buildData(Map<String, String> map)
			throws UnsupportedEncodingException {
		HttpEntity result = null;

		if (null != map && !map.isEmpty()) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			for (Map.Entry<String, String> param : map.entrySet()) {
				Logger.i(LOG_TAG, String.format("Adding param: %s=%s", param.getKey(),
						param.getValue()));
				parameters.add(new BasicNameValuePair(param.getKey(), param
						.getValue()));
			}

			result = new UrlEncodedFormEntity(parameters, "UTF-8");
		}

		return result;
	}

	/**
	 * Returns url unchanged when url or map is null, or when the map is empty. The first pair
	 * always gets '?' and later pairs get '&', whatever url already holds. For example, "/items"
	 * with {a=1, b=2} gives "/items?a=1&b=2". Keys and values are percent-encoded as UTF-8, the
	 * same way buildData encodes them.
	 */
	private String getURLWithParams(String url, Map<String, String> map) {
		if (null == url || null == map || map.isEmpty())
			return url;

		StringBuilder builder = new StringBuilder(url);
		int i = 0;
		// Pairs follow the map's entrySet order, so for a HashMap the query order can differ from
		// the order in which entries were inserted.
		for (Map.Entry<String, String> param : map.entrySet())
			builder.append(String.format("%s%s=%s", i++ == 0 ? "?" : "&",
					encodeParam(param.getKey()), encodeParam(param.getValue())));
		return builder.toString();
	}

	/**
	 * String.valueOf turns a null key or value into the text "null", so {a=null} produces "a=null"
	 * instead of throwing. URLEncoder encodes a space as '+'. Every Java runtime must support
	 * UTF-8, so the wrapped exception is not expected to occur.
	 */
	private static String encodeParam(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies the client's response headers into the handlers' Header type; null stays null.
	 */
	private static Header[] toHeaders(org.apache.http.Header[] responseHeaders) {
		if (null == responseHeaders)
			return null;

		// Builds a new array of the same length, one Header per response header, in the original
		// order.
		Header[] headers = new Header[responseHeaders.length];
		for (int i = 0; i < responseHeaders.length; i++)
			headers[i] = new Header(responseHeaders[i].getName(), responseHeaders[i].getValue());
		return headers;
	}

	/**
	 * Hands the entity's content stream and declared length (-1 when unknown) to the handler; a
	 * response without an entity gives a null stream and length 0.
	 */
	private static byte[] processResponseBody(IAsyncHttpResponseHandler asyncHandler,
			HttpEntity entity) throws IOException {
		// With no entity, the handler still runs, so its processResponseBody decides what body
		// value a bodiless response such as a 204 produces.
		if (null == entity)
			return asyncHandler.processResponseBody(null, 0);

		return asyncHandler.processResponseBody(entity.getContent(), (int) entity.getContentLength());
	}

	private class TrustAllSSLSocketFactory extends SSLSocketFactory {

		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustAllSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
