/*
 * A Robolectric test that enables the launcher integration, then broadcasts the launcher's
 * capability request. It checks that exactly one capabilities broadcast answers it, naming the
 * play activity, action, partner id and extra name.
 */
package tv.belsario.screen.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's capability request, sent as a broadcast, reaches the receiver the manifest declares
 * and is answered with the capabilities broadcast naming the activity that plays.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilityRequestReceiverTest {

    @Test
    public void aCapabilityRequestIsAnsweredWithTheCapabilities() {
        Application app = RuntimeEnvironment.getApplication();
        CapabilityNotifier.enableAmazonLauncher(app, "partner-1", "Test App"); // as the host app does
        // Broadcasts sent during setup are cleared, so only the answer to the request is counted.
        shadowOf(app).clearBroadcastIntents();

        app.sendBroadcast(new Intent("com.amazon.device.REQUEST_CAPABILITIES"));
        // Idling the main looper delivers the request to the receiver and lets its answer be sent.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> answers = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.amazon.device.CAPABILITIES".equals(i.getAction())).collect(Collectors.toList());
        // One request gives exactly one answer, not one per registered receiver.
        assertEquals(1, answers.size());
        Intent answer = answers.get(0);
        // The answer is addressed to the launcher's package rather than broadcast to every app.
        assertEquals("com.amazon.tv.launcher", answer.getPackage());
        assertEquals("tv.belsario.screen.BelsarioActivity",
                answer.getStringExtra("amazon.intent.extra.PLAY_INTENT_CLASS"));
        assertEquals("tv.belsario.screen.PLAY", answer.getStringExtra("amazon.intent.extra.PLAY_INTENT_ACTION"));
        assertEquals("partner-1", answer.getStringExtra("amazon.intent.extra.PARTNER_ID"));
        // The extra name "guid" tells the launcher which intent extra will carry the video id.
        assertEquals("guid", answer.getStringExtra("amazon.intent.extra.DATA_EXTRA_NAME"));
    }
}
