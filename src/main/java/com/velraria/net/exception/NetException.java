/*
 * Checked exception that CodedNetException extends; its constructors only pass message and cause
 * on to Exception and add no state.
 */
package com.velraria.net.exception;

public class NetException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetException() {
		super();
	}
	public NetException(String detailMessage) {
		super(detailMessage);
	}
	public NetException(String detailMessage, Throwable throwable) {
		super(detailMessage,throwable);
	}
	public NetException(Throwable throwable) {
		super(throwable);
	}
}
