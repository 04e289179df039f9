/*
 * Runs a service request against a SmartCard-HSM, either on a token already held by the HSMService
 * or on a card reached through a remote terminal. Both paths end in execute(SmartCardHSMProvider),
 * an empty hook that subclasses fill with the actual work. For a held token, execute(String)
 * checks that the token is connected and authenticated, runs the hook and then
 * postProcessForHSMServiceToken, and sets the state and commits itself. For a card,
 * execute(SmartCard) wraps the card's service in a new provider and leaves the state and the
 * commit to ServiceRequestCardActionExecutor.
 */
package org.obleria.pkicard;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import opencard.core.OpenCardException;
import opencard.core.service.SmartCard;

import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequestSmartCardHSMAction extends ServiceRequestCardAction {

    private final Logger logger = LoggerFactory.getLogger(ServiceRequestSmartCardHSMAction.class);


    public ServiceRequestSmartCardHSMAction(ServiceRequest serviceRequest) {
        super("action.ServiceRequestCardAction", serviceRequest);
    }


    public ServiceRequestSmartCardHSMAction(String key, ServiceRequest serviceRequest) {
        super(key, serviceRequest);
    }


    public JSONActionResult execute(String tokenPath) {
        HSMService hsmService = PKIDMContext.getHSMService();
        SmartCardHSMProvider provider = hsmService.getProvider(tokenPath);
        if (provider == null) {
            // These early returns report FAILED but leave the action's state and the service
            // request untouched.
            return new JSONActionResult(ServiceRequestActionStates.FAILED, "Token " + tokenPath + " is not connected");
        }
        if (!provider.getSmartCardHSMCardService().isSecureAuthenticatedSession()) {
            return new JSONActionResult(ServiceRequestActionStates.FAILED, "Token " + tokenPath + " is not authenticated");
        }

        try {
            execute(provider);
            postProcessForHSMServiceToken(provider);
            updateState(ServiceRequestActionStates.COMPLETED);
            serviceRequest.commit(null);
        }
        catch (ServiceRequestActionException e) {
            logger.error("Action error", e);

            updateState(ServiceRequestActionStates.FAILED, e.getMessage());
            serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
        }
        return getStatus();
    }


    /**
     * Hook that runs only on the held-token path, after execute(provider) has returned normally;
     * it does nothing by default.
     */
    protected void postProcessForHSMServiceToken(SmartCardHSMProvider provider) {
    }

    /**
     * Do the service request for a given HSMService token
     *
     * @param provider
     */
    public void execute(SmartCardHSMProvider provider) {
    }

    /* (non-Javadoc)
     * @see org.obleria.pkicard.ServiceRequestCardAction#execute(opencard.core.service.SmartCard)
     */
    @Override
    public void execute(SmartCard card) throws OpenCardException {
        SmartCardHSMCardService schsm;
        try {
            schsm = (SmartCardHSMCardService) card.getCardService(SmartCardHSMCardService.class, true);
        } catch (ClassNotFoundException e) {
            // A missing card service class becomes an unchecked exception, which the executor
            // records as FAILED.
            throw new RuntimeException("SmartCardHSMCardService not found", e);
        }
        // A fresh provider around this card's service lets subclass code use the same provider API
        // as it does on a held token.
        SmartCardHSMProvider provider = new SmartCardHSMProvider("Session", false);
        provider.setSmartCardHSMCardService(schsm);

        execute(provider);
    }
}
