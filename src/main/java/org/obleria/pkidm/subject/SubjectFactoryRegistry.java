package org.obleria.pkidm.subject;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Makes subjects of a given type from their records; the type needs a constructor taking the
 * SubjectDTO.
 */
public class SubjectFactoryRegistry {

	public <T> T getById(Long id, Class<T> type) {
		SubjectDTO dto;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto = handle.attach(SubjectDAO.class).getSubject(id);
		}
		try {
			return type.getConstructor(SubjectDTO.class).newInstance(dto);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("No subject factory for " + type.getName(), e);
		}
	}
}
