/*
 * Runs one ServiceRequestCardAction against the card behind a remote terminal, on a pool thread
 * from ServiceRequestCardSessionFactory. It claims the action by moving it from PENDING to
 * RUNNING, opens a SmartCard for the terminal, lets the action work on it, sends the outcome to
 * the terminal and records COMPLETED or FAILED. Once the card work has been tried, whether it
 * succeeded or failed, the service request is committed and the card is closed.
 */
package org.obleria.pkicard;

import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;

import opencard.core.OpenCardException;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.util.SLF4JAPDUTracer;

import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequestCardActionExecutor implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(ServiceRequestCardActionExecutor.class);

    /**
     * One tracer per executor; attaching it to the card logs the exchanged APDUs through SLF4J.
     */
    private SLF4JAPDUTracer apduTracer = new SLF4JAPDUTracer();

    private RemoteTerminal rt;
    private ServiceRequestCardAction sra;


    public ServiceRequestCardActionExecutor(RemoteTerminal rt, ServiceRequestCardAction sra) {
        this.rt = rt;
        this.sra = sra;
    }


    @Override
    public void run() {
        logger.debug("Card operation started.");
        // Stops a second run of the same action. Any state other than PENDING, RUNNING included,
        // returns without touching the card or committing. Check and move to RUNNING are one step,
        // so of two concurrent sessions only one runs the action.
        synchronized (sra) {
            if (sra.getState() != ServiceRequestActionStates.PENDING) {
                logger.warn("ServiceRequestCardAction invoked twice");
                return;
            }
            sra.updateState(ServiceRequestActionStates.RUNNING);
        }

        SmartCard card = null;
        try {
            // Builds an event naming this terminal, so that SmartCard.getSmartCard opens the card
            // held in it.
            CardTerminalEvent ctevent = new CardTerminalEvent(rt, 1, 0);
            card = SmartCard.getSmartCard(ctevent, null, null);
            card.setAPDUTracer(apduTracer);
            sra.execute(card);
            String detail = sra.getDetail();
            // An action that sets no detail still sends a non-empty text to the terminal.
            if (detail == null) {
                detail = "OK";
            }
            // The notification goes out before the state becomes COMPLETED, so a failure to send
            // it falls into the catch and marks the action FAILED even though the card work
            // finished.
            rt.sendNotification(0, detail, 0);
            sra.updateState(ServiceRequestActionStates.COMPLETED);
        }
        catch (Exception e) {
            logger.error("Card operation failed", e);
            sra.updateState(ServiceRequestActionStates.FAILED, e.getMessage());
            // The message is also copied onto the service request, so the failure shows there as
            // well as in the action status; it can be null for exceptions that carry no message.
            sra.getServiceRequest().setStatusInfo(e.getMessage());
            try {
                rt.sendNotification(-1, e.getMessage(), 0);
            }
            catch (OpenCardException e2) {
                logger.error("Sending notification failed", e2);
            }
        }
        finally {
            // Commits with no error object in both outcomes; on failure the reason is carried only
            // by the status info set above.
            sra.getServiceRequest().commit(null);
            if (card != null) {
                try {
                    // Errors while closing are ignored, so they cannot replace the outcome already
                    // recorded.
                    card.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
