/*
 * Sends the keys listed in the request content to key escrow. It prepares an export key domain on
 * the card, wraps each listed key, and stores the wrapped blob with the ephemeral certificate
 * chain as a KeyEscrowDTO. prepareKeyDomain must run before sendToEscrow, because sourceXKD holds
 * the export key and derived XKEK that wrapKey and getEphemeralChain rely on. Keys already
 * escrowed for the signer are skipped, and any failure commits an error state.
 */
package org.obleria.pkicard.escrow;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It will compute the escrow by sending all keys enumerated in serviceRequest.getContent().aliases.
 */

public class SendKeyToEscrowAction extends ServiceRequestSmartCardHSMAction {

	private final Logger logger = LoggerFactory.getLogger(SendKeyToEscrowAction.class);
	public static final String ACTION = "action.kess.sendtoescrow";
	private SendKeyToEscrowSharedServiceRequest serviceRequest;
	/**
	 * Set by prepareKeyDomain and shared by sendToEscrow and the cleanup in execute; it stays null
	 * if preparation never started.
	 */
	private XKEKKeyDomain sourceXKD;

	public SendKeyToEscrowAction(SendKeyToEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt != null) {
			context = "@"+lastSeenAt;
		}
	}


	public String getKey() {
		return ACTION;
	}

	@Override
	public SendKeyToEscrowSharedServiceRequest getServiceRequest() {
		return serviceRequest;
	}


    private void prepareKeyDomain(SmartCardHSMProvider provider) {
    	KeyEscrow keyEscrow = this.serviceRequest.getKeyEscrowHolder();
    	
        // The export domain is the escrow signer's key domain, the same one EnumerateKeysAction
        // filters on.
        byte[] kdUID = keyEscrow.getSigner().getKeyDomain();
        sourceXKD = new XKEKKeyDomain(provider, kdUID);
		// The export key must exist before the XKEK can be derived with the escrow holder's
		// certificate chain, so these two calls keep this order.
		sourceXKD.generateExportKey(keyEscrow.getName());
		sourceXKD.deriveXKEKWith(keyEscrow.getCertificateChain());
    }
    
    private void sendToEscrow(String name, Long escrowSignerId) {
    	SmartCardHSMKey key = sourceXKD.getKey(name);
    	
    	try (Handle handle = PKIDMContext.getJDBI().open()) {
    		KeyEscrowDAO eskd = handle.attach(KeyEscrowDAO.class);
    		// Repeats the enumeration check, so a key escrowed after enumeration or listed twice
    		// is not stored again.
    		KeyEscrowDTO k = eskd.getKeyEscrowBySignerAndKeyId(escrowSignerId, key.getKeyId());
    		if (k != null) {
    			logger.debug("Key " + name +" already in escrow");
    			return;
    		}					
    		
    		byte[] wrappedKey = sourceXKD.wrapKey(key);
    		SmartCardHSMCertificateChainTLV exportChain = sourceXKD.getEphemeralChain();
    		k = new KeyEscrowDTO(null, escrowSignerId, key.getKeyId(), name, exportChain.getBytes(), wrappedKey);
    		eskd.create(k);
    		
    	} catch (Exception e) {
    		logger.error("Send key to escrow failed", e);
    		// Wrapping or storing failures are rethrown so the catch in execute commits the error
    		// state and removes the ephemeral key.
    		throw new ServiceRequestActionException("Send key to escrow failed", e);
    	}
    	
    }
    

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		// As in EnumerateKeysAction, an offline token yields only the status.
		if (lastSeenAt == null) {
			return getStatus();
		}
		return execute(serviceRequest.getContent().getTokenPath());
	}
	

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {

			this.prepareKeyDomain(provider);
			Long escrowSignerId = this.serviceRequest.getKeyEscrowHolder().getSigner().getId();
			// Aliases are processed in list order, and the first failure stops the loop; keys
			// stored before that failure stay in escrow.
			for (String alias: this.serviceRequest.getContent().aliases) {
				this.sendToEscrow(alias, escrowSignerId);
			}
			
			// This is reached only after every alias was sent. On failure the ephemeral key is
			// deleted below.
			this.sourceXKD.deleteEphemeralKey();
           	this.serviceRequest.setStatusInfo("Send to escrow");
           	this.serviceRequest.setLifeCycle(11);
			this.serviceRequest.commit(null);
        	
		} catch (Exception e) {
			logger.error("Send key to escrow failed", e);
			this.serviceRequest.setStatusInfo("Escrow failed");
			ServiceRequestStateError state = new ServiceRequestStateError(e.getMessage());
			this.serviceRequest.commit(state);
			// The null checks cover a failure before or during prepareKeyDomain, when there may be
			// no ephemeral key to delete.
			if (this.sourceXKD != null && this.sourceXKD.getEphemeralKey() != null) {
				this.sourceXKD.deleteEphemeralKey();
			}
			throw new ServiceRequestActionException(e.getMessage(), e);
		}

	}

}
