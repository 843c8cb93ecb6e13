/*
 * Defines int event codes that tell full-test events apart from ping events.
 */
package com.android.ActivityNetwork;

public class testhandler {
	public static final int FULL_EVENT = 0x0101;
	public static final int PING_EVENT = 0x0102;

}
