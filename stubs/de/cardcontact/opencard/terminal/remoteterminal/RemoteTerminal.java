// Stand-in for the card library's remote card terminal: only the members pkicard calls.
package de.cardcontact.opencard.terminal.remoteterminal;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

/**
 * A remote reader holding one token. Notifications meant for the remote client are kept here.
 */
public class RemoteTerminal extends CardTerminal {

    private final List<String> notifications = new CopyOnWriteArrayList<>();


    public RemoteTerminal(SmartCardHSMCardService token) {
        super(token);
    }


    /**
     * Kept as "code: message"; ttl is ignored. Never fails here, as nothing is sent.
     */
    public void sendNotification(int code, String message, int ttl) throws CardTerminalException {
        notifications.add(code + ": " + message);
    }


    public List<String> getNotifications() {
        return List.copyOf(notifications);
    }
}
