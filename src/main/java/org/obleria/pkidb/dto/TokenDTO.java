/*
 * Mutable holder for one token's data: its path, hardware and type, the ids of its linked subject,
 * service request, managing role and certificate, two last-seen values and an online flag. Every
 * field has a plain getter and setter with no checks or conversion.
 */
package org.obleria.pkidb.dto;

import java.time.LocalDateTime;

public class TokenDTO {

	private Long id;
	private String path;
	private Long subjectId;
	/**
	 * Kept separately from lastSeenAt; nothing here converts between the two, so either can be set
	 * while the other stays null.
	 */
	private LocalDateTime lastSeen;
	private String lastSeenAt;
	private Long serviceRequestId;
	private Long type;
	private Long managedByRoleId;
	private String hardware;
	private Long certId;
	/**
	 * 0 while the token is offline.
	 */
	private Long online;
	
	/**
	 * Every field stays null until its setter is called.
	 */
	public TokenDTO() { }
	
	/**
	 * Sets every field except id, lastSeen and online, which stay null until their setters are
	 * called.
	 */
	public TokenDTO(String path, Long subjectId,
			String lastSeenAt, Long serviceRequestId, Long type,
			Long managedByRoleId, String hardware, Long certId) {
		super();
		this.path = path;
		this.subjectId = subjectId;
		this.lastSeenAt = lastSeenAt;
		this.serviceRequestId = serviceRequestId;
		this.type = type;
		this.managedByRoleId = managedByRoleId;
		this.hardware = hardware;
		this.certId = certId ;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public LocalDateTime getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(LocalDateTime lastSeen) {
		this.lastSeen = lastSeen;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public Long getManagedByRoleId() {
		return managedByRoleId;
	}

	public void setManagedByRoleId(Long managedByRoleId) {
		this.managedByRoleId = managedByRoleId;
	}

	public String getHardware() {
		return hardware;
	}

	public void setHardware(String hardware) {
		this.hardware = hardware;
	}

	public String getLastSeenAt() {
		return lastSeenAt;
	}

	public void setLastSeenAt(String lastSeenAt) {
		this.lastSeenAt = lastSeenAt;
	}
	
	public Long getCertId() {
		return certId;
	}

	public void setCertId(Long certId) {
		this.certId = certId;
	}

	/**
	 * Returns null, not 0, when never set, so an offline check against 0 does not cover that case.
	 */
	public Long getOnline() {
		return online;
	}

	public void setOnline(Long online) {
		this.online = online;
	}

	@Override
	public String toString() {
		// Lists every field except online, under the label Token.
		return "Token [id=" + id + ", path=" + path + ", subjectId=" + subjectId + ", lastSeen=" + lastSeen
				+ ", lastSeenAt=" + lastSeenAt + ", serviceRequestId=" + serviceRequestId + ", type=" + type
				+ ", managedByRoleId=" + managedByRoleId + ", hardware=" + hardware + ", certId=" + certId + "]";
	}


}
