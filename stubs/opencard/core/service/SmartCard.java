// Stand-in for the OpenCard Framework's SmartCard: only the members pkicard calls.
package opencard.core.service;

import opencard.core.event.CardTerminalEvent;
import opencard.core.terminal.CardTerminal;
import opencard.core.util.SLF4JAPDUTracer;

/**
 * The card in the terminal named by an event; its card service is the terminal's card object.
 */
public class SmartCard {

    private CardTerminal terminal;


    private SmartCard(CardTerminal terminal) {
        this.terminal = terminal;
        terminal.cardOpened();
    }


    /**
     * The request and options are ignored: a stand-in terminal always holds exactly one card.
     */
    public static SmartCard getSmartCard(CardTerminalEvent event, Object request, Object options) {
        return new SmartCard(event.getCardTerminal());
    }


    /**
     * No APDUs are exchanged, so the tracer is not used.
     */
    public void setAPDUTracer(SLF4JAPDUTracer tracer) {
    }


    /**
     * Answers the terminal's card service if it is an instance of the class; block is ignored.
     */
    public Object getCardService(Class<?> clazz, boolean block) throws ClassNotFoundException {
        Object card = terminal.getCard();
        if (!clazz.isInstance(card)) {
            throw new ClassNotFoundException("No card service of class " + clazz.getName());
        }
        return card;
    }


    public void close() {
        if (terminal != null) {
            terminal.cardClosed();
            terminal = null;
        }
    }
}
