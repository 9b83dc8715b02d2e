/*
 * Defines an unchecked error type for the SDK that pairs a message with a string code taken from
 * the constants below. Callers build it through the newError factories, and the code is UNKNOWN
 * when only a message is given.
 */
package tv.belsario.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base Error class for the Belsario SDK
 */
public class BelsarioError extends java.lang.Error {

	public static final String UNKNOWN = "UNKNOWN";
	public static final String GENERIC_ERROR = "GENERIC_ERROR";
	public static final String EXCEEDED_TIMEOUT = "EXCEEDED_TIMEOUT";
	public static final String ABSTRACT_METHOD_NOT_IMPLEMENTED = "ABSTRACT_METHOD_NOT_IMPLEMENTED";
	public static final String COMMAND_FAILED = "COMMAND_FAILED";
	public static final String JSON_ERROR = "JSON_ERROR";
	public static final String WEB_SOCKET_ERROR = "WEB_SOCKET_ERROR";
	public static final String BAD_ARGS = "BAD_ARGS";
	public static final String SCREEN_EXIT_WITH_OLLEH = "SCREEN_EXIT_WITH_OLLEH";
	public static final String APP_NOT_RUNNING = "APP_NOT_RUNNING";

	/**
	 * The annotation has source retention and no members, so it leaves no trace in compiled
	 * classes.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Error {
	}

	private String error = BelsarioError.UNKNOWN;

	public static BelsarioError newError(final String error, final String message) {
		return new BelsarioError(error, message);
	}

	public static BelsarioError newError(final String message) {
		return new BelsarioError(BelsarioError.UNKNOWN, message);
	}

	/**
	 * The constructor is protected, so code outside the package, other than subclasses, has to go
	 * through newError.
	 */
	protected BelsarioError(final String error, final String message) {
		super(message);
		this.error = error;
	}

	public String getError() {
		return this.error;
	}

}
