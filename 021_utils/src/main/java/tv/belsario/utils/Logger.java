package tv.belsario.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logging front end for the Belsario SDK. Writes to android.util.Log, dropping every line below
 * the level set by setLogLevel.
 */
public class Logger {

	/**
	 * Log levels in increasing order of severity. NONE is above all of them, so setting it turns
	 * logging off.
	 */
	public enum TYPE {
		VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR), NONE(
				Integer.MAX_VALUE);

		private final int priority;

		TYPE(int priority) {
			this.priority = priority;
		}
	}

	/**
	 * Off until the SDK's options set a level, as logging is disabled by default.
	 */
	private static volatile TYPE sLogLevel = TYPE.NONE;

	/**
	 * Sets the lowest level that is written; lines of a lower level are dropped.
	 */
	public static void setLogLevel(TYPE level) {
		sLogLevel = level;
	}

	public static void v(String tag, String msg) {
		log(tag, msg, TYPE.VERBOSE, null);
	}

	public static void d(String tag, String msg) {
		log(tag, msg, TYPE.DEBUG, null);
	}

	public static void d(String tag, String action, String msg) {
		log(tag, null, action, msg, TYPE.DEBUG);
	}

	public static void i(String tag, String msg) {
		log(tag, msg, TYPE.INFO, null);
	}

	public static void i(String tag, String action, String msg) {
		log(tag, null, action, msg, TYPE.INFO);
	}

	public static void w(String tag, String msg) {
		log(tag, msg, TYPE.WARNING, null);
	}

	public static void w(String tag, String action, String msg) {
		log(tag, null, action, msg, TYPE.WARNING);
	}

	public static void e(String tag, String msg) {
		log(tag, msg, TYPE.ERROR, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(tag, msg, TYPE.ERROR, tr);
	}

	public static void e(String tag, String action, String msg) {
		log(tag, null, action, msg, TYPE.ERROR);
	}

	/**
	 * Writes "[action] msg", preceded by "[sessionId]" when a session id is given.
	 */
	public static void log(String tag, String sessionId, String action, String msg, TYPE type) {
		StringBuilder line = new StringBuilder();
		if (!TextUtils.isEmpty(sessionId)) {
			line.append('[').append(sessionId).append("] ");
		}
		line.append(String.format("%-11s %s", "[" + action + "]", msg == null ? "" : msg));
		log(tag, line.toString(), type, null);
	}

	/**
	 * Writes msg at the given level, with the stack trace of tr when it is not null.
	 */
	public static void log(String tag, String msg, TYPE type, Throwable tr) {
		if (type == null || type == TYPE.NONE || type.priority < sLogLevel.priority) {
			return;
		}
		String text = msg == null ? "" : msg;
		if (tr != null) {
			text += '\n' + Log.getStackTraceString(tr);
		}
		Log.println(type.priority, tag, text);
	}
}
