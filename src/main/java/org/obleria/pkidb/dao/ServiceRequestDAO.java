/*
 * Reads a service request row and writes its changes together with a lifecycletransition record;
 * addLifeCycleTransition runs the update and the insert in one transaction.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;
import org.obleria.pkidb.dto.ServiceRequestDTO;

@RegisterBeanMapper(ServiceRequestDTO.class)
public interface ServiceRequestDAO {

	@SqlQuery("SELECT * FROM servicerequest WHERE id = :id")
	ServiceRequestDTO getServiceRequest(@Bind("id") Long id);

	/**
	 * Only details, assigned role, lifecycle, state and content are written; title, originator and
	 * recipient keep their stored values.
	 */
	@SqlUpdate("UPDATE servicerequest SET details = :details, assigned_to_role = :assignedToRole, lifecycle = :lifecycle, "
			+ "state = :state, content = :content WHERE id = :id")
	void update(@BindBean ServiceRequestDTO dto);

	/**
	 * The transition's status_info column takes the request's own state string, while its state
	 * column takes the separate state argument.
	 */
	@SqlUpdate("INSERT INTO lifecycletransition (servicerequest_id, subject_id, lifecycle, status_info, state) "
			+ "VALUES (:sr.id, :subjectId, :sr.lifecycle, :sr.state, :state)")
	void insertTransition(@BindBean("sr") ServiceRequestDTO dto, @Bind("subjectId") Long subjectId, @Bind("state") String state);

	/**
	 * Stores the request's row and records the transition by subjectId, with the state as JSON.
	 */
	@Transaction
	default void addLifeCycleTransition(ServiceRequestDTO dto, Long subjectId, String state) {
		// Update comes before the insert; @Transaction rolls both back together if either fails.
		update(dto);
		insertTransition(dto, subjectId, state);
	}
}
