// Stand-in for the OpenCard Framework's card terminal: only what SmartCard needs.
package opencard.core.terminal;

/**
 * A reader holding one card, given here as the card's service object.
 */
public abstract class CardTerminal {

    private final Object card;

    // cards handed out by SmartCard and not yet closed
    private int openCards;


    protected CardTerminal(Object card) {
        this.card = card;
    }


    public Object getCard() {
        return card;
    }


    public synchronized void cardOpened() {
        openCards++;
    }


    public synchronized void cardClosed() {
        openCards--;
        notifyAll();
    }


    /**
     * Waits until every card handed out is closed, as a remote client sees its session end.
     */
    public synchronized void awaitCardsClosed() throws InterruptedException {
        while (openCards > 0) {
            wait();
        }
    }
}
