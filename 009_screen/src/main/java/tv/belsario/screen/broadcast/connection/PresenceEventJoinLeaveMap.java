/*
 * Turns a PresenceEvent into a case number by reading this array at the constant's ordinal.
 */
package tv.belsario.screen.broadcast.connection;

import tv.belsario.screen.api.session.model.presence.PresenceEvent;

/* Maps presence event ordinals to switch case indices. */
public final class PresenceEventJoinLeaveMap {
    /**
     * Sized to the constant count, so every ordinal is in range; entries not set below stay 0.
     */
    public static final int[] $SwitchMap$tv$belsario$screen$api$session$model$presence$PresenceEvent = new int[PresenceEvent.values().length];

    static {
        $SwitchMap$tv$belsario$screen$api$session$model$presence$PresenceEvent[PresenceEvent.JOIN.ordinal()] = 1;
        $SwitchMap$tv$belsario$screen$api$session$model$presence$PresenceEvent[PresenceEvent.LEAVE.ordinal()] = 2;
    }
}
