// Stand-in for the SmartCard-HSM private key: only the members pkicard calls.
package de.cardcontact.opencard.service.smartcardhsm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * A private key on the token stand-in, which also keeps its key pair and certificate here.
 */
public class SmartCardHSMPrivateKey extends SmartCardHSMKey implements PrivateKey {

    private final String label;
    private final byte keyRef;
    final KeyPair keyPair;
    // null for an unwrapped key
    final CardVerifiableCertificate certificate;


    SmartCardHSMPrivateKey(KeyDomain keyDomain, byte[] keyId, String label, byte keyRef, KeyPair keyPair,
            CardVerifiableCertificate certificate) {
        super(keyDomain, keyId);
        this.label = label;
        this.keyRef = keyRef;
        this.keyPair = keyPair;
        this.certificate = certificate;
    }


    public String getLabel() {
        return label;
    }


    public byte getKeyRef() {
        return keyRef;
    }
}
