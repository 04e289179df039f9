/*
 * Bean that Jdbi fills from an assignedrole row through its no-argument constructor and setters.
 */
package org.obleria.pkidb.dto;

/**
 * Mutable holder for the assignment of a role to a subject.
 */
public class AssignedRoleDTO {

	private Long id;
	private Long subjectId;
	private Long roleId;

	/**
	 * Needed by the bean mapper, which creates the object empty and then calls the setters.
	 */
	public AssignedRoleDTO() { }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	@Override
	public String toString() {
		return "AssignedRole [id=" + id + ", subjectId=" + subjectId + ", roleId=" + roleId + "]";
	}
}
