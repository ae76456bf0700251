/*
 * Logs the outcome of the send and delivery broadcasts fired by SimMsg's pending intents. It reads
 * the broadcast's result code and picks a branch by the intent action. RESULT_OK logs a success
 * and the four listed SmsManager error codes log a failure. Any other code or action is ignored,
 * and nothing but the log changes.
 */
package com.velraria.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.velraria.util.AppConstants;
import com.velraria.util.Logger;

/**
 * 短信的广播接收器，用于接收短信的发送状态
 * 
 */
public class SimReceiver extends BroadcastReceiver {
	/**
	 * Log tag for every entry except the send-success one.
	 */
	private String tag = SimReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		/**
		 * resultCode 当该值为RESULT_OK即-1时，表示短信发送成功 当该值为RESULT_ERROR_GENERIC_FAILURE
		 * 即1时，表示短信发送失败 当该值为RESULT_ERROR_RADIO_OFF即2时，表示短信发送失败，因为关闭无线广播
		 * 当该值为RESULT_ERROR_NULL_PDU即3时，表示短信发送失败，因为没有发送PDU
		 * 当该值为RESULT_ERROR_NO_SERVICE即4时，表示短信发送失败，因为没有服务
		 */
		int resultCode = getResultCode();

		// 区分广播背景
		if (intent.getAction().equals(AppConstants.SMS_SEND_ACTION)) {// 发送短信Action
			switch (resultCode) {
			case Activity.RESULT_OK:
				// Success on the send action is logged under a fixed tag instead of the class-name
				// tag used by the other entries.
				Logger.debug("upbroadcast", "send ok" + this.getResultCode());
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Logger.debug(this.tag, "send cancle" + this.getResultCode());
				break;
			default:
				break;
			}
		} else if (intent.getAction().equals(AppConstants.SMS_DELIVERED_ACTION)) {// 发送结果
																		// Action
			switch (resultCode) {
			case Activity.RESULT_OK:
				Logger.debug(this.tag, "delivered ok" + this.getResultCode());
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Logger.debug(this.tag,
						"delivered cancle" + this.getResultCode());
				break;
			default:
				break;
			}
		}
	}

}
