/*
 * Builds the Runnable that ServiceRequestCardSessionFactory submits when a card session holds no
 * action; returning null means nothing runs.
 */
package org.obleria.pkicard;

import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;

import jakarta.servlet.http.HttpServletRequest;

public interface CardAuthenticatorFactory {

    public Runnable newCardAuthenticator(HttpServletRequest request, RemoteTerminal remoteTerminal);
    
}
