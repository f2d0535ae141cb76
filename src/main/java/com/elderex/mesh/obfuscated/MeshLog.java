/*
 * Wraps Android logging with a static threshold: each method returns 0 without logging when its
 * priority is below level, otherwise returns the android.util.Log call's result.
 */
package com.elderex.mesh.obfuscated;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public final class MeshLog {

	/**
	 * Defaults to INFO, so warn, info and error all log.
	 */
	private static int level = Log.INFO;

	public static int warn(String tag, String msg) {
        if (Log.WARN < level) return 0;
		return Log.w(tag, msg);
    }
	
	public static int info(String tag, String msg) {
        if (Log.INFO < level) return 0;
		return Log.i(tag, msg);
    }
	
	public static int error(String tag, String msg, UnsupportedEncodingException tr) {
        if (Log.ERROR < level) return 0;
		return Log.e(tag, msg, tr);
    }
	
	public static int infoFormatted(String tag, String format, Object ... args) {
        if (Log.INFO < level) return 0;
		return Log.i(tag, String.format(format, args));
    }
}
