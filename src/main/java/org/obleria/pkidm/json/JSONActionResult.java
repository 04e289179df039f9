/*
 * Immutable result of an action; detail is null on success and holds the exception message when
 * ServiceRequestSingleAction reports FAILED.
 */
package org.obleria.pkidm.json;

import org.obleria.pkidm.action.ServiceRequestActionStates;

/**
 * Result of an action, written as {"state":"COMPLETED","detail":...}.
 */
public class JSONActionResult {

	private ServiceRequestActionStates state;
	private String detail;

	public JSONActionResult(ServiceRequestActionStates state, String detail) {
		this.state = state;
		this.detail = detail;
	}

	public ServiceRequestActionStates getState() {
		return state;
	}

	public String getDetail() {
		return detail;
	}
}
