// Stand-in for the card library's TLV library: only the members pkicard calls.
package de.cardcontact.tlv;

import java.io.ByteArrayOutputStream;

/**
 * BER tag: class bits (0x00, 0x40, 0x80, 0xC0), constructed bit and number. Numbers from 31 up use
 * the multi-byte form, so Tag(33, (byte) 0x40, true) encodes as 7F21.
 */
public class Tag {

    private final int number;
    private final byte tagClass;
    private final boolean constructed;


    public Tag(int number, byte tagClass, boolean constructed) {
        this.number = number;
        this.tagClass = tagClass;
        this.constructed = constructed;
    }


    boolean isConstructed() {
        return constructed;
    }


    byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int first = (tagClass & 0xC0) | (constructed ? 0x20 : 0);
        if (number < 31) {
            out.write(first | number);
        } else {
            out.write(first | 0x1F);
            writeBase128(out, number);
        }
        return out.toByteArray();
    }


    /**
     * Big-endian groups of 7 bits, bit 8 set on all but the last byte (tag numbers and OID arcs).
     */
    static void writeBase128(ByteArrayOutputStream out, long value) {
        int groups = 1;
        while (groups < 10 && (value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            out.write((int) ((value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tag)) {
            return false;
        }
        Tag t = (Tag) o;
        return number == t.number && tagClass == t.tagClass && constructed == t.constructed;
    }


    @Override
    public int hashCode() {
        return (number << 3) ^ (tagClass & 0xC0) ^ (constructed ? 1 : 0);
    }


    @Override
    public String toString() {
        return HexString.hexifyByteArray(getBytes());
    }
}
