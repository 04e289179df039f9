// Stand-in for the SmartCard-HSM entry: only the members pkicard calls.
package de.cardcontact.opencard.service.smartcardhsm;

public class SmartCardHSMEntry {

    private final SmartCardHSMKey key;


    SmartCardHSMEntry(SmartCardHSMKey key) {
        this.key = key;
    }


    /**
     * Null when the alias names no key.
     */
    public SmartCardHSMKey getKey() {
        return key;
    }
}
