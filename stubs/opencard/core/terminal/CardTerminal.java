// Stand-in for the OpenCard Framework's card terminal: only what SmartCard needs.
package opencard.core.terminal;

/**
 * A reader holding one card, given here as the card's service object.
 */
public abstract class CardTerminal {

    private final Object card;


    protected CardTerminal(Object card) {
        this.card = card;
    }


    public Object getCard() {
        return card;
    }
}
