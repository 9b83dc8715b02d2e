/*
 * Launches each of the two activities in turn with a PLAY action intent whose guid extra is the
 * activity's simple name. It then checks that the adapter's onStart saw one start per launch, in
 * launch order, at position 0.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * The launcher's PLAY intent with a video (its guid) to the SDK's launch activities starts the video
 * through the app adapter, by ScreenController.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioActivityTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    @Test
    public void playIntentWithAVideoStartsItThroughTheAppAdapter() {
        List<String> started = new CopyOnWriteArrayList<>();
        sdk.initialize(new BelsarioAppAdapter() {
            @Override
            public void onStart(VideoInfo video, long positionInMillis) {
                started.add(video.getGUID() + "@" + positionInMillis);
            }
        });

        // Each activity's simple name doubles as the guid, so the assertion shows which launch
        // started which video.
        Class<?>[] activities = {BelsarioActivity.class, LauncherActivity.class};
        for (Class<?> activity : activities) {
            Intent play = new Intent("tv.belsario.screen.PLAY").setClass(RuntimeEnvironment.getApplication(), activity)
                    .putExtra("guid", activity.getSimpleName());
            Robolectric.buildActivity(activity.asSubclass(Activity.class), play).setup();
            // Runs the main looper for about 200 ms so the start reaches the adapter before the
            // next launch.
            sdk.idle(200);
        }
        assertEquals(List.of("BelsarioActivity@0", "LauncherActivity@0"), started);
    }
}
