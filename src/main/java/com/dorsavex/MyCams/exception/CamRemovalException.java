/*
 * Checked exception with no fields of its own; each of the four constructors hands its optional
 * message and cause unchanged to Exception, so callers must catch or declare it.
 */
package com.dorsavex.MyCams.exception;

public class CamRemovalException extends Exception {

	private static final long serialVersionUID = 1L;

	public CamRemovalException() {
		super();
	}

	public CamRemovalException(String detailMessage) {
		super(detailMessage);
	}

	public CamRemovalException(Throwable throwable) {
		super(throwable);
	}

	public CamRemovalException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	

}
