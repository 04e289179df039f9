/*
 * Represents the receive-from-escrow service request. It loads its content view, trust center and
 * key escrow holder on first use and caches them. Holder, role and token lookups each open a
 * short-lived JDBI handle that try-with-resources closes. getActionFor maps the save, generate
 * exchange key and receive-from-escrow action names to new action objects bound to this request,
 * and returns null for any other name.
 */
package org.obleria.pkicard.escrow.receive;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveKeyFromEscrowSharedServiceRequest extends ServiceRequestBase {

	public final static String PROCESS = "ReceiveKeyFromEscrow";
	private final Logger logger = LoggerFactory.getLogger(ReceiveKeyFromEscrowSharedServiceRequest.class);
	private TrustCenter trustCenter;
	private KeyEscrow keyEscrowHolder;
	private ReceiveKeyFromEscrowContent content;

	
	public ReceiveKeyFromEscrowSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}
	
	public TrustCenter getTrustCenter() {
		if (trustCenter == null) {
			// The recipient ID identifies the trust center; because the result is cached, a later
			// change of recipient is not picked up.
			trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(getRecipientId(), TrustCenter.class);
		}
		return trustCenter;
	}
	
	public KeyEscrow getKeyEscrowHolder() {
		if (keyEscrowHolder == null) {
			try (Handle handle = PKIDMContext.getJDBI().open()) {
				HolderDAO dao = handle.attach(HolderDAO.class);
				// The holder ID comes from the content, and the KeyEscrow built from it is reused
				// for the life of this object.
				HolderDTO holder = dao.getHolder(this.getContent().keyEscrowHolderId);
				keyEscrowHolder = new KeyEscrow(holder);
			}
		}
		return keyEscrowHolder;
	}

	public boolean hasRole(Long roleId) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			RoleDAO dao = handle.attach(RoleDAO.class);
			// A role counts as held when an assignment exists for this user and role ID.
			AssignedRoleDTO roleAssignment = dao.getAssignedRole(this.userId, roleId);
			return (roleAssignment != null);
		}		
	}

	public boolean isCAOfficer() {
		return hasRole(this.getTrustCenter().getCaRoleId());
	}

	public void assigntToCAOfficer() {
		// Sets the request's role to the trust center's CA role; the exchange key action calls
		// this after generating the key.
		this.setRoleId(this.getTrustCenter().getCaRoleId());
	}

	@Override
	public ReceiveKeyFromEscrowContent getContent() {
		if (content == null) {
			content = getContentView(ReceiveKeyFromEscrowContent.class);
		}
		return content;
	}

	public String getBackendConnectedTo() {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			TokenDTO dto = dao.getToken(this.getContent().getTokenPath());
			// An online value of zero yields null, which makes both actions' execute() return the
			// status without device work; otherwise the token's last-seen value is returned and
			// becomes the actions' context.
			if (dto.getOnline() == 0L) {
				// Backend reported offline state
				return null;
			}
			return dto.getLastSeenAt();
		}
	}

	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals(ServiceRequestSaveAction.ACTION)) {
			return new ServiceRequestSaveAction(this);
		}

		if (action.action.equals(GenerateExchangeKeyAction.ACTION)) {
			return new GenerateExchangeKeyAction(this);
		}

		if (action.action.equals(ReceiveKeyFromEscrowAction.ACTION)) {
			return new ReceiveKeyFromEscrowAction(this);
		}

		return null;
	}
}
