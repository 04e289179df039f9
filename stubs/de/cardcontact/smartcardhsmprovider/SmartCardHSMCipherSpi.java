// Stand-in for the SmartCard-HSM key wrapping cipher: only the operations pkicard uses.
package de.cardcontact.smartcardhsmprovider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;

/**
 * Wraps and unwraps token keys under the token's XKEK, so init takes no key.
 */
class SmartCardHSMCipherSpi extends CipherSpi {

    private final SmartCardHSMProvider provider;


    SmartCardHSMCipherSpi(SmartCardHSMProvider provider) {
        this.provider = provider;
    }


    /**
     * The XKEK stays on the token; there is nothing to set up.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) {
    }


    @Override
    protected byte[] engineWrap(Key key) throws InvalidKeyException {
        if (!(key instanceof SmartCardHSMPrivateKey)) {
            throw new InvalidKeyException("Not a SmartCard-HSM private key");
        }
        try {
            return provider.getSmartCardHSMCardService().wrapKey((SmartCardHSMPrivateKey) key);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Wrapping failed: " + e.getMessage(), e);
        }
    }


    /**
     * Answers the imported SmartCardHSMPrivateKey; algorithm and type are ignored.
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException {
        try {
            return provider.getSmartCardHSMCardService().unwrapKey(wrappedKey);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Unwrapping failed: " + e.getMessage(), e);
        }
    }


    // Encryption and the remaining set-up calls are not used by pkicard.
    @Override
    protected void engineSetMode(String mode) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected void engineSetPadding(String padding) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected int engineGetBlockSize() {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected int engineGetOutputSize(int inputLen) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected byte[] engineGetIV() {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected AlgorithmParameters engineGetParameters() {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }
}
