// Stand-in for the card library's TLV library: only the members pkicard calls.
package de.cardcontact.tlv;

import java.io.ByteArrayOutputStream;

/**
 * OBJECT IDENTIFIER (tag 06) from its dotted form.
 */
public class ObjectIdentifier extends PrimitiveTLV {

    public ObjectIdentifier(String dotted) {
        super(new Tag(6, (byte) 0x00, false), encode(dotted.split("\\.")));
    }


    /**
     * The first two arcs share one subidentifier (40 * first + second), each in base 128.
     */
    private static byte[] encode(String[] arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Tag.writeBase128(out, 40 * Long.parseLong(arcs[0]) + Long.parseLong(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            Tag.writeBase128(out, Long.parseLong(arcs[i]));
        }
        return out.toByteArray();
    }
}
