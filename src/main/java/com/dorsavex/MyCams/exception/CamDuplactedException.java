/*
 * Checked exception that XmlFileMngt catches from CamSqlLite.createCam to report a cam already
 * stored; its four constructors only pass message and cause on to Exception.
 */
package com.dorsavex.MyCams.exception;

public class CamDuplactedException extends Exception {

	private static final long serialVersionUID = 1L;

	public CamDuplactedException() {
		super();
	}

	public CamDuplactedException(String detailMessage) {
		super(detailMessage);
	}

	public CamDuplactedException(Throwable throwable) {
		super(throwable);
	}

	public CamDuplactedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	

}
