/*
 * Exports the chosen keys of a SmartCard-HSM token into the key escrow database.
 * execute(SmartCardHSMProvider) runs in a fixed order: assertReady, then prepareKeyDomain, then
 * sendToEscrow for each alias, then deleteEphemeralKey. assertReady checks the content through
 * preFlightCheck, the token identity and the password status. prepareKeyDomain builds a temporary
 * XKEK key domain from the escrow signer's key domain and certificate chain. sendToEscrow wraps
 * each key that is not yet escrowed and stores it with the ephemeral chain. The order matters
 * because preFlightCheck fills tokenPath and aliases, and prepareKeyDomain sets sourceXKD, which
 * the later steps read.
 */
package org.obleria.pkicard.escrow.send;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.cert.CertPathBuilderException;
import java.util.List;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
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
 * Sends the selected keys of a token to the key escrow
 *
 */
public class SendKeyToEscrowAction extends ServiceRequestSmartCardHSMAction {
    private final Logger logger = LoggerFactory.getLogger(SendKeyToEscrowAction.class);
    public static final String ACTION = "action.kess.sendtoescrow";
    private SendKeyToEscrowSharedServiceRequest serviceRequest;
    /**
     * Stays null until prepareKeyDomain runs; the error path checks for null before cleaning up.
     */
    private XKEKKeyDomain sourceXKD;
    private SendKeyToEscrowContent content;
    /**
     * Both this field and aliases are set only by preFlightCheck, so execute reads them after
     * assertReady has run.
     */
    private String tokenPath;
    private List<String> aliases;

    public SendKeyToEscrowAction(SendKeyToEscrowSharedServiceRequest serviceRequest) {
        super(ACTION, serviceRequest);
        this.serviceRequest = serviceRequest;
        // Context fuer Suche nach Backends. Host, auf dem ich noch gesehen wurde
        String lastSeenAt = serviceRequest.getBackendConnectedTo();
        if (lastSeenAt != null) {
            context = "@" + lastSeenAt;
        }
    }

    public String getKey() {
        return ACTION;
    }

    @Override
    public SendKeyToEscrowSharedServiceRequest getServiceRequest() {
        return serviceRequest;
    }

    /**
     * Check if all preconditions for SR execute are met
     * @return true if a token path and at least one alias are set
     */
    public boolean preFlightCheck() {
        // Besides returning a result, this call caches content, tokenPath and aliases in fields
        // for the rest of the run.
        content = serviceRequest.getContent();
        tokenPath = content.getTokenPath();
        if (tokenPath == null) {
            return false;
        }
        aliases = serviceRequest.getContent().aliases;
        if (aliases == null || aliases.size() == 0) {
            return false;
        }
        return true;
    }

    protected void assertReady(SmartCardHSMProvider provider) throws OpenCardException, CertPathBuilderException {

        // The exception reaches execute's catch, which commits it as an error state.
        if (!preFlightCheck()) {
            throw new ServiceRequestActionException("Precondition for service request not fulfilled");
        }

        // Get the card service using the provider
        SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
        // The card's id must equal the token path from the request, so a different card is
        // rejected.
        if (!service.getId().equals(tokenPath)) {
            throw new ServiceRequestActionException("Wrong Token presented");
        }


        try {
            // Only the VERIFIED status for password reference 1 passes, so the token must already
            // be logged in before export.
            CHVCardServiceWithControl.PasswordStatus status = provider.getSmartCardHSMCardService().getPasswordStatus(null, 1);
            if (status != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
                throw new ServiceRequestActionException("Token " + tokenPath + " is not authenticated");
            }
        } catch (CardServiceException | CardTerminalException e) {
            logger.error("Device error", e);
            // Card and terminal errors are wrapped so that callers see a single exception type.
            throw new ServiceRequestActionException("Error while processing token " + tokenPath, e);
        }
    }


    /**
     * Must run after assertReady and before any sendToEscrow call. It creates the key domain from
     * the signer's key domain UID and generates an export key named after the escrow holder. It
     * then derives the XKEK from the escrow chain, which wrapKey depends on.
     */
    private void prepareKeyDomain(SmartCardHSMProvider provider) {
        KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();
        //
        // Derive temporary KeyDomain from key escrow certificate
        byte[] kdUID = keyEscrow.getSigner().getKeyDomain();
        sourceXKD = new XKEKKeyDomain(provider, kdUID);
        sourceXKD.generateExportKey(keyEscrow.getName());
        // key domain export = ephemeral key domain
        // derive XKEK secret point from export key and key escrow chain
        sourceXKD.deriveXKEKWith(keyEscrow.getCertificateChain());
    }

    /**
     * Skips a key that already has a row for this signer and key id, so running the action again
     * does not store the same key twice.
     */
    private void sendToEscrow(String name, Long escrowSignerId) {
        SmartCardHSMKey key = sourceXKD.getKey(name);
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            KeyEscrowDAO escrowDAO = handle.attach(KeyEscrowDAO.class);
            KeyEscrowDTO dto = escrowDAO.getKeyEscrowBySignerAndKeyId(escrowSignerId, key.getKeyId());
            if (dto != null) {
                logger.debug("Key " + name + " already in escrow");
                return;
            }

            byte[] wrappedKey = sourceXKD.wrapKey(key);
            SmartCardHSMCertificateChainTLV exportChain = sourceXKD.getEphemeralChain();

            // The stored row holds the ephemeral certificate chain next to the wrapped key.
            dto = new KeyEscrowDTO(null, escrowSignerId, key.getKeyId(), name,
                    exportChain.getBytes(), wrappedKey);
            escrowDAO.create(dto);
        } catch (Exception e) {
            // Any failure for one alias propagates and stops the loop in execute.
            logger.error("Send key to escrow failed", e);
            throw new ServiceRequestActionException("Send key to escrow failed", e);
        }
    }

    @Override
    public JSONActionResult execute() {
        String lastSeenAt = serviceRequest.getBackendConnectedTo();
        // If the token is offline, the current status is returned and no card is accessed.
        if (lastSeenAt == null) {
            return getStatus();
        }
        return execute(serviceRequest.getContent().getTokenPath());
    }

    @Override
    public void execute(SmartCardHSMProvider provider) {
        try {
            // Die vom User ausgesuchte Karte sollte jetzt da sein
            assertReady(provider);
            // Derive the XKEK key domain
            prepareKeyDomain(provider);

            Long escrowSignerId = serviceRequest.getKeyEscrowHolder().getSigner().getId();
            // Aliases are handled in list order; the first failing alias ends the loop.
            for (String alias: aliases) {
                sendToEscrow(alias, escrowSignerId);
            }
            // The ephemeral export key is removed once every selected key has been wrapped.
            sourceXKD.deleteEphemeralKey();
            serviceRequest.setStatusInfo("Send to escrow");
            // The life cycle changes only on the success path; the catch block leaves it
            // untouched.
            serviceRequest.setLifeCycle(11);
            serviceRequest.commit(null);
        } catch (Exception e) {
            logger.error("Send key to escrow failed", e);
            serviceRequest.setStatusInfo("Escrow failed");
            serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
            // The export key generated for this run does not stay on the token.
            if (sourceXKD != null && sourceXKD.getEphemeralKey() != null) {
                sourceXKD.deleteEphemeralKey();
            }
            throw new ServiceRequestActionException(e.getMessage(), e);
        }
    }
}
