// Stand-in for the SmartCard-HSM key: only the members pkicard calls.
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.Key;

/**
 * Reference to a key on the token; the key material stays there.
 */
public class SmartCardHSMKey implements Key {

    private final KeyDomain keyDomain;
    private final byte[] keyId;


    SmartCardHSMKey(KeyDomain keyDomain, byte[] keyId) {
        this.keyDomain = keyDomain;
        this.keyId = keyId;
    }


    /**
     * Null for a key outside any key domain.
     */
    public KeyDomain getKeyDomain() {
        return keyDomain;
    }


    /**
     * SHA-1 of the public EC point.
     */
    public byte[] getKeyId() {
        return keyId;
    }


    @Override
    public String getAlgorithm() {
        return "EC";
    }


    @Override
    public String getFormat() {
        return null;
    }


    @Override
    public byte[] getEncoded() {
        return null;
    }
}
