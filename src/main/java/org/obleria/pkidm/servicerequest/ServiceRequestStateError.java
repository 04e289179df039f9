package org.obleria.pkidm.servicerequest;

/**
 * State of a request whose action failed, recorded as {"error":"<message>"}.
 */
public class ServiceRequestStateError implements ServiceRequestStateContent {

	public String error;

	public ServiceRequestStateError(String error) {
		this.error = error;
	}
}
