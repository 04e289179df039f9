package org.obleria.pkidm.subject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * A trust center subject; its content names the role of its CA officers, e.g. {"caRoleId":7}.
 */
public class TrustCenter {

	private SubjectDTO dto;

	public TrustCenter(SubjectDTO dto) {
		this.dto = dto;
	}

	public Long getCaRoleId() {
		try {
			return new ObjectMapper().readTree(dto.getContent()).path("caRoleId").asLong();
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Failed to parse content of subject " + dto.getId(), e);
		}
	}
}
