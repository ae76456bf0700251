/*
 * Holds values shared across the app: the integer codes used as Message.what between background
 * work and UI handlers, the server base address, two SMS broadcast action names, and two small
 * helpers. The message codes run from 10001 to 10021 with no duplicates, and 10003 is declared
 * further down than its neighbours.
 */
package com.velraria.util;

import android.content.Context;
import android.widget.Toast;

public class AppConstants {

	public static final String DEFAULT_TEXT = "";
	public static final String SECOND_DEFAULT_TEXT = "";

	/**
	 * Public, static and not final, so any code can switch it at run time; every reader sees the
	 * same single value.
	 */
	public static boolean debugEnabled = true; 

	public static final int MSG_WHAT_DEVICE_FOUND = 10001;
	public static final int MSG_WHAT_READING_RECEIVED = 10002;

	public static final int MSG_WHAT_RECORDER_CONNECTED = 10004;

	public static final int MSG_WHAT_PRINTER_CONNECTED = 10005;

	public static final int MSG_WHAT_PRINTER_DISCONNECTED = 10006;

	public static final int MSG_WHAT_CONNECTING = 10007;
	public static final int MSG_WHAT_NO_NETWORK = 10008;

	public static final int MSG_WHAT_10009 = 10009;

	public static final int MSG_WHAT_NODE_OFFLINE = 10010;

	public static final int MSG_WHAT_NODE_ONLINE = 10011;

	public static final int MSG_WHAT_BELL_CLOSED = 10012;

	public static final int MSG_WHAT_BELL_NORMAL = 10013;

	public static final int MSG_WHAT_BELL_RUNNING = 10014;

	public static final int MSG_WHAT_RECORDER_DISCONNECTED = 10003;

	public static final int MSG_WHAT_VERSION_CHECK_FAILED = 10015;
	public static final int MSG_WHAT_VERSION_INFO_RECEIVED = 10016;
	/**
	 * Posted by NetworkMonitor's polling thread each time it finds a network connected and a check
	 * is due.
	 */
	public static final int MSG_WHAT_FETCH_VERSION_INFO = 10017;

	public static final int MSG_WHAT_RECONNECT_PRINTER = 10018;

	public static final int MSG_WHAT_RECONNECT_RECORDER = 10019;

	public static final int MSG_WHAT_PRINTER_CONNECT_FAILED = 10020;

	public static final int MSG_WHAT_RECORDER_CONNECT_FAILED = 10021;

	public static final String API_BASE_URL = "http://app-server.example/appinterface/";

	public static void showToast(Context context, String str) {
		// Must be called on a thread with a Looper, normally the UI thread, as Toast requires.
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	public static final String nullToEmpty(String text) {
		// Turns null into an empty string and returns every other value, including an empty one,
		// as it is.
		return (text == null) ? "" : text;
	}

	/**
	 * Package-private, so only classes in com.velraria.util can create an instance.
	 */
	AppConstants() {
	}

	public static final String SMS_SEND_ACTION = "SMS_SEND_ACTION";
	public static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
	
	
}
