/*
 * Holds a SmartCard-HSM certificate chain as one TLV sequence: an object identifier, then the
 * DICA, device and end certificates, each under its own tag. One constructor builds the sequence
 * from three certificates, while the others parse an existing encoding. The getters find a
 * certificate by its tag and decode it.
 */
package org.obleria.pkicard.escrow;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.tlv.ObjectIdentifier;
import de.cardcontact.tlv.PrimitiveTLV;
import de.cardcontact.tlv.Sequence;
import de.cardcontact.tlv.TLV;
import de.cardcontact.tlv.TLVEncodingException;
import de.cardcontact.tlv.Tag;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * TLV object SmartCard-HSM-Public-Key-Certificate-Chain
 * 
 */
public class SmartCardHSMCertificateChainTLV extends Sequence {

    // [1]
    private static Tag TAG_DICA_CERTIFICATE = new Tag(1, (byte) 0x40, true);

    // [2]
    private static Tag TAG_DEVICE_CERTIFICATE = new Tag(2, (byte) 0x40, true);

    // [3]
    private static Tag TAG_CERTIFICATE = new Tag(3, (byte) 0x40, true);

    /**
     * @throws TLVEncodingException
     * 
     */
    public SmartCardHSMCertificateChainTLV(byte[] enc) throws TLVEncodingException {
        // Parses the bytes into a TLV and hands it on, so the byte form and the TLV form take the
        // same path.
        this(TLV.factory(enc));
    }


    public SmartCardHSMCertificateChainTLV(TLV tlv) throws TLVEncodingException {
        super(tlv);
    }


    /**
     * Create from CVC
     * @param dica
     * @param device
     * @param cert
     * @throws CertificateEncodingException
     */
    public SmartCardHSMCertificateChainTLV(CardVerifiableCertificate dica,
            CardVerifiableCertificate device, CardVerifiableCertificate cert)
            throws CertificateEncodingException {
        // The order of the add calls sets the encoded order: identifier, then DICA, device and end
        // certificate.
        add(new ObjectIdentifier("1.3.6.1.4.1.24991.4.3.1"));
        add(new PrimitiveTLV(TAG_DICA_CERTIFICATE, dica.getEncoded()));
        add(new PrimitiveTLV(TAG_DEVICE_CERTIFICATE, device.getEncoded()));
        add(new PrimitiveTLV(TAG_CERTIFICATE, cert.getEncoded()));
    }


    private CardVerifiableCertificate getCVC(Tag tag) throws CertificateException, TLVEncodingException {
        TLV tlv = findTag(tag, null);
        // A missing tag is treated as an encoding error, so a chain that lacks one certificate
        // fails only when that certificate is asked for.
        if (tlv == null) {
            throw new TLVEncodingException("Tag " + tag + " not found");
        }
        // The certificate is decoded again on every call; nothing is cached.
        return new CardVerifiableCertificate(tlv.getValue());
    }


    public CardVerifiableCertificate getCertificate() throws CertificateException, TLVEncodingException {
        return getCVC(TAG_CERTIFICATE);
    }


    public CardVerifiableCertificate getDICACertificate() throws CertificateException, TLVEncodingException {
        return getCVC(TAG_DICA_CERTIFICATE);
    }


    public CardVerifiableCertificate getDeviceCertificate() throws CertificateException, TLVEncodingException {
        return getCVC(TAG_DEVICE_CERTIFICATE);
    }
}
