/*
 * Generates an ephemeral exchange key on a SmartCard-HSM token for a receive-from-escrow service
 * request and stores its certificate chain, hex-encoded, in the request content. execute() returns
 * the current status without touching a device when no backend is reported for the token;
 * otherwise it hands the token path to the inherited execute(String). In execute(provider),
 * assertReady runs preFlightCheck first, which loads the content, token path, escrow name and key
 * domain UID into fields that the key generation then reads, so that order is required. On success
 * it sets status text, life cycle and CA officer role and commits once; on any failure it commits
 * an error state and rethrows.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.security.cert.CertPathBuilderException;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateExchangeKeyAction extends ServiceRequestSmartCardHSMAction {

	private final Logger logger = LoggerFactory.getLogger(GenerateExchangeKeyAction.class);
	public final static String ACTION = "action.kess.generateexchangekey";

	private ReceiveKeyFromEscrowSharedServiceRequest serviceRequest;
	private ReceiveKeyFromEscrowContent content;
	private String tokenPath;
	private byte[] keyDomainUID;
	private String escrowName;

	public GenerateExchangeKeyAction(ReceiveKeyFromEscrowSharedServiceRequest serviceRequest) {
		super(GenerateExchangeKeyAction.ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		String backend = serviceRequest.getBackendConnectedTo();
		if (backend != null) {
			// The context is the reported backend prefixed with "@", and stays unset when no
			// backend is reported at construction time.
			this.context = "@" + backend;
		}
	}

	public String getKey() {
		return GenerateExchangeKeyAction.ACTION;
	}

	@Override
	public ServiceRequest getServiceRequest() {
		return this.serviceRequest;
	}
	
	/**
	 * Fills content, tokenPath, escrowName and keyDomainUID from the service request and returns
	 * false if the token path or the signer's key domain is missing; execute(provider) relies on
	 * these fields, so this must run before any key work.
	 */
	public boolean preFlightCheck() {
		content = serviceRequest.getContent();
		tokenPath = content.getTokenPath();
		if (tokenPath == null) {
			return false;
		}
		KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();
		escrowName = keyEscrow.getName();
		this.keyDomainUID = keyEscrow.getSigner().getKeyDomain();
		if (this.keyDomainUID == null) {
			return false;
		}
		return true;
	}

	protected void assertReady(SmartCardHSMProvider provider) throws OpenCardException, CertPathBuilderException {

		// Check token matches precondition
		if (!preFlightCheck()) {
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		}
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		// The card's ID must equal the token path recorded in the request, so the key is only
		// generated on the token the request names.
		if (!service.getId().equals(tokenPath)) {
			throw new ServiceRequestActionException("Wrong Token presented");
		}

		// Is user logged in to Token?
		try {
			// Reads the password status for reference 1 from the card service; any result other
			// than VERIFIED stops the action before key generation.
			CHVCardServiceWithControl.PasswordStatus status = provider.getSmartCardHSMCardService().getPasswordStatus(null, 1);
			if (status != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
				throw new ServiceRequestActionException("Token " + tokenPath + " is not authenticated");
			}
		}
		catch(CardServiceException|CardTerminalException ex) {
			logger.error("Device error", ex);
			throw new ServiceRequestActionException("Error while processing token " + tokenPath, ex);
		}
	}

	@Override
	public JSONActionResult execute() {
		String backend = serviceRequest.getBackendConnectedTo();
		if (backend == null) {
			// we are not connected with a smart card device backend, so we
			// don't bother to execute and just return the current status
			return getStatus();
		}
		return execute(serviceRequest.getContent().getTokenPath());
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			// throws a ServiceRequestActionException on precondition not met
			assertReady(provider);

			// do it
			XKEKKeyDomain xkd = new XKEKKeyDomain(provider, keyDomainUID);				
			// The key domain is opened with the UID read in preFlightCheck, and the escrow name is
			// passed to the generation.
			xkd.generateExchangeKey(escrowName);
			// The chain is written into the same content object the request caches, as a hex
			// string that the receive action later parses back with HexString.parseHexString.
			this.content.exchangeChainTLV = HexString
					.hexifyByteArray(xkd.getEphemeralChain().getBytes());

			// when done, change life cycle and state of service request and commit to DB
			this.serviceRequest.setStatusInfo("Generated exchange key");
			// Life cycle and CA officer role are set before the single commit, so they are stored
			// together with the status text.
			this.serviceRequest.setLifeCycle(3);
			this.serviceRequest.assigntToCAOfficer();
			// commit
			this.serviceRequest.commit(null);
		} catch (Exception ex) {
			// On error, the life cycle and state of service request is set to
			// error and commit to DB
			logger.error("Generate exchange key failed", ex);
			// The error state is committed before the exception is rethrown wrapped, so the stored
			// request shows the failure as well as the caller.
			serviceRequest.setStatusInfo("Generate exchange key failed");
			serviceRequest.commit(new ServiceRequestStateError(ex.getMessage()));
			throw new ServiceRequestActionException(ex.getMessage(), ex);
		}
	}
}
