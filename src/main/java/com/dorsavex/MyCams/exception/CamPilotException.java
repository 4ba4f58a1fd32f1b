/*
 * Checked base exception for UnavailableCamException and UnsupportedCamAction, so one catch of
 * this type also handles both; constructors only forward message and cause.
 */
package com.dorsavex.MyCams.exception;

public class CamPilotException extends Exception {

	private static final long serialVersionUID = 1L;

	public CamPilotException() {
		super();
	}

	public CamPilotException(String detailMessage) {
		super(detailMessage);
	}

	public CamPilotException(Throwable throwable) {
		super(throwable);
	}

	public CamPilotException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	

}
