// Stand-in for the SmartCard-HSM key domain: only the members pkicard calls.
package de.cardcontact.opencard.service.smartcardhsm;

/**
 * One key domain slot of the token stand-in.
 */
public class KeyDomain {

    // null while the slot is free
    byte[] uid;

    // set by the last XKEK derivation in this domain
    byte[] xkek;


    KeyDomain() {
    }


    /**
     * Null while the slot is free.
     */
    public byte[] getKeyDomainUID() {
        return uid;
    }


    public boolean isCreated() {
        return uid != null;
    }
}
