package org.obleria.pkicard.escrow;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.eac20.EAC20;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.TLVEncodingException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.obleria.pkidm.action.ServiceRequestActionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for backup and restore of SmartCard-HSM keys
 * 
 *
 */
public class XKEKKeyDomain {

    private final Logger logger = LoggerFactory.getLogger(XKEKKeyDomain.class);

    private SmartCardHSMProvider provider;
    /**
     * Keys are generated in the key domain with this UID, and getKey(String) returns only keys
     * from it.
     */
    private byte[] kdUID;
    
    /**
     * Set by generateEphemeralKey or setEphemeralKey; deriveXKEKWith and deleteEphemeralKey
     * require it.
     */
    private SmartCardHSMPrivateKey ephemeralKey;
    /**
     * Set only by generateEphemeralKey; it stays null when the key came from setEphemeralKey.
     */
    private SmartCardHSMCertificateChainTLV ephemeralChain;
    
    public XKEKKeyDomain(SmartCardHSMProvider provider, byte[] kdUID) {
        this.provider = provider;
        this.kdUID = kdUID;
    }

    /**
     * Generate an export key using a proper label.
     * 
     * @param escrowName human readable escrow name
     * @return The generated private key
     */
    public SmartCardHSMPrivateKey generateExportKey(String escrowName) {
        // Example: escrow name "backup" gives the label "backup.export".
        String label = escrowName + ".export";
        return generateEphemeralKey(label);
    }
    
    
    /**
     * Generate a exchange key using a proper label.
     * 
     * @param escrowName human readable escrow name, no dots
     * @return The generated private key
     */
    public SmartCardHSMPrivateKey generateExchangeKey(String escrowName) {
        String label = escrowName + ".exchange";
        return generateEphemeralKey(label);
    }

    /**
     * Generate a ephemeral key using a proper label.
     * 
     * @param label the key label
     * @return The generated private key
     */
    public SmartCardHSMPrivateKey generateEphemeralKey(String label) {

        KeyStore ks;
        try {
            // An existing key under the same label is deleted first, so regenerating replaces the
            // key instead of adding a second one.
            ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
            ks.load(null);
            if (ks.containsAlias(label)) {
                ks.deleteEntry(label);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e1) {
            logger.error("Removing old key failed", e1);
            throw new ServiceRequestActionException("Removing old key failed", e1);
        }
        
        SmartCardHSMECPrivateKeySpec ecSpec = new SmartCardHSMECPrivateKeySpec(EAC20.getECParameterSpecforBrainpoolP256r1());
        // Restrict the key to a single algorithm
        ecSpec.setAlgorithmList(new byte[] {(byte)0x84});
        // Domains are matched by UID content, not by reference.
        KeyDomain kd = null;
        try {
            SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
            for (KeyDomain keyDomain : service.getKeyDomains()) {
                if (Arrays.equals(keyDomain.getKeyDomainUID(), kdUID)) {
                    kd = keyDomain;
                    break;
                }
            }
        } catch (OpenCardException e) {
            logger.error("Key Domain enumeration failed", e);
            throw new ServiceRequestActionException("Key Domain enumeration failed", e);
        }
        // Any old key under this label is already deleted here, even though no new key will be
        // generated.
        if (kd == null) {
            throw new ServiceRequestActionException("Escrow key domain not found");
        }
        ecSpec.setKeyDomain(kd);
        
        // The label becomes the keystore alias used below to fetch the new key's certificate.
        SmartCardHSMParameterSpec hsmParam = new SmartCardHSMParameterSpec(label, ecSpec);
        
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC//ECDSA-SHA-256", provider);
            kpg.initialize(hsmParam, null);
            KeyPair kp = kpg.generateKeyPair();
            // Kept even if building the chain below fails, so deleteEphemeralKey can still remove
            // the key.
            ephemeralKey = (SmartCardHSMPrivateKey) kp.getPrivate();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            logger.error("Generating export key failed", e);
            throw new ServiceRequestActionException("Generating export key failed", e);
        }
        
        try {
            
            // The device's own chain is reordered for the TLV: chain[1] goes in as DICA, chain[0]
            // as device, and the new key's certificate from the keystore last.
            CardVerifiableCertificate[] chain = provider.getSmartCardHSMCardService().getCertificateChain();
            
            ephemeralChain = new SmartCardHSMCertificateChainTLV(chain[1],
                    chain[0],
                    (CardVerifiableCertificate) ks.getCertificate(label));
            
        } catch (KeyStoreException | CardServiceException | CardTerminalException | CertificateEncodingException e) {
            logger.error("Public key not found for label " + label, e);
            throw new ServiceRequestActionException("Public key not found", e);
        }
        return ephemeralKey;
    }
    
