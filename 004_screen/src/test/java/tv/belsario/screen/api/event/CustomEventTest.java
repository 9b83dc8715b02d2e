/*
 * Tests both routes a custom event from the phone can take, and the route a reply takes back out.
 * An event type with a registered handler goes to that handler alone. Any other type, or a type
 * whose only handler was unregistered, goes to the app adapter's onEvent. The first test's handler
 * answers by sending an event, so the same test also checks the message the TV publishes. Events
 * are collected in CopyOnWriteArrayList instances so callbacks can add to them while the test
 * reads them.
 */
package tv.belsario.screen.api.event;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.screen.SdkTestHarness;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;

/**
 * Custom events both ways, from the phone's event message through SyncController, ScreenController and
 * BelsarioEventManager to the app's handler or app adapter, and from sendEventWithName out to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomEventTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    @Test
    public void handlerGetsItsEventAndAnswersTheAppAdapterGetsTheRest() throws Exception {
        // Adapter and handler deliveries are kept in separate lists, so the final counts show that
        // each event reached exactly one target.
        List<CustomEvent> toAdapter = new CopyOnWriteArrayList<>();
        List<CustomEvent> toHandler = new CopyOnWriteArrayList<>();
        // The adapter overrides only onEvent, which is where events with no handler for their type
        // end up.
        sdk.start(new BelsarioAppAdapter() {
            @Override
            public void onEvent(@NonNull CustomEvent event) {
                toAdapter.add(event);
            }
        });
        BelsarioEventManager events = Belsario.getInstance().getEventManager();
        // The handler is registered after start and echoes the event's data back as "test.pong".
        // That echo is the message awaited below.
        events.registerForEvent("test.ping", event -> {
            toHandler.add(event);
            events.sendEventWithName("test.pong", event.getEventData());
        });

        sdk.phoneEvent("test.ping", new JSONObject().put("n", 1));
        // Waits for the first TV message whose body carries "einfo", meaning the outgoing event
        // rather than any hello or other traffic.
        JSONObject pong = sdk.awaitTv(m -> m.optJSONObject("b").has("einfo")).getJSONObject("b");
        assertEquals("event req", pong.getJSONObject("cmd").getString("name") + " " + pong.getJSONObject("cmd").getString("type"));
        assertEquals("test.pong", pong.getJSONObject("einfo").getString("type"));
        assertEquals(1, pong.getJSONObject("einfo").getJSONObject("data").getInt("n"));
        // The sender's device id on the delivered CustomEvent must be the harness's phone id,
        // which shows that the sender info was carried through.
        assertEquals(SdkTestHarness.PHONE, toHandler.get(0).getSenderInfo().getDeviceId());

        sdk.phoneEvent("test.other", new JSONObject().put("n", 2));
        // Polls at most 100 times with 50 ms of idling each, about 5 s, before the assertions read
        // index 0.
        for (int i = 0; i < 100 && toAdapter.isEmpty(); i++) {
            sdk.idle(50);
        }
        assertEquals("test.other", toAdapter.get(0).getEventType());
        assertEquals(2, toAdapter.get(0).getEventData().getInt("n"));
        // One entry in each list proves that "test.ping" never reached the adapter and
        // "test.other" never reached the handler.
        assertEquals(1, toHandler.size());
        assertEquals(1, toAdapter.size());
    }

    @Test
    public void anEventWhoseOnlyHandlerIsUnregisteredGoesToTheAppAdapter() throws Exception {
        List<CustomEvent> toAdapter = new CopyOnWriteArrayList<>();
        sdk.start(new BelsarioAppAdapter() {
            @Override
            public void onEvent(@NonNull CustomEvent event) {
                toAdapter.add(event);
            }
        });
        BelsarioEventManager events = Belsario.getInstance().getEventManager();
        // The no-op body does not matter. Unregistering needs the same instance that was
        // registered.
        BelsarioEventHandler handler = event -> { };
        events.registerForEvent("test.ping", handler);
        events.unregisterForEvent("test.ping", handler);

        sdk.phoneEvent("test.ping", new JSONObject().put("n", 3));
        sdk.until(() -> !toAdapter.isEmpty());
        assertEquals(1, toAdapter.size());
        assertEquals("test.ping", toAdapter.get(0).getEventType());
    }
}
