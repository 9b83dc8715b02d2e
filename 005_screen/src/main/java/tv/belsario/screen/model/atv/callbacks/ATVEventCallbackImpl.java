/*
 * Turns Cast receiver sender connect and disconnect events into JSON objects and hands them to the
 * SenderConnectionCallback given at construction. Both handlers copy the sender id and user agent,
 * and add the credentials type and credentials when the launch request carries credentials data;
 * the disconnect object also carries the disconnect reason. A copy with the credentials stripped
 * is logged at verbose level. Stop-application events are only logged.
 */
package tv.belsario.screen.model.atv.callbacks;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.android.gms.cast.CredentialsData;
import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.SenderDisconnectedEventInfo;
import com.google.android.gms.cast.tv.SenderInfo;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.screen.controller.screen.base.BaseScreenController;
import tv.belsario.utils.Logger;

@SuppressLint("LongLogTag")
public class ATVEventCallbackImpl extends CastReceiverContext.EventCallback {
  private static final String LOG_TAG = "VZBSDK_ATVEventCallback";
  
  /**
   * May be null; the connect handler then builds nothing, and the disconnect handler builds and
   * logs the object but forwards nothing.
   */
  private BaseScreenController.SenderConnectionCallback senderConnectionCallback;
  
  public ATVEventCallbackImpl(BaseScreenController.SenderConnectionCallback senderConnectionCallback) {
    this.senderConnectionCallback = senderConnectionCallback;
  }
  
  public void onSenderConnected(SenderInfo senderInfo) {
    Log.i(LOG_TAG, "onSenderConnected " + senderInfo.getSenderId());
    
    // The JSON is built only when there is a callback to receive it.
    if (null != senderConnectionCallback) {
      JSONObject sender = new JSONObject();
      try {
        sender.put("senderId", senderInfo.getSenderId());
        sender.put("userAgent", senderInfo.getUserAgent());
        
        // Credentials are optional, so both credential keys are added only when credentials data
        // is present.
        CredentialsData credentialsData = senderInfo.getCastLaunchRequest().getCredentialsData();
        if (null != credentialsData) {
          sender.put("credentialsType", credentialsData.getCredentialsType());
          sender.put("credentials", credentialsData.getCredentials());
        }

        Log.v(LOG_TAG, "SenderInfo " + toLogString(sender));
      } catch (JSONException e) {
        Logger.e(LOG_TAG, "JSONException occurred while creating Sender data after Sender connected", e);
      }
    
      // Reached even after a JSONException, so the receiver may get an object holding only the
      // keys put before the failure.
      senderConnectionCallback.onSenderConnected(sender);
    }
    else {
      Log.w(LOG_TAG,  "SenderConnectionCallback is null");
    }
  }

  public void onSenderDisconnected(SenderDisconnectedEventInfo senderDisconnectedEventInfo) {
    Log.i(LOG_TAG, "onSenderDisconnected " + senderDisconnectedEventInfo.getSenderInfo().getSenderId());
    
    // Unlike the connect path, the object is built and logged even when no callback is set.
    JSONObject sender = new JSONObject();
    try {
      SenderInfo senderInfo = senderDisconnectedEventInfo.getSenderInfo();
      
      sender.put("senderId", senderInfo.getSenderId());
      sender.put("userAgent", senderInfo.getUserAgent());
      
      CredentialsData credentialsData = senderInfo.getCastLaunchRequest().getCredentialsData();
      if (null != credentialsData) {
        sender.put("credentialsType", credentialsData.getCredentialsType());
        sender.put("credentials", credentialsData.getCredentials());
      }
      // The disconnect reason is the one key the connect object does not have.
      sender.put("disconnectionReason", senderDisconnectedEventInfo.getDisconnectReason());
      
      Log.v(LOG_TAG, "SenderInfo " + toLogString(sender));
    } catch (JSONException e) {
      Logger.e(LOG_TAG, "JSONException occurred while creating Sender data after Sender disconnected", e);
    }
    
    if (null != senderConnectionCallback) {
      senderConnectionCallback.onSenderDisconnected(sender);
    }
    else {
      Log.w(LOG_TAG,  "SenderConnectionCallback is null");
    }
  }
  
  public void onStopApplication() {
    Log.i(LOG_TAG, "onStopApplication");
  }

  // Sender data for logging, without the credentials
  private static String toLogString(JSONObject sender) {
    try {
      // Re-parsing the serialized text gives an independent copy, so removing the credentials key
      // leaves the forwarded object untouched.
      JSONObject logData = new JSONObject(sender.toString());
      logData.remove("credentials");
      return logData.toString();
    } catch (JSONException e) {
      // On a parse failure the log line gets an empty payload, so the event itself is not
      // affected.
      return "";
    }
  }
}
