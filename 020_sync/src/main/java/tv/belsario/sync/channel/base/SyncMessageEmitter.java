/*
 * Keeps a set of receivers and hands each emitted sync message to every one of them, in the order
 * they were added.
 */
package tv.belsario.sync.channel.base;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.sync.message.SyncMessage;

public abstract class SyncMessageEmitter {
	CopyOnWriteArraySet<SyncMessageReceiver> mReceivers = new CopyOnWriteArraySet<>();

	public interface SyncMessageReceiver {
		public void onReceive(SyncMessage command);
	}

	public void addReceiver(SyncMessageReceiver receiver) {
		mReceivers.add(receiver);
	}
	
	public void removeReceiver(SyncMessageReceiver receiver) {
		mReceivers.remove(receiver);
	}

	public void removeReceivers() {
		mReceivers.clear();
	}

	public void emit(SyncMessage command) {
		// Iterates a snapshot of the set, so a receiver added or removed inside onReceive changes
		// only later emits, not this loop.
		for (Iterator<SyncMessageReceiver> it = mReceivers.iterator(); it.hasNext();) {
			SyncMessageReceiver channel = it.next();
			channel.onReceive(command);
		}
	}

}
