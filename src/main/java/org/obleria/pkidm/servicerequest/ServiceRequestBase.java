package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service request over a ServiceRequestDTO with JSON content. The content view read by
 * getContentView is kept, so that commit stores what the actions changed in it.
 */
public abstract class ServiceRequestBase implements ServiceRequest {
	private final Logger logger = LoggerFactory.getLogger(ServiceRequestBase.class);

	static final ObjectMapper om = new ObjectMapper();

	protected ServiceRequestDTO dto;

	/**
	 * The user on whose behalf actions run; commit records transitions by this subject.
	 */
	protected Long userId;

	private ServiceRequestContentView contentView;
	private String actionInfo;

	public ServiceRequestBase(ServiceRequestDTO dto) {
		this.dto = dto;
	}

	/**
	 * Reads the content into a T on first use; later calls answer the same object.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ServiceRequestContentView> T getContentView(Class<T> type) {
		if (contentView == null) {
			try {
				contentView = om.readValue(dto.getContent(), type);
			} catch (JsonProcessingException e) {
				logger.error("Failed to parse content : " + dto.getContent(), e);
				throw new RuntimeException("Failed to parse content field", e);
			}
		}
		return (T) contentView;
	}

	@Override
	public JsonNode getContentTree() {
		try {
			return om.readTree(dto.getContent());
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Failed to parse content field", e);
		}
	}

	@Override
	public Long getId() {
		return dto.getId();
	}

	@Override
	public String getTitle() {
		return dto.getTitle();
	}

	@Override
	public String getEmail() {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return handle.attach(SubjectDAO.class).getSubject(dto.getOriginatorId()).getEmail();
		}
	}

	@Override
	public void setStatusInfo(String info) {
		dto.setState(info);
	}

	@Override
	public void setActionInfo(String info) {
		actionInfo = info;
	}

	@Override
	public String getActionInfo() {
		return actionInfo;
	}

	/**
	 * Stores content, life cycle, status info and assigned role, and records the transition with
	 * the state as JSON; a null state is recorded as "{}".
	 */
	@Override
	public void commit(Long subjectId, ServiceRequestStateContent state) {
		String jsonstr;
		try {
			if (contentView != null) {
				dto.setContent(om.writeValueAsString(contentView));
			}
			jsonstr = state == null ? "{}" : om.writeValueAsString(state);
		} catch (JsonProcessingException e) {
			logger.error("Error setting content", e);
			throw new RuntimeException("Error setting content", e);
		}
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			handle.attach(ServiceRequestDAO.class).addLifeCycleTransition(dto, subjectId, jsonstr);
		}
	}

	@Override
	public void commit(ServiceRequestStateContent state) {
		commit(userId, state);
	}

	@Override
	public int getLifeCycle() {
		return dto.getLifecycle();
	}

	@Override
	public Long getOriginatorId() {
		return dto.getOriginatorId();
	}

	@Override
	public Long getRecipientId() {
		return dto.getRecipientId();
	}

	@Override
	public void setLifeCycle(int state) {
		dto.setLifecycle(state);
	}

	@Override
	public void updateDetails(String details) {
		dto.setDetails(details);
	}

	/**
	 * Replaces the content; the next commit stores it.
	 */
	@Override
	public void updateContent(ServiceRequestContentView view) {
		contentView = view;
	}

	@Override
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public void setRoleId(Long roleId) {
		dto.setAssignedToRole(roleId);
	}

	@Override
	public ServiceRequestDTO getDTO() {
		return dto;
	}
}
