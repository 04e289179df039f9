// Stand-in for the SmartCard-HSM card service. It is a plain in-memory stand-in for one
// token, not a rebuild of the device. Key domain membership encoding: the membership bytes are
// taken as the key domain UID as they are.
package de.cardcontact.opencard.service.smartcardhsm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.TrustStore;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl.PasswordStatus;
import de.cardcontact.tlv.PrimitiveTLV;
import de.cardcontact.tlv.Sequence;
import de.cardcontact.tlv.TLV;
import de.cardcontact.tlv.TLVEncodingException;
import de.cardcontact.tlv.Tag;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * One token: key domain slots and EC keys (Bouncy Castle) kept by label. A domain's XKEK is
 * SHA-256(domain UID || peer certificate encoding); wrapped keys are AES/GCM under it.
 */
public class SmartCardHSMCardService {

    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    // Wrapped key plaintext: SEQUENCE { [0] key id, [1] label, [2] PKCS#8 private key, [3] X.509 public key }
    private static final Tag BLOB_KEY_ID = new Tag(0, (byte) 0x80, false);
    private static final Tag BLOB_LABEL = new Tag(1, (byte) 0x80, false);
    private static final Tag BLOB_PRIVATE_KEY = new Tag(2, (byte) 0x80, false);
    private static final Tag BLOB_PUBLIC_KEY = new Tag(3, (byte) 0x80, false);

    private final String id;
    private final List<KeyDomain> keyDomains = new ArrayList<>();
    private final CardVerifiableCertificate[] deviceChain;
    private final boolean userPinVerified;
    private final Map<String, SmartCardHSMPrivateKey> keys = new LinkedHashMap<>();
    // numbers key references and issued holder references, from 1
    private int keyCounter;
    private KeyDomain lastDerived;


    /**
     * @param id the token path
     * @param deviceChain {device certificate, DICA certificate}
     */
    public SmartCardHSMCardService(String id, int keyDomainSlots, CardVerifiableCertificate[] deviceChain,
            boolean userPinVerified) {
        this.id = id;
        for (int i = 0; i < keyDomainSlots; i++) {
            keyDomains.add(new KeyDomain());
        }
        this.deviceChain = deviceChain;
        this.userPinVerified = userPinVerified;
    }


    public String getId() {
        return id;
    }


    public boolean isSecureAuthenticatedSession() {
        return userPinVerified;
    }


    /**
     * Every password follows the user PIN state given at construction.
     */
    public PasswordStatus getPasswordStatus(Object securityDomain, int number)
            throws CardServiceException, CardTerminalException {
        return userPinVerified ? PasswordStatus.VERIFIED : PasswordStatus.NOT_VERIFIED;
    }


    public List<String> getAliases() {
        return List.copyOf(keys.keySet());
    }


    public SmartCardHSMEntry getSmartCardHSMEntry(String alias) {
        return new SmartCardHSMEntry(keys.get(alias));
    }


    /**
     * Null if no key has that id.
     */
    public String getAliasForKeyId(byte[] keyId) throws CardServiceException {
        for (SmartCardHSMPrivateKey key : keys.values()) {
            if (Arrays.equals(key.getKeyId(), keyId)) {
                return key.getLabel();
            }
        }
        return null;
    }


    public List<KeyDomain> getKeyDomains() throws CardServiceException {
        return keyDomains;
    }


    /**
     * The membership becomes the slot's UID; the group signer certificate is not checked here.
     */
    public void createXKEKKeyDomain(KeyDomain kd, CardVerifiableCertificate groupSignerCert, byte[] membership)
            throws CardServiceException {
        if (kd.isCreated()) {
            throw new CardServiceException("Key domain slot is already created");
        }
        kd.uid = membership;
    }


    /**
     * False while the domain still holds keys, else the slot is freed.
     */
    public boolean deleteKeyDomain(KeyDomain kd) throws CardServiceException {
        for (SmartCardHSMPrivateKey key : keys.values()) {
            if (key.getKeyDomain() == kd) {
                return false;
            }
        }
        kd.uid = null;
        kd.xkek = null;
        return true;
    }


    /**
     * {device certificate, DICA certificate}
     */
    public CardVerifiableCertificate[] getCertificateChain() throws CardServiceException, CardTerminalException {
        return deviceChain;
    }


    /**
     * Checks the references only (signatures are not verified): each CAR names the next CHR, and
     * the last CAR names a trusted certificate.
     */
    public void verifyCertificateChain(CardVerifiableCertificate[] chain) throws CardServiceException {
        for (int i = 0; i + 1 < chain.length; i++) {
            if (!chain[i].getCertificationAuthorityReference().equals(chain[i + 1].getCertificateHolderReference())) {
                throw new CardServiceException(chain[i] + " is not issued by " + chain[i + 1]);
            }
        }
        String root = chain[chain.length - 1].getCertificationAuthorityReference();
        if (TrustStore.getInstance().getTrustedCertificate(root) == null) {
            throw new CardServiceException("No trusted certificate " + root);
        }
    }


