// Stand-in for the SmartCard-HSM key store: only the operations pkicard uses.
package de.cardcontact.smartcardhsmprovider;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * The token's keys by label, with the certificates the token issued for them.
 */
class SmartCardHSMKeyStoreSpi extends KeyStoreSpi {

    private final SmartCardHSMProvider provider;


    SmartCardHSMKeyStoreSpi(SmartCardHSMProvider provider) {
        this.provider = provider;
    }


    /**
     * Keys live on the token, so there is nothing to load.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }


    @Override
    public boolean engineContainsAlias(String alias) {
        return provider.getSmartCardHSMCardService().getKey(alias) != null;
    }


    @Override
    public void engineDeleteEntry(String alias) {
        provider.getSmartCardHSMCardService().deleteKey(alias);
    }


    @Override
    public Key engineGetKey(String alias, char[] password) {
        return provider.getSmartCardHSMCardService().getKey(alias);
    }


    @Override
    public Certificate engineGetCertificate(String alias) {
        return provider.getSmartCardHSMCardService().getCertificate(alias);
    }


    // The remaining operations are not used by pkicard.
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public Enumeration<String> engineAliases() {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public int engineSize() {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public boolean engineIsKeyEntry(String alias) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public boolean engineIsCertificateEntry(String alias) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }
}
