/*
 * Integer constants for four ascending levels, LOW (1) through CRITICAL (4).
 */
package com.elderex.mesh.obfuscated;

public final class Level {
	public static final int LOW = 1;
	public static final int MEDIUM = 2;
	public static final int HIGH = 3;
	public static final int CRITICAL = 4;
}
