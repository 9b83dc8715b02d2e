/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv;

import android.content.Context;

import com.google.android.gms.cast.tv.media.MediaManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide receiver context: null from getInstance until initInstance has run. Holds the
 * registered event callbacks and one MediaManager; start and stop only switch the started flag.
 */
public class CastReceiverContext {

    private static CastReceiverContext instance;

    private final Context context;
    private final MediaManager mediaManager = new MediaManager();
    private final List<EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    private boolean started;

    private CastReceiverContext(Context context) {
        this.context = context;
    }

    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            instance = new CastReceiverContext(context);
        }
    }

    public static synchronized CastReceiverContext getInstance() {
        return instance;
    }

    public void registerEventCallback(EventCallback eventCallback) {
        if (eventCallback != null && !eventCallbacks.contains(eventCallback)) {
            eventCallbacks.add(eventCallback);
        }
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Base of the callbacks that hear about senders; the callers add their own handlers. */
    public abstract static class EventCallback {
    }
}
