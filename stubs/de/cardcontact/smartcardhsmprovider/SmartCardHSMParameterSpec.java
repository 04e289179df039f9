// Stand-in for the SmartCard-HSM key generation parameters: only the members pkicard calls.
package de.cardcontact.smartcardhsmprovider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Label and key spec for the provider's KeyPairGenerator.
 */
public class SmartCardHSMParameterSpec implements AlgorithmParameterSpec {

    private final String label;
    private final SmartCardHSMECPrivateKeySpec keySpec;


    public SmartCardHSMParameterSpec(String label, SmartCardHSMECPrivateKeySpec keySpec) {
        this.label = label;
        this.keySpec = keySpec;
    }


    String getLabel() {
        return label;
    }


    SmartCardHSMECPrivateKeySpec getKeySpec() {
        return keySpec;
    }
}
