// Stand-in for the card library's TLV library: only the members pkicard calls.
package de.cardcontact.tlv;

import java.util.HexFormat;

public class HexString {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();


    /**
     * Upper case, no separators.
     */
    public static String hexifyByteArray(byte[] bytes) {
        return HEX.formatHex(bytes);
    }


    /**
     * Accepts either case; an odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] parseHexString(String hex) {
        return HEX.parseHex(hex);
    }
}
