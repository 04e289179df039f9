/*
 * Finds the keys on a SmartCard-HSM token that still need to be sent to key escrow and saves their
 * aliases in the request content. The constructor and execute() both read the token's backend
 * host; when the token is offline, execute() returns the current status without touching a card.
 * execute(SmartCardHSMProvider) checks that the presented card is the requested token. It then
 * keeps each key that is in the escrow signer's key domain and has no escrow row yet. It commits
 * either success or an error state, and rethrows on failure.
 */
package org.obleria.pkicard.escrow.send;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMEntry;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.Arrays;
import java.util.LinkedList;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumerateKeysAction extends ServiceRequestSmartCardHSMAction {
    public static final String ACTION = "action.kess.enumeratekeys";
    private final Logger logger = LoggerFactory.getLogger(EnumerateKeysAction.class);
    /**
     * The shared request whose content receives the alias list; its cached content object is
     * mutated in place.
     */
    private SendKeyToEscrowSharedServiceRequest serviceRequest;

    public EnumerateKeysAction(SendKeyToEscrowSharedServiceRequest serviceRequest) {
        super(ACTION, serviceRequest);
        this.serviceRequest = serviceRequest;
        // Context fuer Suche nach Backends. Host, auf dem ich noch gesehen wurde
        String lastSeenAt = serviceRequest.getBackendConnectedTo();
        // Only when the token is online is the context narrowed to its host; otherwise the
        // inherited context is left unchanged.
        if (lastSeenAt != null) {
            context = "@" + lastSeenAt;
        }
    }

    @Override
    public JSONActionResult execute() {
        String lastSeenAt = serviceRequest.getBackendConnectedTo();
        // A null host means the token is offline, so no card work is attempted.
        if (lastSeenAt == null) {
            return getStatus();
        }
        return execute(serviceRequest.getContent().getTokenPath());
    }

    @Override
    public void execute(SmartCardHSMProvider provider) {
        try {
            // Get the card service using the provider
            SmartCardHSMCardService service = provider.getSmartCardHSMCardService();

            // This exception is raised inside the try, so it too is committed as an error state
            // and rethrown.
            if (!service.getId().equals(serviceRequest.getContent().getTokenPath())) {
                throw new ServiceRequestActionException("Wrong Token presented");
            }

            // The signer's key domain UID is the filter for the loop below, and its id is the
            // lookup key for escrow rows.
            CVCSigner escrowSigner = serviceRequest.getKeyEscrowHolder().getSigner();

            LinkedList<String> result = new LinkedList<>();

            for (String alias: service.getAliases()) {
                SmartCardHSMEntry entry = service.getSmartCardHSMEntry(alias);
                SmartCardHSMKey key = entry.getKey();
                // Entries that carry no key object cannot be escrowed and are skipped.
                if (key == null)  continue;
                KeyDomain kd = key.getKeyDomain();
                // Keys with no key domain, or whose domain UID differs byte for byte from the
                // signer's, are outside the escrow domain.
                if (kd == null || !Arrays.equals(escrowSigner.getKeyDomain(), key.getKeyDomain().getKeyDomainUID()))
                    continue;
                // Search the list for key
                boolean isInKEss;
                // Each candidate key opens and closes its own handle before the next alias is
                // examined.
                try (Handle handle = PKIDMContext.getJDBI().open()) {
                    KeyEscrowDAO dao = handle.attach(KeyEscrowDAO.class);
                    // A row for this signer id and key id means the key is already escrowed.
                    KeyEscrowDTO dto = dao.getKeyEscrowBySignerAndKeyId(escrowSigner.getId(), key.getKeyId());
                    isInKEss = (dto != null);
                    if (isInKEss)
                        logger.debug("Key " + dto.getName() + " already in escrow");
                }
                if (!isInKEss) {
                    // The result keeps the order in which getAliases returned the aliases.
                    result.add(alias);
                }
            }
            // The previous list is replaced entirely; if no key qualifies, it becomes empty, and
            // SendKeyToEscrowAction.preFlightCheck then returns false.
            serviceRequest.getContent().aliases = result;
            serviceRequest.setStatusInfo("Keys enumerated");
            // A null argument commits the request without an error state.
            serviceRequest.commit(null);
            return;
        } catch (Exception e) {
            logger.error("Enumerate keys  failed", e);
            serviceRequest.setStatusInfo("Enumerate keys failed");
            serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
            throw new ServiceRequestActionException(e.getMessage(), e);
        }
    }
}
