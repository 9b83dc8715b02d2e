/*
 * Fetches an SSDP device's description over HTTP and reports the given SSDPServiceInstance through
 * an ICommandCallback. cmdGetServiceInfo wraps the request in a GetServiceInfoCommand with a retry
 * count, and Command then runs action. action issues an asynchronous GET whose body is handled by
 * an SSDPXMLParser built over that same instance. For DIAL search targets, the success handler
 * rejects instances whose manufacturer and model are both UNKNOWN, and it takes the control URL
 * from the Application-URL response header.
 */
package tv.belsario.screen.discovery;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SSDPController {

    // ------------------------------------------------------------------------
    // COMMAND: getting service info information from an SSDP device
    // ------------------------------------------------------------------------

    final public static String LOG_TAG = SSDPController.class.getSimpleName();
    /**
     * Retry count given to every GetServiceInfoCommand; how repeats are scheduled is up to
     * Command.
     */
    private final int GET_SERVICE_INFO_CMD_RETRIES = 2;


    /**
     * On success the callback receives the very ssdpServiceInfo object passed in, not a new one.
     */
    public void cmdGetServiceInfo(String SSDPServiceURL, SSDPServiceInstance ssdpServiceInfo,
                                  ICommandCallback<SSDPServiceInstance> commandCallback) {
        GetServiceInfoCommand cmd = new GetServiceInfoCommand(ssdpServiceInfo, SSDPServiceURL);
        cmd.setRetries(GET_SERVICE_INFO_CMD_RETRIES);
        cmd.execute(commandCallback);
    }

    private class GetServiceInfoCommand extends Command<SSDPServiceInstance> {

        private SSDPServiceInstance mServiceInstance;
        private String mSSDPServiceURL;

        public GetServiceInfoCommand(SSDPServiceInstance ssdpServiceInfo, String SSDPServiceURL) {

            mServiceInstance = ssdpServiceInfo;
            mSSDPServiceURL = SSDPServiceURL;
        }

        @Override
        protected void action(final ICommandCallback<SSDPServiceInstance> commandCallback) {

            // Start time kept so the failure log can report how long the request took.
            final long requestTime = System.currentTimeMillis();

            // The parser is bound to mServiceInstance, so the checks in onSuccess see that
            // instance as it stands once the response has been handled.
            final SSDPXMLParser ssdpxmlParser = new SSDPXMLParser(mServiceInstance);

            AsyncHttp.getInstance().getFast(mSSDPServiceURL, new AsyncXMLHttpResponseHandler<SSDPXMLParser>(ssdpxmlParser) {
                @Override
                public void onSuccess(int statusCode, Header[] headers) {
                    long gap = System.currentTimeMillis() - requestTime;

                    // A DIAL service without manufacturer and model is incomplete
                    if(mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1") &&
                            mServiceInstance.mManufacturer.equalsIgnoreCase("UNKNOWN") &&
                            mServiceInstance.mModelName.equalsIgnoreCase("UNKNOWN")) {
                        // Both fields matching UNKNOWN in any letter case fails the command, and
                        // the return skips the header scan and onSuccess; mSearchTarget,
                        // mManufacturer and mModelName must be non-null here or equalsIgnoreCase
                        // throws.
                        commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Incomplete DIAL service"));
                        return;
                    }

                    // DIAL XML does not return the control information in the XML
                    // But in the HTTP headers (as opposed to other SSDP devices)
                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
                        // With no headers, mControlURL keeps whatever value the instance already
                        // had.
                        if (null != headers) {
                            for (Header h : headers) {
                                // Header names match regardless of case; if several
                                // Application-URL headers arrive, the last one wins.
                                if (h.getName().equalsIgnoreCase("Application-URL")) {
                                    mServiceInstance.mControlURL = h.getValue();
                                }
                            }
                        }

                        Logger.v(LOG_TAG, "Found DIAL service");
                        Logger.v(LOG_TAG, mServiceInstance.toString());
                    }

                    // Non-DIAL services reach this line with no extra checks.
                    commandCallback.onSuccess(mServiceInstance);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable) {
                    // A null throwable falls back to a fixed message so the error text is never
                    // null.
                    String errorMsg = (null != throwable) ? throwable.getLocalizedMessage(): "Unknown error getting SSDP service info";
                    long gap = System.currentTimeMillis() - requestTime;
                    Logger.v(LOG_TAG, "onFailure in " + gap
                            + " mServiceInstance:" + mServiceInstance.toString());
                    Logger.v(LOG_TAG, "FAILED get to URL=" + mSSDPServiceURL
                            + " with status=" + statusCode + " and error="
                            + errorMsg + " mServiceInstance:" + mServiceInstance.toString());
                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorMsg));
                }

            });
        }
    }

}
