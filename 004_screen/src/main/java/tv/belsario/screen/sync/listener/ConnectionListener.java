/*
 * Callbacks for reporting connection success or failure, disconnection with an error, and sender
 * messages, data and activity changes.
 */
package tv.belsario.screen.sync.listener;

import org.json.JSONObject;

import tv.belsario.utils.BelsarioError;

public interface ConnectionListener {
    void onConnectionSuccess();
    void onConnectionFailure(BelsarioError error);
    void onDisconnection(BelsarioError error);
    void onSenderMessage(JSONObject data);
    void onSendersActive();
    void onSenderData(JSONObject data);
    void onSendersInactive();
}
