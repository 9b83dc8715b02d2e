/*
 * Tracks when each remote sender last sent something and decides whether any sender is still
 * present. updateSender stamps a sender with the current time and clears both warning flags.
 * areSendersPresent walks the map, notifies listeners as a sender's silence passes 40 and then 50
 * seconds, and drops senders silent for 60 seconds or more. Warnings fire only during
 * areSendersPresent calls. The flags are shared across senders, so each warning fires at most once
 * until any sender is updated.
 */
package tv.belsario.sync;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Logger;

public class SenderPresenceMonitor {

    private static final String LOG_TAG = "SenderPresenceMonitor";

    /**
     * 40s before listeners get the first warning
     */
    private static final long SENDER_WARNING_TIMEOUT_1 = 40 * 1000;

    /**
     * 50s before listeners get the second warning
     */
    private static final long SENDER_WARNING_TIMEOUT_2 = 50 * 1000;

    /**
     * 60s before we lose the sender
     */
    private static final long SENDER_PRESENCE_TIMEOUT = 60 * 1000;

    /**
     * Maps sender ID to the wall-clock time in ms of its last message. The iterator of a
     * concurrent map tolerates updates made while areSendersPresent walks it and removes entries.
     */
    private ConcurrentHashMap<String, Long> mSenderMap = new ConcurrentHashMap<>();
    private CopyOnWriteArraySet<WarningCheckListener> mWarningCheckListeners = new CopyOnWriteArraySet<>();

    /**
     * These flags are shared by all senders, not kept per sender. They are set in
     * shouldDispatchSenderWarning and cleared by any updateSender.
     */
    private boolean mFirstWarningSent;
    private boolean mSecondWarningSent;

    public SenderPresenceMonitor() {
    }

    public void updateSender(String senderID) {

        // If it's us, no.
        if (senderID.equals(ConfigManager.getInstance().getDeviceID())) return;

        long timestamp = Calendar.getInstance().getTimeInMillis();
        Logger.i(LOG_TAG, String.format("Updating sender %s ", formatSenderString(senderID, timestamp)));
        mSenderMap.put(senderID, timestamp);

        // If there is sender, reset the status
        resetSenderWarning();
    }

    public boolean areSendersPresent() {

        Iterator<Map.Entry<String, Long>> it = mSenderMap.entrySet().iterator();
        long currentTime = Calendar.getInstance().getTimeInMillis();

        while (it.hasNext()) {

            Map.Entry<String, Long> sender = it.next();
            long elapsedTime = currentTime - sender.getValue();

            // Example: a sender last seen 45 s ago gives 45000 ms and triggers the first warning.
            // A later call at 52 s triggers the second, and at 61 s the sender is removed. Only
            // one flag is set per check, so a sender first checked at 55 s gets its second warning
            // on a later call.
            if (shouldDispatchSenderWarning(elapsedTime)) notifyWarningCheckListeners();

            if (elapsedTime >= SENDER_PRESENCE_TIMEOUT) {
                Logger.i(LOG_TAG, String.format("Removing sender %s ", sender.getKey()));
                it.remove();
            }

        }

        // True when at least one sender was heard within the last 60 s; an empty map gives false.
        return !mSenderMap.isEmpty();
    }

    private boolean shouldDispatchSenderWarning(long elapsedTime) {
        if (elapsedTime >= SENDER_WARNING_TIMEOUT_1 && !mFirstWarningSent) {
            mFirstWarningSent = true;
            return true;
        }

        if (elapsedTime >= SENDER_WARNING_TIMEOUT_2 && !mSecondWarningSent) {
            mSecondWarningSent = true;
            return true;
        }

        return false;
    }

    private void resetSenderWarning() {
        mFirstWarningSent = false;
        mSecondWarningSent = false;
    }


    // Listener Set/Interface

    public interface WarningCheckListener {
        void onWarningCheck();
    }

    public void addListener(WarningCheckListener listener) {
        mWarningCheckListeners.add(listener);
    }

    public void removeListener(WarningCheckListener listener) {
        mWarningCheckListeners.remove(listener);
    }

    private void notifyWarningCheckListeners() {

        Logger.i(LOG_TAG, String.format("Notifying warning check listeners: %s %s",
                mFirstWarningSent, mSecondWarningSent));

        // CopyOnWriteArraySet iterates over a snapshot, so a listener may add or remove listeners
        // during its callback.
        for (WarningCheckListener listener : mWarningCheckListeners) {
            listener.onWarningCheck();
        }

    }

    @Override
    public String toString() {
        Iterator<Map.Entry<String, Long>> it = mSenderMap.entrySet().iterator();
        long currentTime = Calendar.getInstance().getTimeInMillis();

        StringBuilder logStr = new StringBuilder();

        logStr.append("\n-------------------------------------------------------------\n");
        logStr.append("* " + formatSenderString("Sender ID", "Elapsed time") + "\n");
        logStr.append("-------------------------------------------------------------\n");

        while (it.hasNext()) {
            Map.Entry<String, Long> sender = it.next();
            long elapsedTime = currentTime - sender.getValue();

            // Elapsed time is shown in whole seconds, truncated by integer division. The newline
            // is part of the time column text.
            logStr.append("* " + formatSenderString(sender.getKey(), (elapsedTime / 1000) + "\n"));
        }

        logStr.append("-------------------------------------------------------------\n");
        return logStr.toString();
    }

    private String formatSenderString(String senderID, long elapsedTime) {
        return formatSenderString(senderID, String.valueOf(elapsedTime));
    }

    private String formatSenderString(String senderID, String elapsedTime) {
        // Right-aligns the ID in a field at least 16 characters wide, followed by the time column.
        return String.format("%16s %s", senderID, elapsedTime);
    }
}