    /**
     * Sets the XKEK of the key's domain U to SHA-256(U || peer certificate encoding) and remembers
     * U for unwrapping.
     */
    public void deriveXKEK(byte keyRef, CardVerifiableCertificate peerCert) throws CardServiceException {
        KeyDomain kd = null;
        for (SmartCardHSMPrivateKey key : keys.values()) {
            if (key.getKeyRef() == keyRef) {
                kd = key.getKeyDomain();
            }
        }
        if (kd == null || !kd.isCreated()) {
            throw new CardServiceException("No key " + keyRef + " in a key domain");
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(kd.uid);
            kd.xkek = sha256.digest(peerCert.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        lastDerived = kd;
    }


    /**
     * Generates a key pair under the label, replacing any key of that label, and issues its CV
     * certificate (CAR = the device's CHR). The stand-in holds no device key, so the new key signs
     * its own certificate body with SHA256withECDSA.
     */
    public KeyPair generateKey(String label, SmartCardHSMECPrivateKeySpec spec) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
        kpg.initialize(spec.getParams(), RANDOM);
        KeyPair kp = kpg.generateKeyPair();
        byte[] ecPoint = ((ECPublicKey) kp.getPublic()).getQ().getEncoded(false);

        int ref = ++keyCounter;
        String car = deviceChain[0].getCertificateHolderReference();
        String chr = id + String.format("%05d", ref);
        Signature signer = Signature.getInstance("SHA256withECDSA", BC);
        signer.initSign(kp.getPrivate());
        signer.update(CardVerifiableCertificate.encodeBody(car, chr, ecPoint));
        CardVerifiableCertificate cert = new CardVerifiableCertificate(car, chr, ecPoint, signer.sign());

        SmartCardHSMPrivateKey key = new SmartCardHSMPrivateKey(spec.getKeyDomain(),
                cert.getSubjectPublicKeyIdentifier(), label, (byte) ref, kp, cert);
        keys.put(label, key);
        return new KeyPair(kp.getPublic(), key);
    }


    /**
     * Null if there is no key with that label.
     */
    public SmartCardHSMPrivateKey getKey(String label) {
        return keys.get(label);
    }


    /**
     * Null if there is no key with that label or the key was unwrapped.
     */
    public CardVerifiableCertificate getCertificate(String label) {
        SmartCardHSMPrivateKey key = keys.get(label);
        return key == null ? null : key.certificate;
    }


    public void deleteKey(String label) {
        keys.remove(label);
    }


    /**
     * A random 12-byte IV, then the AES/GCM encryption under the XKEK of the key's domain of
     * SEQUENCE { [0] key id, [1] label, [2] PKCS#8 private key, [3] X.509 public key }.
     */
    public byte[] wrapKey(SmartCardHSMPrivateKey key) throws GeneralSecurityException {
        KeyDomain kd = key.getKeyDomain();
        if (kd == null || kd.xkek == null) {
            throw new InvalidKeyException("No XKEK derived in the key's domain");
        }
        Sequence plain = new Sequence();
        plain.add(new PrimitiveTLV(BLOB_KEY_ID, key.getKeyId()));
        plain.add(new PrimitiveTLV(BLOB_LABEL, key.getLabel().getBytes(StandardCharsets.UTF_8)));
        plain.add(new PrimitiveTLV(BLOB_PRIVATE_KEY, key.keyPair.getPrivate().getEncoded()));
        plain.add(new PrimitiveTLV(BLOB_PUBLIC_KEY, key.keyPair.getPublic().getEncoded()));

        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kd.xkek, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = gcm.doFinal(plain.getBytes());
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }


    /**
     * Decrypts under the XKEK of the last derived domain (a wrong XKEK fails the GCM check) and
     * imports the key there with its key id and label and a new key reference.
     */
    public SmartCardHSMPrivateKey unwrapKey(byte[] blob) throws GeneralSecurityException {
        KeyDomain kd = lastDerived;
        if (kd == null || kd.xkek == null) {
            throw new InvalidKeyException("No XKEK derived");
        }
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kd.xkek, "AES"), new GCMParameterSpec(128, blob, 0, 12));
        Sequence plain;
        try {
            plain = new Sequence(TLV.factory(gcm.doFinal(blob, 12, blob.length - 12)));
        } catch (TLVEncodingException e) {
            throw new InvalidKeyException("Bad wrapped key content", e);
        }

        KeyFactory kf = KeyFactory.getInstance("EC", BC);
        KeyPair kp = new KeyPair(
                kf.generatePublic(new X509EncodedKeySpec(plain.findTag(BLOB_PUBLIC_KEY, null).getValue())),
                kf.generatePrivate(new PKCS8EncodedKeySpec(plain.findTag(BLOB_PRIVATE_KEY, null).getValue())));
        String label = new String(plain.findTag(BLOB_LABEL, null).getValue(), StandardCharsets.UTF_8);
        SmartCardHSMPrivateKey key = new SmartCardHSMPrivateKey(kd, plain.findTag(BLOB_KEY_ID, null).getValue(),
                label, (byte) ++keyCounter, kp, null);
        keys.put(label, key);
        return key;
    }
}