    public void deleteEphemeralKey() {
        if (ephemeralKey == null) {
            throw new ServiceRequestActionException("No ephemeral key has been set or generated");
        }
        // Deletes by the key's label, so it also works for a key given through setEphemeralKey.
        String label = ephemeralKey.getLabel();
        try {
            KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
            ks.load(null);
            // A label that is already gone is not an error. ephemeralKey stays set after deletion.
            if (ks.containsAlias(label)) {
                ks.deleteEntry(label);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            logger.error("Deletion of ephemeral key " + label + " failed", e);
            throw new ServiceRequestActionException("Deletion of ephemeral key " + label + " failed", e);
        }
    }

    /**
     * Get the generated or set ephemeral key
     * @return
     */
    public SmartCardHSMPrivateKey getEphemeralKey() {
        return ephemeralKey;
    }
    
    /**
     * Set the ephemeral key
     * @param ephemeralKey
     */
    public void setEphemeralKey(SmartCardHSMPrivateKey ephemeralKey) {
        this.ephemeralKey = ephemeralKey;
    }

    /**
     * Get the ephemeral certificate chain
     * @return
     */
    public SmartCardHSMCertificateChainTLV getEphemeralChain() {
        return ephemeralChain;
    }

    /**
     * Derive XKEK with a peer certificate chain
     * @param peerChain
     * @throws ServiceRequestActionException if XKEK derivation fails
     */
    public void deriveXKEKWith(SmartCardHSMCertificateChainTLV peerChain) {
        try {
            // Splits the TLV into certificate, device and DICA, the argument order the
            // three-argument form expects.
            deriveXKEKWith(peerChain.getCertificate(), peerChain.getDeviceCertificate(), peerChain.getDICACertificate());
        } catch (CertificateException | TLVEncodingException e) {
            throw new ServiceRequestActionException("Invalid peer chain");
        }
    }

    /**
     * Derive XKEK with a peer certificate chain
     * @param peerChain
     * @throws ServiceRequestActionException if XKEK derivation fails
     */
    public void deriveXKEKWith(List<CardVerifiableCertificate> peerChain) {
        // List order must be certificate, device certificate, DICA. A list with fewer than three
        // elements throws IndexOutOfBoundsException.
        deriveXKEKWith(peerChain.get(0), peerChain.get(1), peerChain.get(2));
    }

    /**
     * Derive XKEK with a peer
     * @param peerCert Peer certificate
     * @param peerDeviceCert Peer device certificate
     * @param peerDICACert Peer DICA certificate
     * @throws ServiceRequestActionException if XKEK derivation fails
     */
    public void deriveXKEKWith(CardVerifiableCertificate peerCert,
            CardVerifiableCertificate peerDeviceCert,
            CardVerifiableCertificate peerDICACert) {
        
        if (ephemeralKey == null) {
            throw new ServiceRequestActionException("No ephemeral key has been set or generated");
        }
        
        // Order given to verifyCertificateChain: peer certificate, then device, then DICA.
        CardVerifiableCertificate[] chain = new CardVerifiableCertificate[3];
        chain[0] = peerCert;
        chain[1] = peerDeviceCert;
        chain[2] = peerDICACert;
        try {
            SmartCardHSMCardService service = provider.getSmartCardHSMCardService(); 
            // Verification runs first, so an exception from it skips derivation.
            service.verifyCertificateChain(chain);
            // Uses the ephemeral key's reference on the device together with the peer certificate.
            service.deriveXKEK(ephemeralKey.getKeyRef(), peerCert);
        }
        catch(OpenCardException e) {
            logger.error("XKEK derivation failed", e);
            throw new ServiceRequestActionException("Could not derive XKEK with peer " + peerCert
                    + ": " + e.getMessage(), e);
        }
    }

    
    /**
     * Wrap a key
     * 
     * @param key the key to be wrapped
     * @return the wrapped (encrypted) key data
     */
    public byte[] wrapKey(Key key) {
        try {
            Cipher cipher = Cipher.getInstance("WRAP", provider);
            // A typed null picks the init(int, Key) overload; a bare null literal would be
            // ambiguous with init(int, Certificate).
            Key nullKey  = null;
            cipher.init(Cipher.WRAP_MODE, nullKey);
            return cipher.wrap(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
            logger.error("Wrapping key failed", e);
            throw new ServiceRequestActionException("Wrapping key failed", e);
        }
    }

    /**
     * Unwrap a key
     * 
     * @param wrappedKey the wrapped key data  
     * @return the unwrapped key object
     */
    public SmartCardHSMKey unwrapKey(byte[] wrappedKey) {
        try {
            Cipher cipher = Cipher.getInstance("WRAP", provider);
            Key nullKey = null;
            cipher.init(Cipher.UNWRAP_MODE, nullKey);
            // Requested as PRIVATE_KEY with no algorithm name. A result that is not a
            // SmartCardHSMKey throws ClassCastException, which this catch does not handle.
            return (SmartCardHSMKey) cipher.unwrap(wrappedKey, null, Cipher.PRIVATE_KEY);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            logger.error("Unwrapping key failed", e);
            throw new ServiceRequestActionException("Unwrapping key failed", e);
        }
    }
    
    /**
     * Get a key by alias, but only if it is in the key domain
     * 
     * @param alias the alias of the key
     * @return The key or null if no such key exists in key domain 
     */
    public SmartCardHSMKey getKey(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
            ks.load(null);
            SmartCardHSMKey key = (SmartCardHSMKey) ks.getKey(alias, null);
            if (key == null) {
                return null;
            }
            // A key from another key domain is reported as absent, just like a missing one.
            if (!Arrays.equals(kdUID, key.getKeyDomain().getKeyDomainUID())) {
                return null;
            }
            return key;
            
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableKeyException e) {
            logger.error("Get key failed", e);
            throw new ServiceRequestActionException("Get key failed", e);
        }
    }
    
    /**
     * Get a key by keyId
     * @param keyId
     * @return
     */
    public SmartCardHSMKey getKey(byte[] keyId) {
        
        SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
        try {
            // The alias is looked up on the device, then filtered by key domain through
            // getKey(String).
            String alias = service.getAliasForKeyId(keyId);
            return getKey(alias);
        } catch (OpenCardException e) {
            logger.error("Get key failed", e);
            throw new ServiceRequestActionException("Get key failed", e);
        }
    }
}
