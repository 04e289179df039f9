// Stand-in for the card library's TLV library: only the members pkicard calls.
package de.cardcontact.tlv;

/**
 * Universal SEQUENCE (tag 30).
 */
public class Sequence extends ConstructedTLV {

    private static final Tag SEQUENCE = new Tag(16, (byte) 0x00, true);


    public Sequence() {
        super(SEQUENCE);
    }


    /**
     * Takes the children of a decoded SEQUENCE.
     */
    public Sequence(TLV tlv) throws TLVEncodingException {
        this();
        if (!SEQUENCE.equals(tlv.getTag())) {
            throw new TLVEncodingException("Not a SEQUENCE: " + tlv.getTag());
        }
        byte[] value = tlv.getValue();
        for (TLV child : parse(value, 0, value.length)) {
            add(child);
        }
    }
}
