/*
 * Runs SSDP discovery over one shared SSDPSocket. startScan creates the socket if there is none
 * and submits up to three background tasks through AsyncManager. One task multicasts an M-SEARCH
 * for every entry of mSearchTargets every 100 ms. The other two, a multicast receiver and a
 * unicast receiver, block on the socket and hand each parsed reply to getServiceInfo.
 * getServiceInfo has an SSDPController fetch the device description and passes the result to every
 * registered listener. stopScan clears the running flags, cancels the tasks, and closes and drops
 * the socket, so the next startScan builds a new one.
 */
package tv.belsario.screen.discovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Scans for SSDP Services
 */

public class SSDPScanner {

    // Logging related
    private static final String LOG_TAG = SSDPScanner.class.getSimpleName();
    /**
     * Tag for the timing dumps in getServiceInfo, kept apart from LOG_TAG so request and success
     * timestamps can be filtered on their own.
     */
    private static final String SSDP_PERF_LOG_TAG = "SSDPPerformance";

    // Vars related to sockets
    volatile SSDPSocket mSSDPSocket;
    /**
     * Pause after each send round; with one target that is roughly ten M-SEARCH packets per second
     * until stopScan.
     */
    private static final long SSDP_SEND_INTERVAL_MS = 100;
    /**
     * Wall-clock time of the latest send round, written by the sender and read by both receivers
     * to log a response time. Because it is overwritten every round, a reply is measured from the
     * most recent round, not from the round it answers.
     */
    private long mSendTime = -1;

    // Vars to track state of SSDP scan
    private volatile boolean mSending = false;
    /**
     * Each flag is set by its own task when it starts and serves as that task's loop condition.
     * stopScan clears it to end the loop, and startScan reads it so it does not start a second
     * copy of a running task.
     */
    private volatile boolean mMulticastReceiving = false;
    private volatile boolean mUnicastReceiving = false;

    /**
     * Gates only the multicast receiver; when false, startScan starts just the unicast receiver
     * and the sender.
     */
    private boolean mShouldListenOnMulticast = true;

    // Async Task Futures
    private Future<?> mSendTaskFuture;
    /**
     * Kept so stopScan can cancel the tasks and startScan can tell whether a previous task has
     * finished.
     */
    private Future<?> mMulticastRecvTaskFuture;
    private Future<?> mUnicastRecvTaskFuture;

    /**
     * Search targets the sender iterates each round. initScan appends the DIAL target; with an
     * empty list every round sends nothing.
     */
    private ArrayList<String> mSearchTargets = new ArrayList<>();

    /**
     * Copy-on-write set, so notifyListeners iterates a snapshot. Listeners may be added or removed
     * from other threads during a notification, and adding the same listener twice registers it
     * once.
     */
    private CopyOnWriteArraySet<SSDPServiceUpdateListener> mListeners = new CopyOnWriteArraySet<>();

    //
    // SSDPScanner Interface
    //

    public void initScan() {
        // initialize the search target
        mSearchTargets.add(SSDPSocket.SEARCH_TARGET_DIAL);
    }

    /**
     * Each of the three tasks is started only if its flag is clear and its previous future is
     * absent or done. A task sets its own flag when it begins running and clears it on exit,
     * unless the scanner has since moved to another socket.
     */
    public void startScan() {
        Logger.d(LOG_TAG, "Starting scan");

        // The socket is created only when the field is null. After stopScan nulls it, the next
        // call makes a new one, which is what lets tasks from the earlier scan see that they are
        // stale.
        if (null == mSSDPSocket) {
            mSSDPSocket = new SSDPSocket();
            try {
                mSSDPSocket.init();
            } catch (Exception e) {
                Logger.w(LOG_TAG, "Failed SSDPSocket init " + e.toString());
                // On failure no task starts and the field keeps the socket whose init failed; init
                // has closed its parts. A later call skips creation, and the tasks' first send or
                // receive runs init on it again.
                return;
            }
        }

        // start listening on multicast
        if (!mMulticastReceiving && mShouldListenOnMulticast
                && (null == mMulticastRecvTaskFuture || mMulticastRecvTaskFuture.isDone())) {
            // The task captures mSSDPSocket when it is constructed here, on the caller's thread,
            // before it ever runs.
            MulticastRecvSSDPTask mrTask = new MulticastRecvSSDPTask();
            mMulticastRecvTaskFuture = AsyncManager.runInBackground(mrTask);
        }

        // start listening on unicast
        if (!mUnicastReceiving && (null == mUnicastRecvTaskFuture || mUnicastRecvTaskFuture.isDone())) {
            UnicastRecvSSDPTask urTask = new UnicastRecvSSDPTask();
            mUnicastRecvTaskFuture = AsyncManager.runInBackground(urTask);
        }

        // start sending multicast
        if (!mSending && (null == mSendTaskFuture || mSendTaskFuture.isDone())) {
            SendSSDPTask sTask = new SendSSDPTask();
            mSendTaskFuture = AsyncManager.runInBackground(sTask);
        }
    }

