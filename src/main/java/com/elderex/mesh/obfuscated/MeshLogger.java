/*
 * Forwards messages to android.util.Log unless their level is below a static threshold, returning
 * 0 for a dropped message and Log's result otherwise.
 */
package com.elderex.mesh.obfuscated;

import android.util.Log;

public final class MeshLogger {
	/**
	 * With INFO as the threshold, debug calls are dropped while info, warn and error are logged.
	 */
	private static int logLevel = Log.INFO;
	
	public static int warn(String tag, String message) {
		return Log.WARN < logLevel ? 0 : Log.w(tag, message);
	}
	
	public static int info(String tag, String message) {
		return Log.INFO < logLevel ? 0 : Log.i(tag, message);
	}
	
	public static int debug(String tag, String message) {
		return Log.DEBUG < logLevel ? 0 : Log.d(tag, message);
	}
	
	public static int error(String tag, String message, Exception e) {
		return Log.ERROR < logLevel ? 0 : Log.e(tag, message, e);
	}
	
	public static int infoFormat(String tag, String message, Object... formatParams) {
		return Log.INFO < logLevel ? 0 : Log.i(tag, String.format(message, formatParams));
	}
}
