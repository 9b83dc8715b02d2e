/*
 * Builds the TV's channel with SyncChannelFactory, unwraps the transport channel inside its
 * BaseChannelExtension wrapper, and drives that transport directly. It feeds the transport
 * presence events and received messages, then checks what the outer channel exposes. Members and
 * presence callbacks come from parsed PubNub presence JSON. With FILTER_MESSAGES_FROM_SELF set, a
 * message carrying the TV's own device id must not reach a receiver.
 */
package tv.belsario.sync;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.BaseChannelExtension;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.model.PresenceEvent;
import tv.belsario.sync.channel.model.PresenceEventResult;
import tv.belsario.sync.member.MemberInfo;
import tv.belsario.sync.member.MemberType;
import tv.belsario.sync.message.SyncMessageX;
import tv.belsario.utils.UtilsManager;

/**
 * The TV's channel from SyncChannelFactory.createPubnubChannelForTV: its members, kept from PubNub
 * presence events as the transport hands them over, and its filter of the TV's own messages.
 */
@RunWith(RobolectricTestRunner.class)
public class TvChannelTest {

    /**
     * A minimal PubNub presence event with a fixed occupancy of 1; callers add "data" for member
     * state.
     */
    private static JSONObject event(String action, String uuid) throws Exception {
        return new JSONObject().put("action", action).put("uuid", uuid).put("occupancy", 1);
    }

    @Test
    public void joinsAndLeavesKeepTheMembersAndReachTheCallback() throws Exception {
        SyncChannelConfig config = new SyncChannelConfig();
        config.setChannelId("channel-1");
        BaseChannel channel = SyncChannelFactory.createPubnubChannelForTV(config);
        BaseChannel transport = ((BaseChannelExtension) channel).getBaseChannel();
        List<PresenceEventResult> heard = new ArrayList<>();
        channel.setPresenceCallback(heard::add);

        // Only phone-a carries state data, which is expected to give its friendly name and
        // ANDROID_MOBILE type.
        JSONObject phoneJoin = event("join", "phone-a").put("data", new JSONObject()
                .put("REMOTE_FRIENDLY_NAME", "Ann's phone").put("REMOTE_DEVICE_TYPE", "android_mobile"));
        // The seven events are joins for phone-a, phone-b and tv-self, phone-b's state change and
        // leave, then phone-c's join and timeout. "tv-self" is also passed to fromPresenceMessage
        // as the TV's own uuid. Five callbacks are expected, so two events reach no callback. Only
        // phone-a remains a member, and phone-c's timeout arrives as a LEAVE.
        for (JSONObject e : new JSONObject[] {phoneJoin, event("join", "phone-b"), event("join", "tv-self"),
                event("state-change", "phone-b"), event("leave", "phone-b"), event("join", "phone-c"),
                event("timeout", "phone-c")}) {
            PresenceEventResult result = PresenceEventResult.fromPresenceMessage(e, "tv-self");
            // A null result is not handed to the transport.
            if (result != null) {
                transport.onPresenceChanged(result);
            }
        }

        List<MemberInfo> members = channel.getMembers();
        assertEquals(1, members.size());
        assertEquals("phone-a", members.get(0).getDeviceId());
        assertEquals("Ann's phone", members.get(0).getFriendlyName());
        assertEquals(MemberType.ANDROID_MOBILE, members.get(0).getMemberType());
        assertEquals(5, heard.size());
        assertEquals(PresenceEvent.LEAVE, heard.get(4).getEvent());
        assertEquals("phone-c", heard.get(4).getMember().getDeviceId());
    }

    @Test
    public void channelFilteringMessagesFromSelfDropsTheTvsOwnEcho() {
        UtilsManager.init(RuntimeEnvironment.getApplication());
        SyncChannelConfig config = new SyncChannelConfig();
        config.setChannelId("channel-1");
        // Without this strategy the test's own-id message would have nothing to drop it.
        config.setSenderFilteringStrategy(SyncChannelConfig.SenderFilteringStrategy.FILTER_MESSAGES_FROM_SELF);
        BaseChannel channel = SyncChannelFactory.createPubnubChannelForTV(config);
        BaseChannel transport = ((BaseChannelExtension) channel).getBaseChannel();
        List<String> heard = new ArrayList<>();
        channel.addReceiver(message -> heard.add(message.getHeader().senderID));

        // Both messages use tx 1 and differ only in sender, so the sender alone decides that only
        // phone-a's message reaches the receiver.
        for (String sender : new String[] {IDUtils.getMyDeviceID(), "phone-a"}) {
            SyncMessageX message = new SyncMessageX();
            message.getHeader().senderID = sender;
            message.getHeader().tx = 1;
            transport.onReceive(message);
        }

        assertEquals(Collections.singletonList("phone-a"), heard);
    }
}
