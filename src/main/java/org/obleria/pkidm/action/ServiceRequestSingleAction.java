/*
 * Runs an action's work once and caches its outcome as COMPLETED or FAILED for all later calls.
 */
package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * An action whose work in executeImpl runs once; a later execute answers the first result.
 */
public abstract class ServiceRequestSingleAction implements ServiceRequestAction {

	protected ServiceRequest serviceRequest;
	private JSONActionResult result;

	public ServiceRequestSingleAction(ServiceRequest serviceRequest) {
		this.serviceRequest = serviceRequest;
	}

	protected abstract void executeImpl();

	/**
	 * Synchronized so concurrent callers run executeImpl at most once.
	 */
	@Override
	public synchronized JSONActionResult execute() {
		// A null result means not yet run; a FAILED result is kept too, so a failed action is not
		// retried.
		if (result == null) {
			try {
				executeImpl();
				result = new JSONActionResult(ServiceRequestActionStates.COMPLETED, null);
			} catch (ServiceRequestActionException e) {
				result = new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
			}
		}
		return result;
	}
}
