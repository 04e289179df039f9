/*
 * Checks role assignments: one query finds the assignedrole row pairing a subject with a role.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.AssignedRoleDTO;

/**
 * Rows are mapped onto AssignedRoleDTO by column name.
 */
@RegisterBeanMapper(AssignedRoleDTO.class)
public interface RoleDAO {

	/**
	 * Null when the subject is not assigned the role.
	 */
	@SqlQuery("SELECT * FROM assignedrole WHERE subject_id = :subjectId AND role_id = :roleId")
	AssignedRoleDTO getAssignedRole(@Bind("subjectId") Long subjectId, @Bind("roleId") Long roleId);
}
