/*
 * A NetException that can also carry an int error code. Its constructors mirror NetException's,
 * and the ones that take a code store it before returning.
 */
package com.velraria.net.exception;

public class CodedNetException extends NetException{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 when a constructor without an errorCode argument is used, since int fields default
	 * to zero.
	 */
	private int errorCode;
	public CodedNetException() {
		super();
	}

	public CodedNetException(String detailMessage) {
		super(detailMessage);
	}

	public CodedNetException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CodedNetException(Throwable throwable) {
		super(throwable);
	}
	public CodedNetException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}
	
	public CodedNetException(int errorCode, String detailMessage) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	public CodedNetException(int errorCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.errorCode = errorCode;
	}

	public CodedNetException(int errorCode, Throwable throwable) {
		super(throwable);
		this.errorCode = errorCode;
	}
	public int getErrorCode() {
		return errorCode;
	}
}
