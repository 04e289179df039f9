// Stand-in for the card library's TLV library: only the members pkicard calls.
package de.cardcontact.tlv;

/**
 * TLV holding its value as bytes. The tag may still be marked constructed: such a TLV decodes back
 * as a ConstructedTLV whose getValue() answers the same bytes.
 */
public class PrimitiveTLV extends TLV {

    private final byte[] value;


    public PrimitiveTLV(Tag tag, byte[] value) {
        super(tag);
        this.value = value;
    }


    @Override
    public byte[] getValue() {
        return value;
    }
}
