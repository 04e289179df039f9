// Stand-in for the SmartCard-HSM JCA provider: only the members and services pkicard uses.
package de.cardcontact.smartcardhsmprovider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.security.Provider;

/**
 * Serves KeyStore SmartCardHSMKeyStore, KeyPairGenerator EC//ECDSA-SHA-256 and Cipher WRAP over
 * one token's card service.
 */
public class SmartCardHSMProvider extends Provider {

    private SmartCardHSMCardService cardService;


    /**
     * The flag is ignored by the stand-in.
     */
    public SmartCardHSMProvider(String name, boolean flag) {
        super(name, "1.0", "SmartCard-HSM provider stand-in");
        putService(new SPIService("KeyStore", "SmartCardHSMKeyStore", SmartCardHSMKeyStoreSpi.class));
        putService(new SPIService("KeyPairGenerator", "EC//ECDSA-SHA-256", SmartCardHSMKeyPairGeneratorSpi.class));
        putService(new SPIService("Cipher", "WRAP", SmartCardHSMCipherSpi.class));
    }


    public void setSmartCardHSMCardService(SmartCardHSMCardService cardService) {
        this.cardService = cardService;
    }


    public SmartCardHSMCardService getSmartCardHSMCardService() {
        return cardService;
    }


    /**
     * Hands this provider, and so its card service, to each new SPI.
     */
    private class SPIService extends Service {

        SPIService(String type, String algorithm, Class<?> spi) {
            super(SmartCardHSMProvider.this, type, algorithm, spi.getName(), null, null);
        }


        @Override
        public Object newInstance(Object constructorParameter) {
            switch (getType()) {
            case "KeyStore":
                return new SmartCardHSMKeyStoreSpi(SmartCardHSMProvider.this);
            case "KeyPairGenerator":
                return new SmartCardHSMKeyPairGeneratorSpi(SmartCardHSMProvider.this);
            default:
                return new SmartCardHSMCipherSpi(SmartCardHSMProvider.this);
            }
        }
    }
}
