/*
 * Service request for the SendKeyToEscrow process that the two escrow actions share. It parses the
 * content once and caches it, and loads the escrow holder lazily. It maps action names to new
 * action objects and looks up the backend host of the token in the token table.
 */
package org.obleria.pkicard.escrow.send;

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

    public SendKeyToEscrowSharedServiceRequest(ServiceRequestDTO dto) {
        super(dto);
    }

    public KeyEscrow getKeyEscrowHolder() {
        // Loaded once per request object; a later change to keyEscrowHolderId has no effect on the
        // cached holder.
        if (keyEscrowHolder == null) {
            try (Handle handle =  PKIDMContext.getJDBI().open()) {
                HolderDAO dao = handle.attach(HolderDAO.class);
                HolderDTO holder = dao.getHolder(getContent().keyEscrowHolderId);
                keyEscrowHolder = new KeyEscrow(holder);
            }
        }
        return keyEscrowHolder;
    }

    /**
     * Each call builds a new action; unknown action names yield null.
     */
    public ServiceRequestAction getActionFor(JSONAction action) {
        if (action.action.equals(ServiceRequestSaveAction.ACTION)) {
            return new ServiceRequestSaveAction(this);
        }
        if (action.action.equals(EnumerateKeysAction.ACTION)) {
            return new EnumerateKeysAction(this);
        }
        if (action.action.equals(SendKeyToEscrowAction.ACTION)) {
            return new SendKeyToEscrowAction(this);
        }
        return null;
    }

    @Override
    public SendKeyToEscrowContent getContent() {
        // Actions change this cached instance, for example the aliases written by
        // EnumerateKeysAction.
        if (content == null) {
            content = getContentView(SendKeyToEscrowContent.class);
        }
        return content;
    }

    // Returns the backend the token was last seen at, or null if the token is offline
    public String getBackendConnectedTo() {
        // Queries the database on every call, with no caching; both actions call it in their
        // constructor and again in execute().
        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            TokenDAO dao = handle.attach(TokenDAO.class);
            TokenDTO dto = dao.getToken(getContent().getTokenPath());
            // An online flag of 0 makes callers treat the token as offline and return the status.
            if (dto.getOnline() == 0) {
                return null;
            }
            return dto.getLastSeenAt();
        }
    }
}
