package org.obleria.pkidm.action;

/**
 * Unchecked; its message becomes the detail of a FAILED action result.
 */
public class ServiceRequestActionException extends RuntimeException {

	public ServiceRequestActionException(String message) {
		super(message);
	}

	public ServiceRequestActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
