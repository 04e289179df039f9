// Stand-in for the card library's TLV library: only the members pkicard calls.
package de.cardcontact.tlv;

/**
 * A truncated or malformed BER-TLV encoding.
 */
public class TLVEncodingException extends Exception {

    public TLVEncodingException(String message) {
        super(message);
    }
}
