// Stand-in for the SmartCard-HSM EC key spec: only the members pkicard calls.
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.spec.ECParameterSpec;

/**
 * Curve and key domain for a key the token generates.
 */
public class SmartCardHSMECPrivateKeySpec {

    private final ECParameterSpec params;
    private KeyDomain keyDomain;


    public SmartCardHSMECPrivateKeySpec(ECParameterSpec params) {
        this.params = params;
    }


    /**
     * The token stand-in does not restrict key use, so the list is not kept.
     */
    public void setAlgorithmList(byte[] algorithms) {
    }


    public void setKeyDomain(KeyDomain keyDomain) {
        this.keyDomain = keyDomain;
    }


    ECParameterSpec getParams() {
        return params;
    }


    KeyDomain getKeyDomain() {
        return keyDomain;
    }
}
