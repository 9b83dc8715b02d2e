package tv.belsario.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A class that wraps an asynchronous action with the capability to handle
 * timeouts and retries.
 * 
 */
public abstract class Command<T> {

	protected final String LOG_TAG = getClass().getSimpleName();

	public enum CommandState {
		NONE, STARTED, TIMED_OUT, FINISHED, CANCELLED
	}

	/**
	 * mRetries is the configured number of attempts; mInternalRetries counts down during one run
	 * and is restored from mRetries by reset().
	 */
	private int mRetries = 1;
	private int mInternalRetries = -1;
	/**
	 * -1 means no timeout timer is scheduled; any other value is used as the Timer delay in
	 * milliseconds.
	 */
	private long mTimeout = -1;

	private CommandState mCommandState = CommandState.NONE;
	private Timer mCommandTimer = null;

	/**
	 * Subclasses implement this method to provide more specific behavior to the
	 * executed method
	 */
	protected abstract void action(final ICommandCallback<T> callback);

	/**
	 * Sets the number of retries for this Command
	 */
	public Command<T> setRetries(int tries) {
		mRetries = tries;
		mInternalRetries = tries;
		return this;
	}

	/**
	 * Sets the timeout for this Command
	 */
	public Command<T> setTimeout(int timeout) {
		mTimeout = timeout;
		return this;
	}

	/**
	 * Resets to pre-execute state
	 */
	private void reset() {
		mInternalRetries = mRetries;

		mCommandState = CommandState.NONE;

		resetTimer();
	}

	private void resetTimer() {
		if (null != mCommandTimer) {
			Logger.v(LOG_TAG, "Resetting timer");
			mCommandTimer.cancel();
			mCommandTimer.purge();
			mCommandTimer = null;
		}
	}

	/**
	 * The main execution method for this command. Subclasses should not
	 * override this method, instead implementing the action method
	 */
	public void execute(final ICommandCallback<T> callback) {
		execute(callback, true);
	}

	private void execute(final ICommandCallback<T> callback,
			boolean shouldReset) {

		// Retries pass false so the remaining count and the running timer carry over; only the
		// public execute starts from a fresh count.
		if (shouldReset)
			reset();

		Logger.v(LOG_TAG, "Executing command with retries=" + mInternalRetries
				+ " and timeout=" + mTimeout);

		// start the timer for the timeout
		synchronized (this) {

			// Only the first attempt moves NONE to STARTED and starts the timer, so one timeout
			// covers all retries together.
			if (CommandState.NONE == mCommandState) {

				mCommandState = CommandState.STARTED;

				if (mTimeout != -1) {
					mCommandTimer = new Timer();
					TimerTask commandTimerTask = new TimerTask() {
						@Override
						public void run() {
							handleTimeout(callback);
						}
					};

					mCommandTimer.schedule(commandTimerTask, mTimeout);
				}

			}
		}

		action(new ICommandCallback<T>() {
			@Override
			public void onSuccess(T t) {
				synchronized (Command.this) {
					// A late result after a timeout or cancel is dropped. A timeout has already
					// reported failure, and a cancelled command reports nothing.
					if (CommandState.TIMED_OUT == mCommandState
							|| CommandState.CANCELLED == mCommandState) {
						Logger.v(LOG_TAG, "Success ignored because of timeout");
						resetTimer();
						return;
					}
					resetTimer();
					mCommandState = CommandState.FINISHED;
				}

				Logger.v(LOG_TAG, "Command success!");
				if (null != callback)
					callback.onSuccess(t);
			}

			@Override
			public void onFailure(BelsarioError error) {
				synchronized (Command.this) {
					if (CommandState.TIMED_OUT == mCommandState
							|| CommandState.CANCELLED == mCommandState) {
						Logger.v(LOG_TAG,
								"Failure ignored because of timeout");
						resetTimer();
						return;
					}
				}

				// With setRetries(3), failures leave 2, 1, 0, so action runs at most three times;
				// the default of 1 gives a single attempt.
				mInternalRetries--;
				if (mInternalRetries > 0) {
					Logger.v(LOG_TAG, "Retrying command");
					execute(callback, false);
				} else {
					synchronized (Command.this) {
						resetTimer();
						if (CommandState.STARTED != mCommandState)
							return;
						mCommandState = CommandState.FINISHED;
					}
					Logger.v(LOG_TAG,
							"Done with retries - calling onFailure");
					if (null != callback)
						callback.onFailure(error);
				}
			}
		});
	}

	private void handleTimeout(ICommandCallback<T> callback) {
		synchronized (this) {
			// Fires only while still STARTED, so a timer expiring after success, final failure or
			// cancel does nothing. The callback runs on the Timer thread.
			if (CommandState.STARTED == mCommandState) {
				Logger.w(LOG_TAG, "Command timed out");
				mCommandState = CommandState.TIMED_OUT;
				resetTimer();
				if (null != callback)
					callback.onFailure(new BelsarioError(
							BelsarioError.EXCEEDED_TIMEOUT,
							"Command timed out"));
			} else {
				Logger.v(LOG_TAG, "IGNORE: Timer expired after command finished");
			}

		}
	}

	/**
	 * Use this method to indicate that you want to cancel a running command.
	 * Calling this method in any other state will do nothing.
	 */
	public void cancel() {

		synchronized (this) {
			// Only blocks later results from reaching the callback; the running action itself is
			// not stopped.
			if (CommandState.STARTED == mCommandState) {
				Logger.w(LOG_TAG, "Command cancelled");
				mCommandState = CommandState.CANCELLED;
				resetTimer();
			} else {
				Logger.v(LOG_TAG, "IGNORE Cancel called after command finished");
			}
		}
	}

}
