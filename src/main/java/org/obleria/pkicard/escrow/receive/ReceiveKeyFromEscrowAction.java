/*
 * Imports keys held in escrow into a receiving SmartCard-HSM key domain for a receive-from-escrow
 * service request. The flow matches the exchange key action: execute() returns the current status
 * when no backend is reported, otherwise it passes the token path to the inherited
 * execute(String). execute(provider) first checks that the presented token is the requested one
 * and is logged in. unwrapKeys then recovers the exchange key from the hex chain stored in the
 * content, derives the XKEK with the escrow's certificate chain and unwraps each key blob. On
 * success the status and life cycle are set and committed; any failure commits an error state and
 * rethrows.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.TLVEncodingException;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.util.LinkedList;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveKeyFromEscrowAction extends ServiceRequestSmartCardHSMAction {

	private final Logger logger = LoggerFactory.getLogger(ReceiveKeyFromEscrowAction.class);
	public final static String ACTION = "action.kess.receivefromescrow";

	private ReceiveKeyFromEscrowSharedServiceRequest serviceRequest;
	private ReceiveKeyFromEscrowContent content;
	private String tokenPath;

	public ReceiveKeyFromEscrowAction(ReceiveKeyFromEscrowSharedServiceRequest serviceRequest) {
		super(ReceiveKeyFromEscrowAction.ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		String backend = serviceRequest.getBackendConnectedTo();
		if (backend != null) {
			this.context = "@" + backend;
		}
	}

	public String getKey() {
		return ReceiveKeyFromEscrowAction.ACTION;
	}

	@Override
	public ServiceRequest getServiceRequest() {
		return this.serviceRequest;
	}
	
	/**
	 * Only the token path is checked here; the key domain is read inside unwrapKeys instead.
	 */
	public boolean preFlightCheck() {
		content = serviceRequest.getContent();
		tokenPath = content.getTokenPath();
		if (tokenPath == null) {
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
		// The card's ID must equal the token path recorded in the request, so keys are only
		// imported into the requested token.
		if (!service.getId().equals(tokenPath)) {
			throw new ServiceRequestActionException("Wrong Token presented");
		}

		// Is user logged in to Token?
		try {
			// Reads the password status for reference 1; anything other than VERIFIED stops the
			// import before any key is touched.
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
	
	/**
	 * Order matters: the exchange key must be set as the ephemeral key before the XKEK is derived,
	 * and the XKEK must exist before any blob is unwrapped. Any exception leaves the method before
	 * deleteEphemeralKey, which therefore only runs after every blob has been unwrapped.
	 */
	public void unwrapKeys(SmartCardHSMProvider provider) throws CertificateException {
		// Import into receiving key domain
		KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();
		byte[] keyDomainUID = keyEscrow.getSigner().getKeyDomain();
		XKEKKeyDomain receivingXKD = new XKEKKeyDomain(provider, keyDomainUID);
		// Escrow certificate chain for XKEK derivation 
		LinkedList<CardVerifiableCertificate> keyEscrowChain = keyEscrow
				.getCertificateChain();
		// exchange chain
		CardVerifiableCertificate exchangeCert;
		try {
			// Parses the hex chain stored by the exchange key action; a TLV parse error is
			// reported as an invalid exchange certificate chain.
			SmartCardHSMCertificateChainTLV exchangeChain = new SmartCardHSMCertificateChainTLV(
					HexString.parseHexString(serviceRequest
							.getContent().exchangeChainTLV));
			exchangeCert = exchangeChain.getCertificate();
		} catch (TLVEncodingException e) {
			throw new ServiceRequestActionException(
					"Invalid exchange certificate chain", e);
		}
		// The private key is found by the exchange certificate's subject public key identifier,
		// which links the stored chain to the key generated earlier in this key domain.
		SmartCardHSMPrivateKey exchangeKey = (SmartCardHSMPrivateKey) receivingXKD
			.getKey(exchangeCert.getSubjectPublicKeyIdentifier());
		// Set in key domain for XKEK derivation
		receivingXKD.setEphemeralKey(exchangeKey);
		receivingXKD.deriveXKEKWith(keyEscrowChain);
		// Blobs are decoded from hex and unwrapped in list order; an empty list unwraps nothing
		// but still deletes the ephemeral key.
		for (String keyblob : serviceRequest.getContent().keyblobs) {
			byte[] wrappedKey = HexString.parseHexString(keyblob);
			receivingXKD.unwrapKey(wrappedKey);
		}
		receivingXKD.deleteEphemeralKey();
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
			unwrapKeys(provider);
			
			// when done, change life cycle and state of service request and commit to DB
			this.serviceRequest.setStatusInfo("Received key from escrow");
			// Life cycle 11 is only set after unwrapKeys returned, that is after all blobs were
			// unwrapped.
			this.serviceRequest.setLifeCycle(11);
			// commit
			this.serviceRequest.commit(null);
		} catch (Exception ex) {
			// On error, the life cycle and state of service request is set to
			// error and commit to DB
			logger.error("Receive key from escrow failed", ex);
			// The error state is committed before the exception is rethrown wrapped, so the stored
			// request shows the failure as well as the caller.
			serviceRequest.setStatusInfo("Receive key from escrow failed");
			serviceRequest.commit(new ServiceRequestStateError(ex.getMessage()));
			throw new ServiceRequestActionException(ex.getMessage(), ex);
		}
	}
}
