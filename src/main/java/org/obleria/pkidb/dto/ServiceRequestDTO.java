/*
 * Row bean for a service request, filled by Jdbi's bean mapper and bound by property name in the
 * DAO's update and insert statements.
 */
package org.obleria.pkidb.dto;

/**
 * Mutable holder for a service request record. state holds the status info and content the
 * request's JSON content.
 */
public class ServiceRequestDTO {

	private Long id;
	private String title;
	private String details;
	private Long originatorId;
	private Long recipientId;
	/**
	 * Bound as assigned_to_role by the update; ServiceRequestBase.setRoleId writes it.
	 */
	private Long assignedToRole;
	/**
	 * Integer, so it can be null; ServiceRequestBase.getLifeCycle unboxes it into an int, which
	 * throws on null.
	 */
	private Integer lifecycle;
	/**
	 * Holds the status info string; the transition insert copies it into status_info.
	 */
	private String state;
	/**
	 * Raw JSON text; ServiceRequestBase parses it into its content view and writes the view back
	 * here on commit.
	 */
	private String content;

	public ServiceRequestDTO() { }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Long getOriginatorId() {
		return originatorId;
	}

	public void setOriginatorId(Long originatorId) {
		this.originatorId = originatorId;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Long recipientId) {
		this.recipientId = recipientId;
	}

	public Long getAssignedToRole() {
		return assignedToRole;
	}

	public void setAssignedToRole(Long assignedToRole) {
		this.assignedToRole = assignedToRole;
	}

	public Integer getLifecycle() {
		return lifecycle;
	}

	public void setLifecycle(Integer lifecycle) {
		this.lifecycle = lifecycle;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// Prints content in full, so the output grows with the JSON.
		return "ServiceRequest [id=" + id + ", title=" + title + ", details=" + details + ", originatorId="
				+ originatorId + ", recipientId=" + recipientId + ", assignedToRole=" + assignedToRole
				+ ", lifecycle=" + lifecycle + ", state=" + state + ", content=" + content + "]";
	}
}
