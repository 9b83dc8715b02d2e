/*
 * Runs SSDP discovery over one SsdpSocket using three background tasks. The send task repeats a
 * search for each target every two seconds. The multicast and unicast receive tasks pass each
 * received instance to handleDiscovered, which fetches its description through ServiceInfoLoader
 * and tells listeners it was found or failed. The tasks share the socket field, their running
 * flags and lastSendTime. Each task captures the socket when it is built and clears its flag on
 * exit only if the scanner still uses that socket. stop clears the flags, cancels the futures with
 * interruption and closes the socket.
 */
package tv.belsario.screen.ssdp;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SsdpScanner {
    private static final String TAG = "c";
    private static final String PERFORMANCE_TAG = "SSDPPerformance";

    /**
     * Pause after each send round, so searches go out every 2000 ms plus the time spent sending.
     */
    private static final long SEARCH_INTERVAL_MS = 2 * 1000;

    /**
     * -1 until the first round, so a response logged before then shows the current time plus 1 as
     * its response time.
     */
    private long lastSendTime = -1;

    /**
     * Each flag is set by its task when run begins and cleared by stop; each loop checks its flag
     * once per pass.
     */
    private volatile boolean sendRunning = false;
    private volatile boolean multicastRunning = false;
    private volatile boolean unicastRunning = false;

    /**
     * Created by start, closed and set to null by stop. Tasks compare it with the socket they
     * captured to tell whether the scanner has moved on.
     */
    volatile SsdpSocket socket;

    /**
     * Off while SsdpSocket.ADDRESS_PROPERTY points the search at a unicast address, as the socket
     * then opens no multicast socket.
     */
    private boolean multicastEnabled = System.getProperty(SsdpSocket.ADDRESS_PROPERTY) == null;
    private Future<?> sendFuture;
    private Future<?> multicastFuture;
    private Future<?> unicastFuture;

    /**
     * Every entry is sent each round. addSearchTarget does not check for duplicates, so calling it
     * twice sends the DIAL search twice per round.
     */
    private ArrayList<String> searchTargets = new ArrayList<>();

    /**
     * A listener added twice is kept once. The snapshot iteration lets a listener remove itself
     * during a notify call.
     */
    private CopyOnWriteArraySet<ScanListener> listeners = new CopyOnWriteArraySet<>();

    private void notifyFound(@NonNull SsdpServiceInstance instance) {
        for (ScanListener listener : listeners) {
            if (listener != null) {
                listener.onDeviceFound(instance);
            }
        }
    }

    private void notifyFailed(@NonNull SsdpServiceInstance instance, @NonNull BelsarioError error) {
        for (ScanListener listener : listeners) {
            if (listener != null) {
                listener.onDiscoveryFailed(instance, error);
            }
        }
    }

    public void addSearchTarget() {
        this.searchTargets.add("urn:dial-multiscreen-org:service:dial:1");
    }

    /**
     * The socket is created and initialised once; if openSockets throws, no task starts. Each task
     * is submitted only while its running flag is clear and its previous future is absent or done;
     * the flags are set inside run(), not here.
     */
    public void start() {
        Logger.d(TAG, "Starting scan");
        // A socket left from an earlier start is reused; only a new one is opened.
        if (socket == null) {
            socket = new SsdpSocket();

            try {

                socket.openSockets();


            } catch (Exception e) {
                Logger.e(TAG, "Failed SSDPSocket init ", e);
                return;
            }
        }

        // Skipped when multicast is disabled, so then only unicast replies are read.
        if (!multicastRunning && multicastEnabled && (multicastFuture == null || multicastFuture.isDone())) {
            multicastFuture = AsyncManager.runInBackground(new MulticastReceiveTask());
        }
        if (!unicastRunning && (unicastFuture == null || unicastFuture.isDone())) {
            unicastFuture = AsyncManager.runInBackground(new UnicastReceiveTask());
        }
        if (!sendRunning && (sendFuture == null || sendFuture.isDone())) {
            sendFuture = AsyncManager.runInBackground(new SearchSendTask());
        }
    }

    public void stop() {
        Logger.d(TAG, "Stopping scan");
        // Flags are cleared before cancelling, so each loop also ends at its next check if the
        // interrupt alone does not stop it.
        sendRunning = false;
        multicastRunning = false;
        unicastRunning = false;


        if (sendFuture != null) {
            // cancel(true) interrupts a running task, which ends the send task's sleep through
            // InterruptedException.
            sendFuture.cancel(true);
        }
        if (multicastFuture != null) {
            multicastFuture.cancel(true);
        }
        if (unicastFuture != null) {
            unicastFuture.cancel(true);
        }

        if (socket != null) {
            socket.closeSockets();
            // Setting the socket to null makes the next start open a new one. It also lets old
            // tasks see that their captured socket is no longer current, so they leave the new
            // tasks' flags alone.
            socket = null;
        }
    }

    public void addListener(ScanListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }

    public interface ScanListener {

        void onDeviceFound(@NonNull SsdpServiceInstance instance);

        void onDiscoveryFailed(@NonNull SsdpServiceInstance instance, @NonNull BelsarioError error);

    }

    /**
     * Each accepted response starts its own description fetch, with no check for an instance
     * already seen. The loader fills the given instance, and that same object reaches notifyFailed
     * on failure.
     */
    public void handleDiscovered(@NonNull final SsdpServiceInstance instance) {

        // An xmlUrl of NONE, in any letter case, has nothing to fetch, so no listener hears about
        // that response.
        if (instance.xmlUrl.equalsIgnoreCase("NONE")) {
            Logger.v(PERFORMANCE_TAG, "Service URL is NONE " + instance.toString());
            return;
        }

        long requestTimestamp = System.currentTimeMillis();
        Logger.v(PERFORMANCE_TAG, "---------- REQUEST Instance dump----------");
        Logger.v(PERFORMANCE_TAG, "Timestamp = " + requestTimestamp);
        Logger.v(PERFORMANCE_TAG, instance.toString());
        Logger.v(PERFORMANCE_TAG, "---------- REQUEST Instance dump----------");

        new ServiceInfoLoader().fetchServiceInfo(instance.xmlUrl, instance, new ICommandCallback<SsdpServiceInstance>() {
            @Override
            public void onSuccess(SsdpServiceInstance fullServiceInstance) {

                long responseTimestamp = System.currentTimeMillis();
                Logger.v(PERFORMANCE_TAG, "---------- SUCCESS Instance dump----------");
                Logger.v(PERFORMANCE_TAG, "Timestamp = " + responseTimestamp);
                Logger.v(PERFORMANCE_TAG, fullServiceInstance.toString());
                Logger.v(PERFORMANCE_TAG, "----------SUCCESS Instance dump----------");

                notifyFound(fullServiceInstance);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A null error is replaced so that listeners, whose parameter is @NonNull, always
                // get an error object.
                if (error == null) {
                    error = BelsarioError.newError("COMMAND_FAILED", "");
                }

                Logger.e(TAG, "GET_SERVICE_INFO cmd failed! " + error.getMessage());

                notifyFailed(instance, error);
            }

        });

    }

    class SearchSendTask implements Runnable {
        /**
         * Captured when the task is built on the thread calling start, so a later stop and start
         * cannot move this loop to the new socket.
         */
        private final SsdpSocket sendSocket = socket;

        public void run() {


            sendRunning = true;
            int searchRound = 0;
            while (sendRunning) {
                searchRound++;

                try {

                    Logger.d(TAG, "----------------------------------");
                    Logger.d(TAG, "SSDP Scan Round = " + searchRound);
                    Logger.d(TAG, "----------------------------------");

                    // Recorded before sending so the receive tasks measure reply time from the
                    // start of the round.
                    lastSendTime = System.currentTimeMillis();

                    for (String searchTarget : searchTargets) {
                        sendSocket.sendSearch(searchTarget);
                    }

                    Thread.sleep(SEARCH_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Logger.e(TAG, "SendSSDPTask sleep failed");
                    // An interrupt, such as the one from stop's cancel(true), ends the loop
                    // instead of starting another round.
                    break;
                } catch (IOException e) {
                    Logger.e(TAG, "SendSSDPTask IOException");
                    // A send failure ends the task; sending resumes only when start submits a new
                    // one.
                    break;
                }
            }

            // Cleared on exit so that a later start() submits a new send task, unless the scanner
            // has since moved to another socket.
            if (sendSocket == socket) {
                sendRunning = false;
            }
        }
    }


    class MulticastReceiveTask implements Runnable {
        private final SsdpSocket receiveSocket = socket;

        public void run() {
            multicastRunning = true;

            while (multicastRunning) {

                SsdpServiceInstance instance = null;
                try {

                    instance = receiveSocket.receiveMulticast();

                    if (instance != null) {
                        long currTime = System.currentTimeMillis();
                        Logger.v(TAG, "SSDP multicast response time=" + Long.toString((currTime - lastSendTime)) + " for URL=" + instance.xmlUrl);

                        // The socket's instance is passed on as is, while the unicast path copies
                        // it first.
                        handleDiscovered(instance);
                    }

                } catch (IOException e) {
                    Logger.e(TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }

            if (receiveSocket == socket) {
                multicastRunning = false;
            }
        }

    }

    class UnicastReceiveTask implements Runnable {
        private final SsdpSocket receiveSocket = socket;

        public void run() {
            unicastRunning = true;

            while (unicastRunning) {


                SsdpServiceInstance lightServiceInstance = null;
                try {
                    lightServiceInstance = receiveSocket.receiveUnicast();

                    if (lightServiceInstance != null) {
                        long currTime = System.currentTimeMillis();
                        Logger.v(TAG, "SSDP unicast response time=" + Long.toString((currTime - lastSendTime)) + " for URL=" + lightServiceInstance.xmlUrl);

                        // The loader fills a new copy, not the object that receiveUnicast
                        // returned.
                        SsdpServiceInstance fullServiceInstance = new SsdpServiceInstance(lightServiceInstance);

                        handleDiscovered(fullServiceInstance);
                    }

                } catch (IOException e) {
                    Logger.e(TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }

            if (receiveSocket == socket) {
                unicastRunning = false;
            }
        }
    }
}
