/*
 * Subclass of CamPilotException that adds no state, so code catching CamPilotException also
 * receives it; the four constructors forward message and cause unchanged.
 */
package com.dorsavex.MyCams.exception;

public class UnavailableCamException extends CamPilotException {
	
    private static final long serialVersionUID = 1L;

    public UnavailableCamException() {
        super();
    }

    public UnavailableCamException(final String _message) {
        super(_message);
    }

    public UnavailableCamException(final Throwable _cause) {
        super(_cause);
    }

    public UnavailableCamException(final String _message, final Throwable _cause) {
        super(_message, _cause);
    }

	

}
