/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv;

/** A connected sender: its id, user agent and the launch request it sent. */
public class SenderInfo {

    private final String senderId;
    private final String userAgent;
    private final CastLaunchRequest castLaunchRequest;

    public SenderInfo(String senderId, String userAgent, CastLaunchRequest castLaunchRequest) {
        this.senderId = senderId;
        this.userAgent = userAgent;
        this.castLaunchRequest = castLaunchRequest;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public CastLaunchRequest getCastLaunchRequest() {
        return castLaunchRequest;
    }
}
