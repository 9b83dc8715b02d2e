package tv.belsario.utils;

/**
 * Receives the result of an asynchronous action, e.g. a {@link Command}.
 *
 * @param <T> the type of the result delivered on success
 */
public interface ICommandCallback<T> {

	/**
	 * Called once the action has completed with a result.
	 */
	void onSuccess(T t);

	/**
	 * Called once the action has failed, timed out, or run out of retries.
	 */
	void onFailure(BelsarioError error);
}
