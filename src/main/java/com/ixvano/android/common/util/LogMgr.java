/*
 * Static logging facade over android.util.Log that uses a settable tag and mirrors each emitted
 * line to a FileLogger. Level checks come from Log.isLoggable, and the debug and logic checks can
 * also be forced on by flags. trace, debug, enter, exit and logic prefix the message with the
 * caller's file, line and method, taken from a fixed stack depth. info, warn and error pass the
 * text through unchanged.
 */
package com.ixvano.android.common.util;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LogMgr {

	/**
	 * Used in every Log call and in every Log.isLoggable check, so setTag also changes which
	 * levels report as enabled.
	 */
	static String TAG = "OmaDm";
	static boolean LOGFILE_ENABLED = false;
	static String LOG_PATH = "/sdcard/log.txt";
	/**
	 * Initialized after the three fields above, so the constructor sees their starting values;
	 * changing LOGFILE_ENABLED or LOG_PATH later has no effect on this instance.
	 */
	static FileLogger fileLogger = new FileLogger();

	public static void setTag(String tag) {
		LogMgr.TAG = tag;
	}

	public static void trace(String msg) {
		if (isTraceEnabled()) {
			StackTraceElement elem = getStackTraceElement();
			String s = createMessage(elem, msg);
			Log.v(TAG, s);
			fileLogger.print("T", s);
		}
	}

	/**
	 * Arguments follow after a space, so trace("x", 1, "a") logs "x [1, a]" behind the caller
	 * prefix.
	 */
	public static void trace(String msg, Object... args) {
		if (isTraceEnabled()) {
			msg = msg + " " + toString(args);
			StackTraceElement elem = getStackTraceElement();
			String s = createMessage(elem, msg);
			Log.v(TAG, s);
			fileLogger.print("T", s);
		}
	}

	public static void debug(final String msg) {
		if (isDebugEnabled()) {
			StackTraceElement elem = getStackTraceElement();
			String s = createMessage(elem, msg);
			Log.d(TAG, s);
			fileLogger.print("D", s);
		}
	}

	public static void debug(String msg, Object... args) {
		if (isDebugEnabled()) {
			StackTraceElement elem = getStackTraceElement();
			msg = msg + " " + toString(args);
			String s = createMessage(elem, msg);
			Log.d(TAG, s);
			fileLogger.print("D", s);
		}
	}

	/**
	 * enter and exit append ENTER_TAG or EXIT_TAG after the caller-prefixed message to mark entry
	 * and exit.
	 */
	public static void enter(String msg) {
		if (isDebugEnabled()) {
			StackTraceElement elem = getStackTraceElement();
			String s = createMessage(elem, msg);
			Log.d(TAG, s + ENTER_TAG);
			fileLogger.print("D", s + ENTER_TAG);
		}
	}

	public static void exit(String msg) {
		if (isDebugEnabled()) {
			StackTraceElement elem = getStackTraceElement();
			String s = createMessage(elem, msg);
			Log.d(TAG, s + EXIT_TAG);
			fileLogger.print("D", s + EXIT_TAG);
		}
	}

	/**
	 * info, warn and error log msg exactly as given, with no caller location prefix.
	 */
	public static void info(String msg) {
		if (isInfoEnabled()) {
			Log.i(TAG, msg);
			fileLogger.print("I", msg);
		}
	}

	public static void warn(String msg) {
		if (isWarnEnabled()) {
			Log.w(TAG, msg);
			fileLogger.print("W", msg);
		}
	}

	public static void warn(String msg, Throwable t) {
		if (isWarnEnabled()) {
			Log.w(TAG, msg, t);
			fileLogger.print("W", msg, t);
		}
	}

	public static void error(String msg) {
		if (isErrorEnabled()) {
			Log.e(TAG, msg);
			fileLogger.print("E", msg);
		}
	}

	public static void error(String msg, Throwable t) {
		if (isErrorEnabled()) {
			Log.e(TAG, msg, t);
			fileLogger.print("E", msg, t);
		}
	}

	/**
	 * Builds "[id] msg" and appends the arguments with no separating space, and only when at least
	 * one is given; logic("A", "go", 1, 2) gives "[A] go[1, 2]".
	 */
	public static void logic(String id, String msg, Object... args) {
		if (isLogicEnabled()) {
			StackTraceElement elem = getStackTraceElement();
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("[%s]", id));
			sb.append(" ");
			sb.append(msg);
			if (args.length > 0) {
				sb.append(toString(args));
			}

			String s = createMessage(elem, sb.toString());
			Log.d(TAG, s);
			fileLogger.print("D", s);
		}
	}

	public static boolean isTraceEnabled() {
		return Log.isLoggable(TAG, Log.VERBOSE);
	}

	private static boolean debug = false;

	public static void setDebug(boolean f) {
		debug = f;
	}

	/**
	 * True when the tag is loggable at DEBUG or setDebug(true) was called, so the flag can force
	 * debug output on but never off.
	 */
	public static boolean isDebugEnabled() {
		return (Log.isLoggable(TAG, Log.DEBUG) || debug);
	}

	public static boolean isInfoEnabled() {
		return Log.isLoggable(TAG, Log.INFO);
	}

	public static boolean isWarnEnabled() {
		return Log.isLoggable(TAG, Log.WARN);
	}

	public static boolean isErrorEnabled() {
		return Log.isLoggable(TAG, Log.ERROR);
	}

	private static boolean logic = false;

	public static void setLogic(boolean f) {
		logic = f;
	}

	public static boolean isLogicEnabled() {
		return (Log.isLoggable(TAG, Log.DEBUG) || logic);
	}

	public static String toString(Object... args) {
		return Arrays.toString(args);
	}

	/**
	 * 文字列を作成します。
	 */
	private static String createMessage(StackTraceElement elem, String msg) {
		// Produces text such as "(Foo.java:42) run msg"; the 80 is only the starting buffer
		// capacity.
		StringBuilder sb = new StringBuilder(80);
		sb.append('(');
		sb.append(elem.getFileName());
		sb.append(':');
		sb.append(elem.getLineNumber());
		sb.append(')');
		sb.append(' ');
		sb.append(elem.getMethodName());
		sb.append(' ');
		sb.append(msg);

		return sb.toString();
	}

	/**
	 * 呼び出し元のメソッドの StackTraceElement を返します。
	 */
	private static StackTraceElement getStackTraceElement() {
		// Frame 0 is this method and frame 1 the LogMgr method that called it, so frame 2 is that
		// method's caller; a call from any deeper helper would report the wrong frame.
		return new Exception().getStackTrace()[2];
	}
	
	public static class FileLogger {
		PrintWriter out;

		public FileLogger() {
			if (LogMgr.LOGFILE_ENABLED) {
				try {
					FileOutputStream fo = new FileOutputStream(
							LogMgr.LOG_PATH);

					OutputStreamWriter w = new OutputStreamWriter(fo, "UTF-8");

					// Autoflush is on, so each println reaches the file at once.
					out = new PrintWriter(w, true);
				} catch (FileNotFoundException e) {

					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
		}

		public void print(String level, String message) {
			// out stays null when file logging is off or opening failed, and then both print
			// methods write nothing.
			PrintWriter outf = out;
			if (outf != null) {
				outf.println(level + " " + message);
			}
		}

		public void print(String level, String message, Throwable t) {
			PrintWriter outf = out;
			if (outf != null) {
				outf.println(level + " " + message);
				t.printStackTrace(out);
			}
		}

	}
	
	public static void dumpStackTrace(String message) {
		if (isDebugEnabled()) {
			Log.d(TAG, message);
			StackTraceElement[] elems = new Exception().getStackTrace();
			// Starts at 1 to skip this method's own frame; each line shows the frame's location
			// with an empty message.
			for (int i =1; i<elems.length; i++) {
				String s = createMessage(elems[i], "");
				Log.d(TAG, "  " + s);
				
			}
		}
	}
	
	/**
	 * As compile-time constants these are usable in enter and exit even though they are declared
	 * last.
	 */
	private static final String ENTER_TAG = " <";
	private static final String EXIT_TAG = " >";
}
