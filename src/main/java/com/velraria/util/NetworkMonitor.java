/*
 * Classifies the current connection with static helpers that ask the connectivity and telephony
 * services: disconnected, Wi-Fi, 2G, 3G, 4G or unknown, plus a text label for some classes. An
 * instance runs one background thread that wakes every minute and posts
 * MSG_WHAT_FETCH_VERSION_INFO to the given Handler when a network is connected and either more
 * than 24 hours have passed since lastCheckTime or a forced check is pending. startPolling,
 * stopPolling and restartPolling run on the caller's thread while the poller reads and writes
 * lastCheckTime and forceCheck, which is why both fields are volatile.
 */
package com.velraria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

public class NetworkMonitor {
	/** 未知网络. */
	public static final byte NET_CLASS_UNKNOWN = 0;
	/** 2G网络标识 */
	public static final byte NET_CLASS_2G = 2;
	/** 3G网络标识 */
	public static final byte NET_CLASS_3G = 3;
    /** 4G网络标识 */
    public static final byte NET_CLASS_4G = 4;
	/** Wifi网络标识. */
	public static final byte NET_CLASS_WIFI = 1;
	/** 未连接网络标识. */
	public static final byte NET_CLASS_DISCONNECTED = 99;

	/**
	 * Each code aliases a TelephonyManager network type, and the number in its name equals that
	 * platform constant's value.
	 */
	public static final int NET_CODE_UNKNOWN_0 = TelephonyManager.NETWORK_TYPE_UNKNOWN;

	public static final int NET_CODE_2G_1 = TelephonyManager.NETWORK_TYPE_GPRS;
	public static final int NET_CODE_2G_2 = TelephonyManager.NETWORK_TYPE_EDGE;
	public static final int NET_CODE_2G_4 = TelephonyManager.NETWORK_TYPE_CDMA;
    public static final int NET_CODE_2G_11 = TelephonyManager.NETWORK_TYPE_IDEN;
    public static final int NET_CODE_2G_16 = TelephonyManager.NETWORK_TYPE_GSM;

	public static final int NET_CODE_3G_3 = TelephonyManager.NETWORK_TYPE_UMTS;
	public static final int NET_CODE_3G_5 = TelephonyManager.NETWORK_TYPE_EVDO_0;
	public static final int NET_CODE_3G_6 = TelephonyManager.NETWORK_TYPE_EVDO_A;
	public static final int NET_CODE_3G_8 = TelephonyManager.NETWORK_TYPE_HSDPA;
	public static final int NET_CODE_3G_9 = TelephonyManager.NETWORK_TYPE_HSUPA;
	public static final int NET_CODE_3G_10 = TelephonyManager.NETWORK_TYPE_HSPA;
	public static final int NET_CODE_3G_12 = TelephonyManager.NETWORK_TYPE_EVDO_B;
    public static final int NET_CODE_3G_14 = TelephonyManager.NETWORK_TYPE_EHRPD;
    public static final int NET_CODE_3G_15 = TelephonyManager.NETWORK_TYPE_HSPAP;
    
    public static final int NET_CODE_4G_13 = TelephonyManager.NETWORK_TYPE_LTE;

    public static final int NET_CODE_2G_7 = TelephonyManager.NETWORK_TYPE_1xRTT;

	/**
	 * Every class that getNetworkClass returns has a case, so the default branch is hit only if a
	 * class constant is added without one.
	 */
	public static String getTypeName(Context context) {
		String type = "";
		byte netClass = NetworkMonitor.getNetworkClass(context);
		switch (netClass) {
		case NetworkMonitor.NET_CLASS_WIFI:
			type = "WIFI";
			break;
		case NetworkMonitor.NET_CLASS_2G:
			type = "";
			break;
		case NetworkMonitor.NET_CLASS_3G:
			type = "";
			break;
		case NetworkMonitor.NET_CLASS_4G:
			type = "";
			break;
		case NetworkMonitor.NET_CLASS_DISCONNECTED:
			type = "DISCONNECT";
			break;
		case NetworkMonitor.NET_CLASS_UNKNOWN:
			type = "UNKNOWN";
			break;
		default:
			break;
		}
		return type;
	}

