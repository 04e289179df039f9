/*
 * Saves a request: commit with a null state records the transition as "{}" by the current user.
 */
package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

/**
 * Stores the request with its current content.
 */
public class ServiceRequestSaveAction extends ServiceRequestActionBase {

	public static final String ACTION = "action.save";

	public ServiceRequestSaveAction(ServiceRequestBase serviceRequest) {
		super(ACTION, serviceRequest);
	}

	@Override
	public JSONActionResult execute() {
		// Exceptions from commit propagate out of execute instead of becoming a FAILED result.
		serviceRequest.commit(null);
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, null);
	}
}
