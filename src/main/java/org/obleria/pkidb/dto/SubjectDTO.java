/*
 * Row bean for a subject, created empty and filled by Jdbi's bean mapper.
 */
package org.obleria.pkidb.dto;

/**
 * Mutable holder for a subject record. content is a JSON object.
 */
public class SubjectDTO {

	private Long id;
	private String name;
	/**
	 * ServiceRequestBase.getEmail reads this from the originator's subject.
	 */
	private String email;
	/**
	 * Stored as unparsed JSON text; nothing in this class reads or checks it.
	 */
	private String content;

	public SubjectDTO() { }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "Subject [id=" + id + ", name=" + name + ", email=" + email + ", content=" + content + "]";
	}
}
