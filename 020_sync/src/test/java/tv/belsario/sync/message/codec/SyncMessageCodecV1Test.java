/*
 * Decodes hand-built wire JSON with the SyncMessageCodecV1 singleton and checks the typed message
 * chosen by the command's name and namespace. An "olleh" in namespace "video" becomes an
 * OllehMessage, "event" becomes a SyncMessageEvent, and "x" in a custom namespace becomes a
 * SyncMessageX. The event and x messages are then encoded again, and their bodies are checked to
 * carry the same data back in the same wire fields.
 */
package tv.belsario.sync.message.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.sync.member.MemberInfo;
import tv.belsario.sync.member.MemberType;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.SyncMessageX;
import tv.belsario.utils.UtilsManager;

/**
 * Decoding the wire form into sync messages, and encoding the ones the TV sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncMessageCodecV1Test {

    /**
     * The same shared codec serves both tests.
     */
    private final SyncMessageCodecV1 codec = SyncMessageCodecV1.getInstance();

    @Before
    public void setUp() {
        UtilsManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The header has sender "phone-1", tx 3 and session "s1"; the body has version 1 and a "req"
     * command with no param.
     */
    private static JSONObject message(String name, String ns) throws Exception {
        JSONObject h = new JSONObject().put("id", "phone-1").put("tx", 3).put("ss", "s1");
        JSONObject cmd = new JSONObject().put("ns", ns).put("name", name).put("type", "req");
        return new JSONObject().put("h", h).put("b", new JSONObject().put("vers", 1).put("cmd", cmd));
    }

    @Test
    public void ollehReadsTheVideoStatusFromVstatus() throws Exception {
        // The video status is expected from vstatus: GUID from "id", status from "st", and
        // position from "po".
        JSONObject jMsg = message("olleh", "video");
        jMsg.getJSONObject("b")
                .put("hstatus", new JSONObject().put("id", "phone-1").put("vip", true))
                .put("vstatus", new JSONObject().put("id", "video-9").put("st", "PLAYING").put("po", 42));

        OllehMessage olleh = (OllehMessage) codec.decode(jMsg);

        assertEquals("video-9", olleh.getGUID());
        assertEquals("PLAYING", olleh.getVideoStatus());
        assertEquals(42, olleh.getVideoPosition());
    }

    @Test
    public void eventsAndNamespacedMessagesKeepTheirDataBothWays() throws Exception {
        JSONObject jEvent = message("event", "video");
        // Sender details come from the header's ssinfo, and "ios" is expected to map to
        // MemberType.IOS.
        jEvent.getJSONObject("h").put("ssinfo",
                new JSONObject().put("REMOTE_FRIENDLY_NAME", "Kitchen phone").put("REMOTE_DEVICE_TYPE", "ios"));
        // einfo's "type" becomes the event name and its "data" object becomes the event data.
        jEvent.getJSONObject("b").put("einfo", new JSONObject().put("type", "score").put("data", new JSONObject().put("goals", 2)));
        JSONObject jX = message("x", "game.ns");
        jX.getJSONObject("b").put("payload", new JSONObject().put("move", "e4"));

        // Decoding is expected to return these concrete types, so a wrong type choice fails here
        // with a ClassCastException.
        SyncMessageEvent event = (SyncMessageEvent) codec.decode(jEvent);
        SyncMessageX x = (SyncMessageX) codec.decode(jX);

        assertEquals("score", event.getEventName());
        assertEquals(2, event.getEventData().getInt("goals"));
        MemberInfo sender = event.getSender();
        assertEquals("phone-1", sender.getDeviceId());
        assertEquals("Kitchen phone", sender.getFriendlyName());
        assertEquals(MemberType.IOS, sender.getMemberType());
        assertEquals("game.ns", x.getNamespace());
        assertEquals("e4", x.getPayload().getString("move"));

        // encode returns the whole message, so only its body "b" is read.
        JSONObject sentEvent = codec.encode(event).getJSONObject("b");
        JSONObject sentX = codec.encode(x).getJSONObject("b");
        assertEquals("score", sentEvent.getJSONObject("einfo").getString("type"));
        assertEquals(2, sentEvent.getJSONObject("einfo").getJSONObject("data").getInt("goals"));
        assertEquals("game.ns", sentX.getJSONObject("cmd").getString("ns"));
        assertEquals("x", sentX.getJSONObject("cmd").getString("name"));
        assertEquals("e4", sentX.getJSONObject("payload").getString("move"));
        // The decoded x had no param, and encoding is expected to leave the key out instead of
        // adding an empty one.
        assertFalse(sentX.getJSONObject("cmd").has("param"));
    }
}
