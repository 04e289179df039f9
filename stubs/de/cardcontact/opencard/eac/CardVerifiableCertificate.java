// Stand-in for the card library's card verifiable certificate: only the members pkicard calls.
package de.cardcontact.opencard.eac;

import de.cardcontact.tlv.ConstructedTLV;
import de.cardcontact.tlv.ObjectIdentifier;
import de.cardcontact.tlv.PrimitiveTLV;
import de.cardcontact.tlv.TLV;
import de.cardcontact.tlv.TLVEncodingException;
import de.cardcontact.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * CV certificate: 7F21 { 7F4E body { 5F29 profile, 42 CAR, 7F49 { 06 OID, 86 EC point }, 5F20 CHR },
 * 5F37 signature }. CAR and CHR are ASCII.
 */
public class CardVerifiableCertificate extends Certificate {

    private static final Tag TAG_CVC = new Tag(33, (byte) 0x40, true);
    private static final Tag TAG_BODY = new Tag(78, (byte) 0x40, true);
    private static final Tag TAG_PROFILE = new Tag(41, (byte) 0x40, false);
    private static final Tag TAG_CAR = new Tag(2, (byte) 0x40, false);
    private static final Tag TAG_PUBLIC_KEY = new Tag(73, (byte) 0x40, true);
    private static final Tag TAG_EC_POINT = new Tag(6, (byte) 0x80, false);
    private static final Tag TAG_CHR = new Tag(32, (byte) 0x40, false);
    private static final Tag TAG_SIGNATURE = new Tag(55, (byte) 0x40, false);

    // id-TA-ECDSA-SHA-256
    private static final String ECDSA_SHA_256 = "0.4.0.127.0.7.2.2.2.2.3";

    private final byte[] encoded;
    private final String car;
    private final String chr;
    private final byte[] ecPoint;


    /**
     * Decodes a certificate; a bad encoding or a missing element throws CertificateException.
     */
    public CardVerifiableCertificate(byte[] encoded) throws CertificateException {
        super("CVC");
        try {
            TLV cvc = TLV.factory(encoded);
            if (!TAG_CVC.equals(cvc.getTag())) {
                throw new CertificateException("Not a CV certificate: tag " + cvc.getTag());
            }
            TLV body = child(cvc, TAG_BODY);
            child(cvc, TAG_SIGNATURE);
            car = new String(child(body, TAG_CAR).getValue(), StandardCharsets.US_ASCII);
            chr = new String(child(body, TAG_CHR).getValue(), StandardCharsets.US_ASCII);
            ecPoint = child(child(body, TAG_PUBLIC_KEY), TAG_EC_POINT).getValue();
        } catch (TLVEncodingException e) {
            throw new CertificateException("Bad CV certificate encoding", e);
        }
        this.encoded = encoded;
    }


    /**
     * Builds a certificate from its parts; signature is taken as given.
     */
    public CardVerifiableCertificate(String car, String chr, byte[] ecPoint, byte[] signature) {
        super("CVC");
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.writeBytes(encodeBody(car, chr, ecPoint));
        value.writeBytes(new PrimitiveTLV(TAG_SIGNATURE, signature).getBytes());
        this.encoded = new PrimitiveTLV(TAG_CVC, value.toByteArray()).getBytes();
        this.car = car;
        this.chr = chr;
        this.ecPoint = ecPoint;
    }


    /**
     * The 7F4E body, the part a certificate's signature covers.
     */
    public static byte[] encodeBody(String car, String chr, byte[] ecPoint) {
        ConstructedTLV publicKey = new ConstructedTLV(TAG_PUBLIC_KEY);
        publicKey.add(new ObjectIdentifier(ECDSA_SHA_256));
        publicKey.add(new PrimitiveTLV(TAG_EC_POINT, ecPoint));
        ConstructedTLV body = new ConstructedTLV(TAG_BODY);
        body.add(new PrimitiveTLV(TAG_PROFILE, new byte[] { 0 }));
        body.add(new PrimitiveTLV(TAG_CAR, car.getBytes(StandardCharsets.US_ASCII)));
        body.add(publicKey);
        body.add(new PrimitiveTLV(TAG_CHR, chr.getBytes(StandardCharsets.US_ASCII)));
        return body.getBytes();
    }


    private static TLV child(TLV parent, Tag tag) throws CertificateException {
        TLV tlv = parent instanceof ConstructedTLV ? ((ConstructedTLV) parent).findTag(tag, null) : null;
        if (tlv == null) {
            throw new CertificateException("CV certificate element " + tag + " missing");
        }
        return tlv;
    }


    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }


    public String getCertificateHolderReference() {
        return chr;
    }


    public String getCertificationAuthorityReference() {
        return car;
    }


    /**
     * SHA-1 of the public key's EC point.
     */
    public byte[] getSubjectPublicKeyIdentifier() {
        try {
            return MessageDigest.getInstance("SHA-1").digest(ecPoint);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public String toString() {
        return "CVC CAR=" + car + " CHR=" + chr;
    }


    // Signature checking and key conversion are not needed by pkicard.
    @Override
    public void verify(PublicKey key) {
        // This stub throws for any key, while the Certificate contract has verify check the
        // certificate's signature with that key. No signature is checked anywhere in this stub.
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public void verify(PublicKey key, String sigProvider) {
        throw new UnsupportedOperationException("Not needed by pkicard");
    }


    @Override
    public PublicKey getPublicKey() {
        // This stub throws, while the Certificate contract returns the subject public key; only
        // the raw EC point and its SHA-1 identifier are available here.
        throw new UnsupportedOperationException("Not needed by pkicard");
    }
}