	public static byte getNetworkClass(Context context) {

		int netClass;

		// The order matters: no connection is checked first, then Wi-Fi, so a device with Wi-Fi
		// and LTE both up is reported as Wi-Fi.
		if (!NetworkMonitor.isAnyNetworkConnected(context)) {
			netClass = NetworkMonitor.NET_CLASS_DISCONNECTED;
		} else if (NetworkMonitor.isWifiConnected(context)) {
			netClass = NetworkMonitor.NET_CLASS_WIFI;
		} else {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without a telephony service the class falls back to unknown instead of failing.
			if (tm != null) {
				switch (tm.getNetworkType()) {
				case NetworkMonitor.NET_CODE_2G_1: // GPRS
				case NetworkMonitor.NET_CODE_2G_2: // EDGE
				case NetworkMonitor.NET_CODE_2G_4: // CDMA
                case NetworkMonitor.NET_CODE_2G_7: // CDMA 1xRTT 
                case NetworkMonitor.NET_CODE_2G_11: // IDEN
                case NetworkMonitor.NET_CODE_2G_16: // GSM
					netClass = NetworkMonitor.NET_CLASS_2G;
					break;
				case NetworkMonitor.NET_CODE_3G_3: // UMTS
				case NetworkMonitor.NET_CODE_3G_5: // EVDO_0
				case NetworkMonitor.NET_CODE_3G_6: // EVDO_A
				case NetworkMonitor.NET_CODE_3G_8: // HSDPA
				case NetworkMonitor.NET_CODE_3G_9: // HSUPA
				case NetworkMonitor.NET_CODE_3G_10: // HSPA
				case NetworkMonitor.NET_CODE_3G_12: // EVDO_B
                case NetworkMonitor.NET_CODE_3G_14: // EHRPD
                case NetworkMonitor.NET_CODE_3G_15: // HSPA+
					netClass = NetworkMonitor.NET_CLASS_3G; // 3.5 G网络定为3G
					break;
                case NetworkMonitor.NET_CODE_4G_13: // LTE
                    netClass = NetworkMonitor.NET_CLASS_4G;
                    break;
				case NetworkMonitor.NET_CODE_UNKNOWN_0: // UNKNOWN
				// Any type not listed, including types newer than LTE such as NR, is reported as
				// unknown.
				default:
					netClass = NetworkMonitor.NET_CLASS_UNKNOWN;
					break;
				}
			} else {
				netClass = NetworkMonitor.NET_CLASS_UNKNOWN;
			}
		}
		// Every class value fits in a byte; the largest is 99.
		return (byte) netClass;
	}

	public static boolean isAnyNetworkConnected(Context context) {
		boolean networkAlrightFlag = false;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = null;
		int length = 0;
		// When the manager or the array is null, length stays 0, so the loop never reads info.
		if (conn != null && (info = conn.getAllNetworkInfo()) != null) {
			length = info.length;
		}
		for (int i = 0; i < length; i++) {
			if (info[i].isConnected()) {
				networkAlrightFlag = true;
				break;
			}

		}
		return networkAlrightFlag;
	}

	/**
	 * Any exception, including a null manager, is swallowed and reported as not connected.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager mgrConn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwf = null;
		try {
			nwf = mgrConn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (nwf != null) {
				return nwf.isConnected();
			}
		} catch (Exception e) {
		}
		return false;
	}

	private final Context context;
	private final Handler handler;
	/**
	 * Null until the first startPolling, and set back to null by stopPolling so the next start
	 * builds a fresh thread.
	 */
	private PollingThread pollThread = null;

	public NetworkMonitor(final Context context, final Handler handler) {
		this.context = context;
		this.handler = handler;
		this.pollThread = null;
	}

	public void startPolling(final int unixTime, final boolean forceUpdate) {
		// Both fields are written before the thread starts, so its first pass already sees them.
		lastCheckTime = unixTime;
		this.forceCheck = forceUpdate;
		// Calling this while the thread runs only updates the two fields; a second thread is not
		// created.
		if (pollThread == null) {
			pollThread = new PollingThread();
		}
		if (!pollThread.isAlive()) {
			pollThread.start();
		}
	}

	public void stopPolling() {
		if (pollThread != null) {
			if (!pollThread.isInterrupted()) {
				// The interrupt either wakes the thread from sleep or makes its next sleep throw,
				// and either way run returns.
				pollThread.interrupt();
			}
			pollThread = null;
		}
	}

	public void restartPolling(final int unixTime, final boolean forceUpdate) {
	// Needed because a finished Thread cannot be started again; stopPolling drops it so
	// startPolling creates a new one.
	this.stopPolling();
	    this.startPolling(unixTime, forceUpdate);
	}

	/**
	 * Unix seconds of the last posted check, written by startPolling and by the poller.
	 */
	private volatile int lastCheckTime;

	/**
	 * Set by startPolling and cleared only by the poller once a message was actually posted.
	 */
	private volatile boolean forceCheck;

	private final class PollingThread extends Thread {

		@Override
		public void run() {

			// Each pass runs both checks and then sleeps a minute; when both are due in the same
			// pass, the handler gets two messages.
			while (true) {
				int now = DateUtils.currentUnixTime();
				// 距上次超过24小时
				if ((now - lastCheckTime > (24 * 60 * 60)) && sendConnectedMessage()) {
					// The && means a message is tried only once the gap passes 86,400 seconds, and
					// while offline lastCheckTime stays put, so the check repeats every minute
					// until a network appears.
					lastCheckTime = now;
				}

				// A forced request made while offline survives until a connection lets a message
				// go out.
				if (forceCheck && sendConnectedMessage()) {
					forceCheck = false;
					lastCheckTime = now;
				}

				try {
					// One minute between passes.
					Thread.sleep(60000L);
				} catch (final InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

		private boolean sendConnectedMessage() {
			boolean sended = false;
			if (NetworkMonitor.isAnyNetworkConnected(context)) {
				// obtainMessage takes a pooled Message bound to this handler, and sendMessage
				// queues it for the handler's thread.
				final Message internetMsg = handler.obtainMessage();
				internetMsg.what = AppConstants.MSG_WHAT_FETCH_VERSION_INFO;
				handler.sendMessage(internetMsg);
				sended = true;
			}
			return sended;
		}
	}

}
