/*
 * Downloads an SSDP service description with AsyncHttp and lets a ServiceDescriptionHandler read
 * the XML into the instance it was given. The instance is filled in place, and that same object is
 * what reaches the callback. fetchServiceInfo wraps each request in a new ServiceInfoCommand with
 * the retry count. The command's action issues one GET and turns each HTTP outcome into a single
 * callback call. A DIAL response whose manufacturer and model name both stay at the default is
 * reported as a failure. A successful DIAL response also takes its control URL from the
 * Application-URL response header.
 */
package tv.belsario.screen.ssdp;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Loads the service description of an SSDP service instance, retrying the request twice
 */
public class ServiceInfoLoader {
    public static final String TAG = "a";

    /**
     * Passed to setRetries on every command this loader builds.
     */
    private final int retries = 2;

    /**
     * Fetches SSDP service info
     *
     * @param url             SSDP xml description url
     * @param siDefault       service instance to fill with the description
     * @param serviceCallback result callback
     */
    public void fetchServiceInfo(String url, SsdpServiceInstance siDefault,
                                 ICommandCallback<SsdpServiceInstance> serviceCallback) {

        new ServiceInfoCommand(siDefault, url)
                .setRetries(retries)
                .execute(serviceCallback);


    }

    private class ServiceInfoCommand extends Command<SsdpServiceInstance> {

        private SsdpServiceInstance mServiceInstance;
        private String mUrl;

        public ServiceInfoCommand(SsdpServiceInstance serviceInstance, String url) {
            mServiceInstance = serviceInstance;
            mUrl = url;
        }

        @Override
        protected void action(final ICommandCallback<SsdpServiceInstance> callback) {
            // Taken before the request so that the failure log can report how long the GET took.
            final long startTime = System.currentTimeMillis();
            
            // The handler gets the same instance object, so whatever it reads from the XML lands
            // in mServiceInstance, which the success branch then inspects.
            ServiceDescriptionHandler serviceInfoHandler = new ServiceDescriptionHandler(mServiceInstance);

            AsyncHttp.getInstance().getFast(mUrl, new AsyncXMLHttpResponseHandler<ServiceDescriptionHandler>(serviceInfoHandler) {

                @Override
                public void onSuccess(int statusCode, Header[] headers) {
                    long endTime = System.currentTimeMillis();

                    // For a DIAL search target, if manufacturer and modelName both still equal
                    // DEFAULT_VALUE after the response, the description counts as empty. The
                    // callback then gets COMMAND_FAILED and the instance is not passed on. If
                    // either field holds anything else, this branch is skipped.
                    if (mServiceInstance.searchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1") &&
                            mServiceInstance.manufacturer.equalsIgnoreCase(SsdpServiceInstance.DEFAULT_VALUE) &&
                            mServiceInstance.modelName.equalsIgnoreCase(SsdpServiceInstance.DEFAULT_VALUE)
                            ) {
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Incomplete DIAL service"));
                        return;

                    }

                    if (mServiceInstance.searchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
                        if (headers != null) {
                            // Header names are compared without regard to case. If several
                            // Application-URL headers arrive, the last one overwrites controlUrl.
                            // With none, controlUrl keeps its earlier value.
                            for (Header h : headers) {
                                if (h.getName().equalsIgnoreCase("Application-URL")) {
                                    mServiceInstance.controlUrl = h.getValue();
                                }
                            }
                        }

                        Logger.v(LOG_TAG, "Found DIAL service");
                        Logger.v(LOG_TAG, mServiceInstance.toString());
                    }
                    callback.onSuccess(mServiceInstance);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error) {
                    String errorMsg;
                    // A null error falls back to a fixed message, so the BelsarioError passed on
                    // always carries text.
                    if (error != null) {
                        errorMsg = error.getLocalizedMessage();
                    } else {
                        errorMsg = "Unknown error getting SSDP service info";
                    }

                    long endTime = System.currentTimeMillis();
                    Logger.v(LOG_TAG, "onFailure in " + (endTime - startTime) + " mServiceInstance:" + mServiceInstance.toString());


                    Logger.v(LOG_TAG, "FAILED get to URL=" + mUrl + " with status=" + statusCode +
                            " and error=" + errorMsg + " mServiceInstance:" + mServiceInstance.toString());

                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorMsg));
                }
            });
        }


    }

}
