/*
 * Responds to every broadcast it receives by calling CapabilityNotifier.notifyCapabilities with
 * the given context, without reading the intent's action or extras.
 */
package tv.belsario.screen.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CapabilityRequestReceiver extends BroadcastReceiver {

    private static final String TAG = CapabilityRequestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread, so this call must finish quickly.
        CapabilityNotifier.notifyCapabilities(context);
    }
}