    /**
     * Flags are cleared first so each loop exits at its next check. cancel(true) interrupts the
     * sender out of its sleep. Receivers blocked in a socket receive are released only when the
     * socket is closed below and the receive throws.
     */
    public void stopScan() {
        Logger.d(LOG_TAG, "Stopping scan");

        // mark booleans
        mSending = false;
        mMulticastReceiving = false;
        mUnicastReceiving = false;

        // stop async tasks
        if (null != mSendTaskFuture) {
            mSendTaskFuture.cancel(true);
        }

        if (null != mMulticastRecvTaskFuture) {
            mMulticastRecvTaskFuture.cancel(true);
        }

        if (null != mUnicastRecvTaskFuture) {
            mUnicastRecvTaskFuture.cancel(true);
        }

        // close SSDPSocket
        if (null != mSSDPSocket) {
            mSSDPSocket.close();
            // Nulling the field makes every running task's captured socket differ from
            // mSSDPSocket, so those tasks leave the flags alone when they exit.
            mSSDPSocket = null;
        }

    }

    public void addListener(SSDPServiceUpdateListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(SSDPServiceUpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Runs on the thread that delivers the controller's success callback and calls the listeners
     * one after another.
     */
    private void notifyListeners(SSDPServiceInstance serviceInstance) {
        for (SSDPServiceUpdateListener listener : mListeners) {
            listener.onServiceDetected(serviceInstance);
        }
    }


    //
    // Async Classes
    //

    /**
     * Loop and parallel send on multicast
     */
    class SendSSDPTask implements Runnable {
        /**
         * Fixed at construction, so this task keeps using the socket it was started with even
         * after stopScan replaces or clears the field.
         */
        private final SSDPSocket mSocket = mSSDPSocket;

        public void run() {
            int round = 0;

            // Set here rather than in startScan, so mSending is still false between submission and
            // this line; startScan then relies on the pending future's isDone to avoid starting a
            // duplicate.
            mSending = true;
            while (mSending) {
                try {

                    // Send
                    round += 1;
                    Logger.d(LOG_TAG, "----------------------------------");
                    Logger.d(LOG_TAG, "SSDP Scan Round = " + round);
                    Logger.d(LOG_TAG, "----------------------------------");

                    mSendTime = System.currentTimeMillis();
                    for (String s : mSearchTargets) {
                        // send runs init first if the socket is not initialized; any failure
                        // surfaces as IOException and ends the loop.
                        mSocket.send(s);
                    }

                    // sleep for some time
                    Thread.sleep(SSDP_SEND_INTERVAL_MS);

                } catch (InterruptedException ex) {
                    Logger.d(LOG_TAG, "SendSSDPTask sleep failed");
                    // The interrupt comes from cancel(true) in stopScan; breaking skips the rest
                    // of the sleep and ends the task.
                    break;
                } catch (IOException e) {
                    // A send error ends this task. startScan starts a new sender once this future
                    // is done and the flag has been cleared below.
                    Logger.d(LOG_TAG, "SendSSDPTask IOException");
                    break;
                }
            }
            // Only the task holding the current socket clears the flag. If stopScan and startScan
            // ran in the meantime, the newer task owns mSending, and resetting it here would stop
            // that task.
            if (mSocket == mSSDPSocket) {
                mSending = false;
            }

        }
    }

    class MulticastRecvSSDPTask implements Runnable {
        private final SSDPSocket mSocket = mSSDPSocket;
        public void run() {
            mMulticastReceiving = true;

            while (mMulticastReceiving) {
                try {

                    // block on receive
                    SSDPServiceInstance ssdpService = mSocket.multicastRecv();

                    // go get more service info from the SSDP service
                    if (null != ssdpService) {
                        // Calculate response times
                        long responseTime = System.currentTimeMillis() - mSendTime;
                        // For example, a send round at 1000 ms and a reply read at 1250 ms logs
                        // 250.
                        Logger.v(LOG_TAG, "SSDP multicast response time=" + Long.toString(responseTime) + " for URL="
                                + ssdpService.mXMLURL);

                        // Get Service Info
                        getServiceInfo(ssdpService);
                    }

                } catch (IOException ex) {
                    // Closing the socket in stopScan makes the blocked receive throw, which lands
                    // here and ends the loop.
                    Logger.d(LOG_TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }

            // Same ownership check as the sender's: the flag is cleared only if no newer socket
            // has taken over.
            if (mSocket == mSSDPSocket) {
                mMulticastReceiving = false;
            }
        }
    }

    class UnicastRecvSSDPTask implements Runnable {
        private final SSDPSocket mSocket = mSSDPSocket;
        public void run() {
            mUnicastReceiving = true;

            while (mUnicastReceiving) {
                try {

                    // block on receive
                    SSDPServiceInstance ssdpService = mSocket.unicastRecv();

                    // go get more service info from the SSDP service
                    if (null != ssdpService) {
                        // Calculate response times
                        long responseTime = System.currentTimeMillis() - mSendTime;
                        // Unlike the multicast path, the unicast reply is passed on as a copy made
                        // by the copy constructor, which takes every field of the parsed instance.
                        Logger.v(LOG_TAG, "SSDP unicast response time=" + Long.toString(responseTime) + " for URL="
                                + ssdpService.mXMLURL);

                        // Get Service Info
                        getServiceInfo(new SSDPServiceInstance(ssdpService));

                    }

                } catch (IOException ex) {
                    Logger.d(LOG_TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }

            if (mSocket == mSSDPSocket) {
                mUnicastReceiving = false;
            }
        }
    }


    //
    // Get Service Info
    //

    public void getServiceInfo(SSDPServiceInstance ssdpService) {
        // Without a service url there is nothing to fetch
        if (ssdpService.mXMLURL.equalsIgnoreCase("NONE")) {
            // "NONE" is the location SSDPSocket leaves when a message has no LOCATION header. Such
            // services are only logged and never reach listeners.
            Logger.v(SSDP_PERF_LOG_TAG, "Service URL is NONE " + ssdpService.toString());
        } else {
            // Log request time
            long requestTime = System.currentTimeMillis();
            Logger.v(SSDP_PERF_LOG_TAG, "---------- REQUEST Instance dump----------");
            Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + requestTime);
            Logger.v(SSDP_PERF_LOG_TAG, ssdpService.toString());
            Logger.v(SSDP_PERF_LOG_TAG, "---------- REQUEST Instance dump----------");

            // A new controller is made for each reply that has a location. A device that answers
            // every round therefore triggers a fetch every round.
            SSDPController controller = new SSDPController();
            // Listeners receive the newService delivered to the callback, not the ssdpService
            // passed in here.
            controller.cmdGetServiceInfo(ssdpService.mXMLURL, ssdpService, new ICommandCallback<SSDPServiceInstance>() {
                @Override
                public void onSuccess(final SSDPServiceInstance newService) {

                    // Log response time
                    long responseTime = System.currentTimeMillis();
                    Logger.v(SSDP_PERF_LOG_TAG, "---------- SUCCESS Instance dump----------");
                    Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + responseTime);
                    Logger.v(SSDP_PERF_LOG_TAG, newService.toString());
                    Logger.v(SSDP_PERF_LOG_TAG, "----------SUCCESS Instance dump----------");

                    notifyListeners(newService);

                }

                @Override
                public void onFailure(BelsarioError error) {
                    // A null error yields an empty message instead of failing the log call.
                    String msg = "";
                    if (null != error) {
                        msg = error.getMessage();
                    }
                    Logger.d(LOG_TAG, "cmdGetServiceInfo failed! " + msg);
                }
            });
        }
    }

    //
    // Listener Interface
    //

    public interface SSDPServiceUpdateListener {
        /**
         * Called once per successful description fetch, so the same device can be reported many
         * times across send rounds.
         */
        void onServiceDetected(SSDPServiceInstance newService);
    }


}
