package com.velraria.util;

import android.content.Context;
import android.widget.Toast;

public class AppConstants {

	public static final String DEFAULT_TEXT = "";
	public static final String SECOND_DEFAULT_TEXT = "";

	public static boolean debugEnabled = true; 

	public static final int MSG_WHAT_10001 = 10001;
	public static final int MSG_WHAT_10002 = 10002;

	public static final int MSG_WHAT_10004 = 10004;

	public static final int MSG_WHAT_10005 = 10005;

	public static final int MSG_WHAT_10006 = 10006;

	public static final int MSG_WHAT_10007 = 10007;
	public static final int MSG_WHAT_10008 = 10008;

	public static final int MSG_WHAT_10009 = 10009;

	public static final int MSG_WHAT_10010 = 10010;

	public static final int MSG_WHAT_10011 = 10011;

	public static final int MSG_WHAT_10012 = 10012;

	public static final int MSG_WHAT_10013 = 10013;

	public static final int MSG_WHAT_10014 = 10014;

	public static final int MSG_WHAT_10003 = 10003;

	public static final int MSG_WHAT_10015 = 10015;
	public static final int MSG_WHAT_10016 = 10016;
	public static final int MSG_WHAT_10017 = 10017;

	public static final int MSG_WHAT_10018 = 10018;

	public static final int MSG_WHAT_10019 = 10019;

	public static final int MSG_WHAT_10020 = 10020;

	public static final int MSG_WHAT_10021 = 10021;

	public static final String API_BASE_URL = "http://app-server.example/appinterface/";

	public static void showToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	public static final String nullToEmpty(String text) {
		return (text == null) ? "" : text;
	}

	AppConstants() {
	}

	public static final String SMS_SEND_ACTION = "SMS_SEND_ACTION";
	public static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
	
	
}
