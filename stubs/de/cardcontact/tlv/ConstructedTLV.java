// Stand-in for the card library's TLV library: what Sequence and the CVC code need inside.
package de.cardcontact.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * TLV whose value is the concatenated encoding of its children.
 */
public class ConstructedTLV extends TLV {

    private final List<TLV> children = new ArrayList<>();


    public ConstructedTLV(Tag tag) {
        super(tag);
    }


    public void add(TLV child) {
        children.add(child);
    }


    /**
     * First child with the tag after the child given as after, from the start when after is null.
     */
    public TLV findTag(Tag tag, TLV after) {
        for (int i = after == null ? 0 : children.indexOf(after) + 1; i < children.size(); i++) {
            if (children.get(i).getTag().equals(tag)) {
                return children.get(i);
            }
        }
        return null;
    }


    @Override
    public byte[] getValue() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLV child : children) {
            out.writeBytes(child.getBytes());
        }
        return out.toByteArray();
    }
}
