package tv.belsario.sync.channel.model;

/**
 * A member came onto the channel (JOIN) or went away from it (LEAVE, also on timeout).
 */
public enum PresenceEvent {
	JOIN,
	LEAVE
}
