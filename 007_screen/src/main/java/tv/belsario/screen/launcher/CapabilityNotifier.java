/*
 * Announces the app's play capability to the launcher package named in the intent, by broadcast.
 * enableAmazonLauncher stores the partner id and display name in static fields and turns the flag
 * on. notifyCapabilities then builds the capabilities intent from that static state, and it sends
 * nothing until the flag is set.
 */
package tv.belsario.screen.launcher;

import android.content.Context;
import android.content.Intent;

public class CapabilityNotifier {

    public static boolean AmazonLauncherEnabled = false;

    public static String PartnerID = null;
    public static String DisplayName = null;

    public static final String DATA_EXTRA_NAME = "guid";

    /**
     * Fields are set before broadcasting because notifyCapabilities reads them straight from
     * the static state.
     */
    public static void enableAmazonLauncher(Context context, String partnerID, String displayName) {
        AmazonLauncherEnabled = true;

        PartnerID = partnerID;
        DisplayName = displayName;

        notifyCapabilities(context);
    }

    public static void notifyCapabilities(Context context) {
        // Does nothing until enableAmazonLauncher has run, and later calls re-send the same stored
        // values.
        if (AmazonLauncherEnabled) {
            Intent intent = new Intent();
            intent.setPackage("com.amazon.tv.launcher");
            intent.setAction("com.amazon.device.CAPABILITIES");

            intent.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", "tv.belsario.screen.PLAY");
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", context.getPackageName());
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", "tv.belsario.screen.BelsarioActivity");

            intent.putExtra("amazon.intent.extra.PARTNER_ID", PartnerID);
            intent.putExtra("amazon.intent.extra.DISPLAY_NAME", DisplayName);
            // Gives the launcher the extra name, guid, under which the play intent carries its
            // data.
            intent.putExtra("amazon.intent.extra.DATA_EXTRA_NAME", DATA_EXTRA_NAME);
            context.sendBroadcast(intent);
        }
    }
}
