/*
 * Checked exception carrying only a message and cause; the four constructors forward them to
 * Exception, so any method that throws it must declare it.
 */
package com.dorsavex.MyCams.exception;

public class InvalidCamException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCamException() {
		super();
	}

	public InvalidCamException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidCamException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidCamException(Throwable throwable) {
		super(throwable);
	}

}
