/*
 * Contract for a service request: reading its content, changing lifecycle, status and details, and
 * committing them with a transition record.
 */
package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.databind.JsonNode;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

public interface ServiceRequest {

	/**
	 * May answer null for an action the request does not know.
	 */
	ServiceRequestAction getActionFor(JSONAction action);

	JsonNode getContentTree();

	/**
	 * Implementations narrow the type to their content view.
	 */
	Object getContent();

	Long getId();

	String getTitle();

	String getEmail();

	void setStatusInfo(String info);

	void setActionInfo(String info);

	String getActionInfo();

	/**
	 * In ServiceRequestBase, stores the row and records a transition by subjectId; the
	 * one-argument form uses the user set by setUserId.
	 */
	void commit(Long subjectId, ServiceRequestStateContent content);

	void commit(ServiceRequestStateContent content);

	int getLifeCycle();

	Long getOriginatorId();

	Long getRecipientId();

	/**
	 * Changes only the in-memory row until the next commit.
	 */
	void setLifeCycle(int state);

	void updateDetails(String details);

	void updateContent(ServiceRequestContentView view);

	void setUserId(Long userId);

	void setRoleId(Long roleId);

	ServiceRequestDTO getDTO();
}
