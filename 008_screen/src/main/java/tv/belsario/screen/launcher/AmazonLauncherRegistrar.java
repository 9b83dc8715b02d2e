/*
 * Stores a partner id and display name in static fields, then broadcasts a capabilities intent to
 * the launcher package naming this app's play action and activity. register must run first,
 * because sendCapabilitiesBroadcast does nothing until the registered flag is set.
 */
package tv.belsario.screen.launcher;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class for enabling content launch from Amazon Launcher.
 */
public class AmazonLauncherRegistrar
{
    /**
     * The launcher is told to pass the content id under this extra key, so the play activity must
     * read it by the same name.
     */
    public static final String GUID_EXTRA_NAME = "guid";

    /**
     * Nothing shown resets this to false.
     */
    public static boolean registered = false;
    public static String partnerId = null;
    public static String displayName = null;

    /**
     * Setup the capability broadcast so that the launch intents can be delivered by Amazon Launcher
     */
    public static void register(Context context, String partnerId, String displayName)
    {
        // Set before sending, since the broadcast checks this flag.
        registered = true;
        AmazonLauncherRegistrar.partnerId = partnerId;
        AmazonLauncherRegistrar.displayName = displayName;
        sendCapabilitiesBroadcast(context);
    }

    /**
     * Resends the stored values on each call after register.
     */
    public static void sendCapabilitiesBroadcast(Context context)
    {
        if (registered)
        {
            Intent intent = new Intent();
            // Limits delivery to the launcher package alone.
            intent.setPackage("com.amazon.tv.launcher");
            intent.setAction("com.amazon.device.CAPABILITIES");
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", "tv.belsario.screen.PLAY");
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", context.getPackageName());
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", "tv.belsario.screen.BelsarioActivity");
            intent.putExtra("amazon.intent.extra.PARTNER_ID", AmazonLauncherRegistrar.partnerId);
            intent.putExtra("amazon.intent.extra.DISPLAY_NAME", AmazonLauncherRegistrar.displayName);
            intent.putExtra("amazon.intent.extra.DATA_EXTRA_NAME", GUID_EXTRA_NAME);
            context.sendBroadcast(intent);
        }
    }
}
