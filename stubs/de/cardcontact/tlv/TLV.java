// Stand-in for the card library's TLV library: only the members pkicard calls.
package de.cardcontact.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BER-TLV object with a definite length (short or long form).
 */
public abstract class TLV {

    protected final Tag tag;


    protected TLV(Tag tag) {
        this.tag = tag;
    }


    public Tag getTag() {
        return tag;
    }


    public abstract byte[] getValue();


    /**
     * Tag, length and value.
     */
    public byte[] getBytes() {
        byte[] value = getValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(tag.getBytes());
        if (value.length < 0x80) {
            out.write(value.length);
        } else {
            int n = value.length > 0xFFFFFF ? 4 : value.length > 0xFFFF ? 3 : value.length > 0xFF ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(value.length >>> (8 * i));
            }
        }
        out.writeBytes(value);
        return out.toByteArray();
    }


    /**
     * Decodes exactly one TLV; a constructed tag is decoded into a ConstructedTLV with its children.
     */
    public static TLV factory(byte[] enc) throws TLVEncodingException {
        List<TLV> list = parse(enc, 0, enc.length);
        if (list.size() != 1) {
            throw new TLVEncodingException("Expected one TLV object, found " + list.size());
        }
        return list.get(0);
    }


    /**
     * Decodes the TLV objects that fill enc[off..end) back to back.
     */
    static List<TLV> parse(byte[] enc, int off, int end) throws TLVEncodingException {
        List<TLV> list = new ArrayList<>();
        while (off < end) {
            int first = enc[off++] & 0xFF;
            int number = first & 0x1F;
            if (number == 0x1F) {
                number = 0;
                int b;
                do {
                    if (off >= end || number > 0xFFFFFF) {
                        throw new TLVEncodingException("Truncated or oversized tag");
                    }
                    b = enc[off++] & 0xFF;
                    number = (number << 7) | (b & 0x7F);
                } while ((b & 0x80) != 0);
            }
            Tag tag = new Tag(number, (byte) (first & 0xC0), (first & 0x20) != 0);

            if (off >= end) {
                throw new TLVEncodingException("Missing length after tag " + tag);
            }
            int length = enc[off++] & 0xFF;
            if (length >= 0x80) {
                int n = length & 0x7F;
                // 0x80 would be the indefinite form, which is not supported
                if (n == 0 || n > 4 || end - off < n) {
                    throw new TLVEncodingException("Bad length field after tag " + tag);
                }
                length = 0;
                for (int i = 0; i < n; i++) {
                    length = (length << 8) | (enc[off++] & 0xFF);
                }
            }
            if (length < 0 || length > end - off) {
                throw new TLVEncodingException("Truncated value for tag " + tag);
            }

            if (tag.isConstructed()) {
                ConstructedTLV tlv = new ConstructedTLV(tag);
                for (TLV child : parse(enc, off, off + length)) {
                    tlv.add(child);
                }
                list.add(tlv);
            } else {
                list.add(new PrimitiveTLV(tag, Arrays.copyOfRange(enc, off, off + length)));
            }
            off += length;
        }
        return list;
    }
}
