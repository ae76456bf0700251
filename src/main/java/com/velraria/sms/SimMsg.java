/*
 * Sends text messages through the platform SmsManager and routes their sent and delivered results
 * to a SimReceiver. The first construction with a Context, made while no context is held, stores
 * it in static fields, registers the receiver for the send and delivered actions, and builds one
 * PendingIntent per action. Every later send reuses those two intents. release() unregisters the
 * receiver and clears the context, so the next construction registers again.
 */
package com.velraria.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.velraria.util.AppConstants;

import java.util.ArrayList;

/**
 * 专门用于发送短信，短信类
 * 
 */
public class SimMsg {
	/** 上下文 */
	private static Context context;
	/** 短信发送意图 */
	private static PendingIntent sendIntent;
	/** 短信发送结果的意图 */
	private static PendingIntent deliveredIntent;
	/** 短信广播接收器 */
	private static SimReceiver receiver;

	/**
	 * Leaves the static state as it is, so sends from such an instance use whatever intents were
	 * built earlier.
	 */
	SimMsg() {
	};

	/**
	 * 构造函数
	 */
	public SimMsg(Context context) {
		// The fields are static, so setup runs once per held context; further instances with
		// another Context change nothing.
		if (null == this.context) {
			this.context = context;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AppConstants.SMS_SEND_ACTION);
			intentFilter.addAction(AppConstants.SMS_DELIVERED_ACTION);
			intentFilter.setPriority(1000);

			SimMsg.receiver = new SimReceiver();
			this.context.registerReceiver(receiver, intentFilter);
			Intent sendIt = new Intent(AppConstants.SMS_SEND_ACTION);
			Intent deIt = new Intent(AppConstants.SMS_DELIVERED_ACTION);
			SimMsg.sendIntent = PendingIntent.getBroadcast(this.context,
					(int) System.currentTimeMillis(), sendIt,
					PendingIntent.FLAG_UPDATE_CURRENT);
			SimMsg.deliveredIntent = PendingIntent.getBroadcast(this.context,
					(int) System.currentTimeMillis(), deIt,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	/**
	 * 释放短信广播接收器
	 */
	public void release() {
		if (receiver != null && context != null) {
			context.unregisterReceiver(SimMsg.receiver);
			receiver = null;
			context = null;
		}
	}

	/**
	 * 发送短信的方法，多余70个字会自动进行拆分
	 * 
	 * @param addr
	 *            发送对象的手机号
	 * @param content
	 *            发送的内容
	 */
	public void sendSms(String addr, String content) {

		// 获取SmsManager
		SmsManager smsManager = SmsManager.getDefault();

		// Text of 70 characters or more is split by divideMessage and each part is sent with the
		// same two intents, so one call can yield several result broadcasts.
		if (content.length() >= 70) {
			ArrayList<String> ms = smsManager.divideMessage(content);
			for (String str : ms) {
				smsManager.sendTextMessage(addr, null, str, sendIntent,
						deliveredIntent);
			}
		} else {
			smsManager.sendTextMessage(addr, null, content, sendIntent,
					deliveredIntent);
		}

	}
}
