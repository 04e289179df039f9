/*
 * Reads one subject row by id into a SubjectDTO; an id with no row yields null.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.SubjectDTO;

@RegisterBeanMapper(SubjectDTO.class)
public interface SubjectDAO {

	@SqlQuery("SELECT * FROM subject WHERE id = :id")
	SubjectDTO getSubject(@Bind("id") Long id);
}
