/*
 * Checked exception with no state of its own; the four constructors pass an optional message and
 * cause straight to Exception, so callers must catch or declare it.
 */
package com.dorsavex.MyCams.exception;

public class CamNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public CamNotFoundException() {
		super();
	}

	public CamNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public CamNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public CamNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	

}
