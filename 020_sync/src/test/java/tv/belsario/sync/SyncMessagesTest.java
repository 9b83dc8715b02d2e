/*
 * Checks that SyncMessages builders and getters agree on the wire form. It covers the body's
 * version and command fields, a hello status added to a body and read back, and a header plus body
 * joined into a message that isValid accepts, with its sender id matching ConfigManager's device
 * id.
 */
package tv.belsario.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.UtilsManager;

/**
 * Building the {h:{id,tx,ss},b:{vers:1,cmd:{ns,name,type,param},...}} wire form with SyncMessages.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncMessagesTest {

    @Test
    public void bodyCarriesVersionAndCommand() throws Exception {
        // The param is passed as the string "1500" and is expected back as the same string.
        JSONObject body = SyncMessages.createBodyWithCmd("video", "seek", "req", "1500");

        assertEquals(1, body.getInt("vers"));
        assertEquals("video", SyncMessages.getCmdNS(body));
        assertEquals("seek", SyncMessages.getCmdName(body));
        assertEquals("req", SyncMessages.getCmdType(body));
        assertEquals("1500", SyncMessages.getCmdParam(body));

        // A null argument leaves its key out.
        JSONObject noParam = SyncMessages.createBodyWithCmd("video", "play", "req", null);
        // The key is absent, not present with a null value.
        assertFalse(noParam.getJSONObject("cmd").has("param"));
    }

    @Test
    public void helloStatusIsAddedToTheBodyAndReadBack() throws Exception {
        SyncMessages.HelloStatus status = new SyncMessages.HelloStatus();
        status.id = "tv-1";
        status.type = "SCREEN";
        // vip is set as the string "true" and is read back as a string.
        status.vip = "true";
        JSONObject body = SyncMessages.addHelloStatus(
                SyncMessages.createBodyWithCmd("video", "hello", "rsp", "tv-1"), status);

        SyncMessages.HelloStatus read = SyncMessages.getHelloStatus(body);
        assertEquals("tv-1", read.id);
        assertEquals("SCREEN", read.type);
        assertEquals("true", read.vip);
    }

    @Test
    public void messageOfHeaderAndBodyIsValid() throws Exception {
        // Only this test builds a header, and it calls UtilsManager.init before doing so.
        UtilsManager.init(RuntimeEnvironment.getApplication());
        // The header gets tx 7 and session "session-1". The sender id is not passed in; it is
        // expected to come out as ConfigManager's device id.
        JSONObject message = SyncMessages.createMessage(SyncMessages.createHeader(7, "session-1"),
                SyncMessages.createBodyWithCmd("video", "status", "upd", "NONE"));

        assertTrue(SyncMessages.isValid(message));
        assertEquals(ConfigManager.getInstance().getDeviceID(), SyncMessages.getSenderID(message));
        assertEquals(7, SyncMessages.getTXID(message));
        assertEquals("session-1", SyncMessages.getSessionID(message));
        assertEquals("status", SyncMessages.getCmdName(SyncMessages.getBody(message)));
    }
}
