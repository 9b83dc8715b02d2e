/*
 * Answers any broadcast it receives by passing its context to
 * AmazonLauncher.broadcastCapabilities, without checking the intent's action or extras.
 */
package tv.belsario.screen.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CapabilityRequestReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = CapabilityRequestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AmazonLauncher.broadcastCapabilities(context);
    }
}
