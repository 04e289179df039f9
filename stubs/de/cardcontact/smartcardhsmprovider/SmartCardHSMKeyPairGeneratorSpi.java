// Stand-in for the SmartCard-HSM key pair generator: only the operations pkicard uses.
package de.cardcontact.smartcardhsmprovider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates a key on the token; the private key of the pair is a SmartCardHSMPrivateKey.
 */
class SmartCardHSMKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    private final SmartCardHSMProvider provider;
    private SmartCardHSMParameterSpec spec;


    SmartCardHSMKeyPairGeneratorSpi(SmartCardHSMProvider provider) {
        this.provider = provider;
    }


    /**
     * The token draws its own randomness, so random is ignored.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof SmartCardHSMParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A SmartCardHSMParameterSpec is required");
        }
        spec = (SmartCardHSMParameterSpec) params;
    }


    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public KeyPair generateKeyPair() {
        try {
            return provider.getSmartCardHSMCardService().generateKey(spec.getLabel(), spec.getKeySpec());
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Key generation failed", e);
        }
    }
}
