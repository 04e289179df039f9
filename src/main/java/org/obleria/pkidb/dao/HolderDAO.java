/*
 * Looks up one holder row by id with Jdbi; the bean mapper fills a HolderDTO, and an id with no
 * row yields null.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.HolderDTO;

@RegisterBeanMapper(HolderDTO.class)
public interface HolderDAO {

	@SqlQuery("SELECT * FROM holder WHERE id = :id")
	HolderDTO getHolder(@Bind("id") Long id);
}
