/*
 * Feeds hand-built channel messages to SyncHeaderProcessor.processChannelMsg and records, in
 * arrival order, every body the processor passes on to its body processor. The first test mixes
 * invalid inputs with one valid message and expects only that one through. The second traces which
 * transaction ids pass per sender and session, and which forwarded bodies carry the NEW_ID_SS
 * flag.
 */
package tv.belsario.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.utils.UtilsManager;

/**
 * Incoming messages through SyncHeaderProcessor.processChannelMsg: what reaches the body processor.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncHeaderProcessorTest {

    private SyncHeaderProcessor processor;
    private final List<JSONObject> received = new ArrayList<>();

    @Before
    public void setUp() {
        UtilsManager.init(RuntimeEnvironment.getApplication());
        processor = new SyncHeaderProcessor();
        // Swaps in the list's add method as the body processor, so received holds exactly the
        // forwarded bodies, in order.
        processor.mSyncBodyProcessor = received::add;
    }

    /**
     * Gives {h:{id,tx,ss}, b:<body>}, where the body's command is in namespace "video", of type
     * "req", with param "NONE".
     */
    private static JSONObject message(String id, int tx, String ss, String name) throws Exception {
        JSONObject h = new JSONObject().put("id", id).put("tx", tx).put("ss", ss);
        return new JSONObject().put("h", h).put("b", SyncMessages.createBodyWithCmd("video", name, "req", "NONE"));
    }

    /**
     * Joins the command names with spaces; with nothing received it gives "".
     */
    private String namesReceived() {
        StringBuilder names = new StringBuilder();
        for (JSONObject body : received) {
            names.append(SyncMessages.getCmdName(body)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void invalidMessagesNeverReachTheBodyProcessor() throws Exception {
        // The first six inputs are expected to be dropped: no session id, body version 2, a hello
        // whose hstatus type is SCREEN, sender "firetv-1", no header at all, and text that is not
        // JSON.
        JSONObject noSession = message("phone", 1, "s1", "play");
        noSession.getJSONObject("h").remove("ss");
        JSONObject wrongVersion = message("phone", 2, "s1", "play");
        wrongVersion.getJSONObject("b").put("vers", 2);
        JSONObject fromScreen = message("phone", 3, "s1", "hello");
        fromScreen.getJSONObject("b").put("hstatus", new JSONObject().put("type", "SCREEN"));

        processor.processChannelMsg(noSession);
        processor.processChannelMsg(wrongVersion);
        processor.processChannelMsg(fromScreen);
        processor.processChannelMsg(message("firetv-1", 4, "s1", "play"));
        processor.processChannelMsg(new JSONObject().put("b", SyncMessages.createBodyWithCmd("video", "play", "req", "NONE")));
        processor.processChannelMsg("not json");
        processor.processChannelMsg(message("phone", 5, "s1", "pause"));

        assertEquals("pause", namesReceived());
    }

    @Test
    public void repeatedTxIdsAreDroppedPerSenderSession() throws Exception {
        // For phone/s1, tx 5 passes, then 5 again and 3 are dropped and 6 passes. New session s2
        // and new sender "other" pass at tx 1. Tx 0 passes despite being below 6, and then tx 1
        // passes after it.
        processor.processChannelMsg(message("phone", 5, "s1", "play"));
        processor.processChannelMsg(message("phone", 5, "s1", "pause"));   // same tx
        processor.processChannelMsg(message("phone", 3, "s1", "seek"));    // older tx
        processor.processChannelMsg(message("phone", 6, "s1", "stop"));
        processor.processChannelMsg(message("phone", 1, "s2", "mute"));    // new session
        processor.processChannelMsg(message("other", 1, "s1", "vol_up"));  // other sender
        processor.processChannelMsg(message("phone", 0, "s1", "vol_down")); // counter restart
        processor.processChannelMsg(message("phone", 1, "s1", "status"));

        assertEquals("play stop mute vol_up vol_down status", namesReceived());
        // Only the first message of each sender session is flagged as new.
        assertTrue(received.get(0).optBoolean("NEW_ID_SS"));
        // The list is play, stop, mute, vol_up, vol_down. Index 1 is stop, which follows play in
        // phone/s1. Index 4 is vol_down, which stays unflagged although its tx 0 restarted the
        // counter.
        assertFalse(received.get(1).optBoolean("NEW_ID_SS"));
        assertTrue(received.get(2).optBoolean("NEW_ID_SS"));
        assertTrue(received.get(3).optBoolean("NEW_ID_SS"));
        assertFalse(received.get(4).optBoolean("NEW_ID_SS"));
    }
}
