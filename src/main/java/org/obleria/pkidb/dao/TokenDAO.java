/*
 * Finds a token row by its path string rather than by a numeric id, mapped onto a TokenDTO.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.TokenDTO;

@RegisterBeanMapper(TokenDTO.class)
public interface TokenDAO {

	@SqlQuery("SELECT * FROM token WHERE path = :path")
	TokenDTO getToken(@Bind("path") String path);
}
