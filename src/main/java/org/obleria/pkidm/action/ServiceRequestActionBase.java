package org.obleria.pkidm.action;

import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * Action named by its key, e.g. "action.save", on a service request.
 */
public abstract class ServiceRequestActionBase implements ServiceRequestAction {

	protected ServiceRequest serviceRequest;

	/**
	 * Where the action runs, e.g. "@backend" for the backend its token was last seen at.
	 */
	protected String context;

	private String key;

	public ServiceRequestActionBase(String key, ServiceRequest serviceRequest) {
		this.key = key;
		this.serviceRequest = serviceRequest;
	}

	public ServiceRequest getServiceRequest() {
		return serviceRequest;
	}

	public String getKey() {
		return key;
	}
}
