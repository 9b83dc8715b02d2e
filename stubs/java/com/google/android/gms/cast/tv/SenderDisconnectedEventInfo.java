/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv;

/** A sender that left, with the reason code it left with. */
public class SenderDisconnectedEventInfo {

    private final SenderInfo senderInfo;
    private final int disconnectReason;

    public SenderDisconnectedEventInfo(SenderInfo senderInfo, int disconnectReason) {
        this.senderInfo = senderInfo;
        this.disconnectReason = disconnectReason;
    }

    public SenderInfo getSenderInfo() {
        return senderInfo;
    }

    public int getDisconnectReason() {
        return disconnectReason;
    }
}
