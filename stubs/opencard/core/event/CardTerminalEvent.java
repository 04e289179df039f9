// Stand-in for the OpenCard Framework's card terminal event: only the members pkicard calls.
package opencard.core.event;

import opencard.core.terminal.CardTerminal;

public class CardTerminalEvent {

    private final CardTerminal terminal;


    /**
     * The stand-in keeps only the terminal; event type and slot are not used.
     */
    public CardTerminalEvent(CardTerminal terminal, int type, int slot) {
        this.terminal = terminal;
    }


    public CardTerminal getCardTerminal() {
        return terminal;
    }
}
