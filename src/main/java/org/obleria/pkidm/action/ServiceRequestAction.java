package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;

/**
 * An action on a service request, as named by a JSONAction.
 */
public interface ServiceRequestAction {

	JSONActionResult execute();
}
