package tv.belsario.screen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.belsario.screen.SdkTestHarness.APP_ID;
import static tv.belsario.screen.SdkTestHarness.CHANNEL;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tv.belsario.screen.SdkTestHarness;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.factory.InitBuilder;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.screen.ssdp.SsdpIdManager;
import tv.belsario.screen.ssdp.SsdpServiceInstance;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/**
 * The SDK's start from Belsario.initialize as a host app calls it, against the harness's config service, the TV's
 * DIAL service (SSDP and device description) and PubNub service, all on 127.0.0.1.
 * The SSDP address setting (127.0.0.1) names the TV's own address, so that DIAL service is its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioInitTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    /** The first PubNub call whose path starts with the prefix, or "". */
    private String pubnubCall(String prefix) {
        return sdk.pubnubCalls.stream().filter(c -> c.startsWith(prefix)).findFirst().orElse("");
    }

    @Test
    public void startWaitsForTheForegroundThenReachesConfigOwnDialServiceChannelAndHello() throws Exception {
        Belsario belsario = Belsario.getInstance();

        // In the background (no activity started) the start waits.
        sdk.initialize(new BelsarioAppAdapter());
        InitState state = belsario.getSdkState();
        assertTrue(state.isInitialized());
        assertEquals(BaseAppStateMonitor.AppState.BACKGROUND, state.getInitTriggerAppState());
        assertEquals(0, state.getInitExecutionTimestamp());
        assertEquals(0, sdk.pubnubCalls.size());

        // The first activity brings the app to the foreground: config, self-discovery, channel, hello.
        sdk.startActivity();
        sdk.awaitActive();
        assertEquals(BaseAppStateMonitor.AppState.FOREGROUND, state.getInitExecutionAppState());
        assertTrue(ScreenController.getInstance().isSdkActive());

        AtomicReference<SsdpServiceInstance> device = new AtomicReference<>();
        SsdpIdManager.getInstance().getDeviceAsync(device::set);
        assertEquals("Test TV", device.get().friendlyName);
        assertFalse(sdk.pubnubCalls.toString(), pubnubCall("/v2/subscribe/sub/" + CHANNEL).isEmpty());
        assertTrue(pubnubCall("/publish/pub/sub/0/" + CHANNEL + "/0/").contains("hello"));

        // A second start is refused and counted; the running SDK stays as it is.
        belsario.initialize(RuntimeEnvironment.getApplication(), APP_ID, new BelsarioAppAdapter(),
                sdk.options(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL));
        assertEquals(1, state.getDuplicateInitCount());
        assertTrue(ScreenController.getInstance().isSdkActive());
    }

    @Test
    public void loggingSwitchesApplyAtTheNextInit() {
        Belsario belsario = Belsario.getInstance();
        String sdkLine = "VZBSDK_EventManager"; // a debug line of every init
        for (boolean verbose : new boolean[] {false, true}) {
            if (verbose) {
                belsario.enableVerboseLogging();
            } else {
                belsario.disableLogging();
            }
            // A fresh start (as in a new process) that stays in the background with its own monitor.
            InitBuilder builder = new InitBuilder();
            builder.setAppStateMonitor(new AppStateMonitor());
            belsario.setCore(builder.create());
            ShadowLog.clear();
            belsario.initialize(RuntimeEnvironment.getApplication(), APP_ID, new BelsarioAppAdapter(),
                    sdk.options(verbose ? BelsarioOptions.LoggingPreference.DISABLE
                            : BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL));
            assertEquals(verbose ? 1 : 0, ShadowLog.getLogsForTag(sdkLine).size());
        }
    }
}
