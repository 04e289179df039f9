// Stand-in for the card library's CVC trust store: only the members pkicard and the token stand-in call.
package de.cardcontact.opencard.eac;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One per JVM; trusted certificates keyed by their holder reference.
 */
public class TrustStore {

    private static final TrustStore INSTANCE = new TrustStore();

    private final Map<String, CardVerifiableCertificate> trusted = new ConcurrentHashMap<>();


    private TrustStore() {
    }


    public static TrustStore getInstance() {
        return INSTANCE;
    }


    /**
     * Null if no certificate with that holder reference is trusted.
     */
    public CardVerifiableCertificate getTrustedCertificate(String chr) {
        return trusted.get(chr);
    }


    public void addTrustedCertificate(CardVerifiableCertificate cvc) {
        trusted.put(cvc.getCertificateHolderReference(), cvc);
    }
}
