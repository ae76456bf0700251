/*
 * One-shot thread that sleeps for delayMillis, then sends an empty message with the given what
 * code to the handler, which delivers it on the handler's own thread.
 */
package com.velraria.services;

import android.os.Handler;
import android.os.Message;

public class DelayedMessageThread extends Thread {

	private Handler handler;
	private int delayMillis;
	private int what;

	public DelayedMessageThread(Handler handler, int delayMillis, int what) {
		super();
		this.handler = handler;
		this.delayMillis = delayMillis;
		this.what = what;
	}
	@Override
	public void run() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			// An interruption is only logged, and the message is still sent, just earlier.
			e.printStackTrace();
		}
		Message message = handler.obtainMessage(what);
		handler.sendMessage(message);
	}
}
