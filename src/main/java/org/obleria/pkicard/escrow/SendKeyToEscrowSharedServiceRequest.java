/*
 * Service request for the send-to-escrow process; it maps action names to the save, enumerate or
 * send actions and supplies the shared data those actions use. The content and the key escrow
 * holder are each loaded on first use and cached in fields. The holder is read with the holder id
 * taken from the content. getBackendConnectedTo queries the token table on every call and yields
 * null when the token is offline.
 */
package org.obleria.pkicard.escrow;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendKeyToEscrowSharedServiceRequest extends ServiceRequestBase {

	public static final String PROCESS = "SendKeyToEscrow";
	private final Logger logger = LoggerFactory.getLogger(SendKeyToEscrowSharedServiceRequest.class);
	private KeyEscrow keyEscrowHolder;
	private SendKeyToEscrowContent content;
	

	public SendKeyToEscrowSharedServiceRequest(ServiceRequestDTO serviceRequest) {
		super(serviceRequest);
	}
	

	public KeyEscrow getKeyEscrowHolder(){
		// Loaded on first use with a short-lived handle; later calls return the cached object even
		// if the holder record changes.
		if (this.keyEscrowHolder == null) {
	        try (Handle handle = PKIDMContext.getJDBI().open()) {
	            HolderDAO hd = handle.attach(HolderDAO.class);
	        	HolderDTO holder = hd.getHolder(getContent().keyEscrowHolderId);
	        	this.keyEscrowHolder = new KeyEscrow(holder);
	        }
		}
		return this.keyEscrowHolder;
	}

	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals("action.save")) {
			return new ServiceRequestSaveAction(this);
		} else if (action.action.equals(EnumerateKeysAction.ACTION)) {
			return new EnumerateKeysAction(this);
		} else if (action.action.equals(SendKeyToEscrowAction.ACTION)) {
			return new SendKeyToEscrowAction(this);
		}
		// Action names that match none of the three branches yield null.
		return null;
	}

	@Override
	public SendKeyToEscrowContent getContent() {
		if (content == null) {
			// Cached, so the alias list that EnumerateKeysAction assigns stays on this one object
			// that later calls return.
			content = (SendKeyToEscrowContent) getContentView(SendKeyToEscrowContent.class);
		}
		return this.content;
	}

	
	public String getBackendConnectedTo() {
		Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            TokenDAO td = handle.attach(TokenDAO.class);
            TokenDTO t = td.getToken(getContent().getTokenPath());
            // An online value of zero means offline; otherwise lastSeenAt is returned, and the
            // actions prefix it with "@" to form their context.
            if (t.getOnline() == 0) {
            	return null;
            }
            return t.getLastSeenAt();
        } 
	}


}
