// Stand-in for the OpenCard Framework's card terminal exception: only the members pkicard calls.
package opencard.core.terminal;

import opencard.core.OpenCardException;

public class CardTerminalException extends OpenCardException {

    public CardTerminalException(String message) {
        super(message);
    }
}
