/*
 * Lists the aliases on the presented SmartCard-HSM that belong to the escrow signer's key domain
 * and have no escrow record yet for that signer. The list is stored in the request content for
 * SendKeyToEscrowAction to process. execute() touches the card only when the token's backend is
 * known; otherwise it just returns the current status. The card-side execute(provider) checks the
 * token identity, filters the aliases and commits the request, or commits an error state if
 * anything throws.
 */
package org.obleria.pkicard.escrow;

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

	/**
	 * Action key that SendKeyToEscrowSharedServiceRequest.getActionFor matches to create this
	 * action.
	 */
	public static final String ACTION = "action.kess.enumerateKeys";
	private final Logger logger = LoggerFactory.getLogger(EnumerateKeysAction.class);
	private SendKeyToEscrowSharedServiceRequest serviceRequest;
	
	public EnumerateKeysAction(SendKeyToEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		// The context is only set for an online token; when the token is offline, context keeps
		// whatever value the superclass gave it.
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt != null) {
			context = "@"+lastSeenAt;
		}
	}


	@Override
	public JSONActionResult execute() {
		// getBackendConnectedTo returns null for an offline token, so no card operation is
		// attempted and only the status is reported.
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt == null) {
			return getStatus();
		}
		return execute(serviceRequest.getContent().getTokenPath());
	}
	

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
	        SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
	        // Guards against a different card being presented for the token path stored in the
	        // request; the catch below turns the exception into an error state.
	        if (!service.getId().equals(this.serviceRequest.getContent().getTokenPath())) {
	        	throw new ServiceRequestActionException("Wrong Token presented");
	        }
	        CVCSigner escrowSigner = this.serviceRequest.getKeyEscrowHolder().getSigner();
	        
            /*
             * Enumerate keys in the escrow signer's key domain that are not yet in escrow.
             */
            LinkedList<String> result = new LinkedList<String>();
            for (String alias : service.getAliases()) {
                SmartCardHSMEntry            entry = service.getSmartCardHSMEntry(alias);

				SmartCardHSMKey key = entry.getKey();
				// Entries that carry no key are skipped.
				if (key == null) {
					continue;
				}

				KeyDomain kd = key.getKeyDomain();
				// Keys without a key domain never reach result.add, so only keys that sit in a
				// domain can be listed.
				if (kd != null) {
					// Compares the domain UIDs byte by byte, so keys from any other domain are
					// ignored.
					if (!Arrays.equals(escrowSigner.getKeyDomain(), kd.getKeyDomainUID())) {
						continue;
					}

					// Opens a new handle for each key; SendKeyToEscrowAction repeats the same
					// lookup by signer id and key id before it wraps a key.
					try (Handle handle = PKIDMContext.getJDBI().open()) {
						KeyEscrowDAO ekd = handle.attach(KeyEscrowDAO.class);
						KeyEscrowDTO existingKey = ekd.getKeyEscrowBySignerAndKeyId(escrowSigner.getId(),
								key.getKeyId());
						if (existingKey != null) {
							logger.debug("Key " + existingKey.getName() + " already in escrow");
							continue;
						}
					}
					result.add(alias);
				}
            }
            // Replaces any earlier list, so a repeated enumeration reflects the current card and
            // escrow table.
            this.serviceRequest.getContent().aliases = result;
            
           	this.serviceRequest.setStatusInfo("Keys enumerated");
			// Passing null commits the request without an error state.
			this.serviceRequest.commit(null);

		} catch (Exception e) {
			logger.error("Enumerate keys  failed", e);
			this.serviceRequest.setStatusInfo("Enumerate keys failed");
			ServiceRequestStateError state = new ServiceRequestStateError(e.getMessage());
			this.serviceRequest.commit(state);
			// Rethrown after the error state is committed, so the failure is both stored and
			// reported to the caller.
			throw new ServiceRequestActionException(e.getMessage(), e);
		}

	}

}
