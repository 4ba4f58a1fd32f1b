/*
 * Subclass of CamPilotException with no fields of its own, so a CamPilotException handler also
 * catches it; unlike its siblings it pins an explicit nonzero serialVersionUID for serialization.
 */
package com.dorsavex.MyCams.exception;

public class UnsupportedCamAction extends CamPilotException {

    private static final long serialVersionUID = 1329535562786944994L;

    public UnsupportedCamAction() {
        super();
    }

    public UnsupportedCamAction(final String _message) {
        super(_message);
    }

    public UnsupportedCamAction(final Throwable _cause) {
        super(_cause);
    }

    public UnsupportedCamAction(final String _message, final Throwable _cause) {
        super(_message, _cause);
    }



}
