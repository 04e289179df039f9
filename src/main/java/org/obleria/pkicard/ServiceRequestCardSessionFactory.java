/*
 * Decides what runs when a remote card terminal connects for an existing HTTP session. If the
 * session holds a ServiceRequestCardAction under its attribute name, a
 * ServiceRequestCardActionExecutor for that action is submitted to the shared pool. Otherwise the
 * optional CardAuthenticatorFactory supplies a Runnable to submit. The request thread returns
 * right after submitting, so the card work runs on pool threads.
 */
package org.obleria.pkicard;

import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;
import de.cardcontact.opencard.web.CardSessionFactory;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceRequestCardSessionFactory implements CardSessionFactory {

    /**
     * A cached pool creates threads as they are needed and reuses idle ones, so concurrent card
     * sessions do not wait for one another.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    private CardAuthenticatorFactory cardAuthenticatorFactory;

    /**
     * Without a CardAuthenticatorFactory, a connection whose session holds no action is refused
     * with a ServletException.
     */
    public ServiceRequestCardSessionFactory() {

    }


    public ServiceRequestCardSessionFactory(CardAuthenticatorFactory cardAuthenticatorFactory) {
        this.cardAuthenticatorFactory = cardAuthenticatorFactory;
    }


    public void newCardSession(HttpServletRequest request, RemoteTerminal remoteTerminal) throws ServletException {
        // Passing false stops a terminal connection from creating a new session, so the action can
        // only come from a session that already exists.
        HttpSession session = request.getSession(false);
        if (session == null) {
            throw new ServletException("No active session");
        }

        ServiceRequestCardAction action = (ServiceRequestCardAction) session.getAttribute(ServiceRequestCardAction.ATTRIBUTE_NAME);
        if (action == null) {
            if (this.cardAuthenticatorFactory == null) {
                throw new ServletException("No active action");
            }
            Runnable authenticator = this.cardAuthenticatorFactory.newCardAuthenticator(request, remoteTerminal);
            // A null authenticator means nothing runs, and the connection is still accepted
            // without error.
            if (authenticator != null) {
                executor.submit(authenticator);
            }
        }
        else {
            ServiceRequestCardActionExecutor actionExecutor = new ServiceRequestCardActionExecutor(remoteTerminal, action);
            this.executor.submit(actionExecutor);
        }
    }
}
