package tv.belsario.screen.extended.api;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent;
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo;
import tv.belsario.screen.x.api.model.message.BelsarioXMessage;
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType;
import tv.belsario.screen.x.api.model.state.BelsarioXState;
import tv.belsario.utils.ICommandCallback;

public interface BelsarioXSession {

    /**
     * Returns the current [BelsarioXState] of the session.
     *
     */
    @NotNull
    BelsarioXState getState();

    /**
     * Returns the current members of the BelsarioX [BelsarioXSession].
     *
     */
    @NotNull
    List<BelsarioDevice> getMembers();

    /**
     * Connects the session to the given user device.
     *
     * @param connectionType The connection type to use for the BelsarioX
     * [BelsarioXSession].
     * @param userDeviceId The [String] id of the device to connect to.
     * @param completion A [Function2] to be notified of connection events.
     *
     * @see BelsarioXConnectionType
     *
     */
    void connect(
            @NotNull BelsarioXConnectionType connectionType,
            @NotNull String userDeviceId,
            @NotNull Function2<? super BelsarioXConnectionEvent, ? super BelsarioXConnectionEventInfo, Unit> completion
    );

    /**
     * Disconnects from the BelsarioX session that is currently connected.
     *
     */
    void disconnect();

    /**
     * Sends a message over the session.
     *
     * @param belsarioXMessage The [BelsarioXMessage] payload to be sent.
     * @param completion ICommandCallback to be notified of the result of the send.
     *
     * @see BelsarioXMessage
     * @see ICommandCallback
     *
     */
    void send(@NotNull BelsarioXMessage belsarioXMessage, @NotNull ICommandCallback<Unit> completion);

    /**
     * Registers a listener for messages received over the session.
     *
     * @param belsarioXMessage A [BelsarioXMessage] listener to be notified when a
     * message is received.
     *
     * @see BelsarioXMessage
     *
     */
    void receive(@NotNull Function1<? super BelsarioXMessage, Unit> belsarioXMessage);
}
