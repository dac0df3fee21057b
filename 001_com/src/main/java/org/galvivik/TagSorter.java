package org.galvivik;

import java.util.Comparator;

/**
 * Orders encoded values (byte[]) by their tags as DER wants the elements of a SET: universal,
 * application, context-specific, then private, each by tag number.
 */
public class TagSorter implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        long t1 = sortKey((byte[]) o1);
        long t2 = sortKey((byte[]) o2);
        return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
    }

    private static long sortKey(byte[] enc) {
        int first = enc[0] & 0xFF;
        // The low five bits hold the tag number. 0x1F means the number follows in base-128 bytes,
        // each with a continuation high bit.
        long num = first & 0x1F;
        if (num == 0x1F) {
            num = 0;
            for (int i = 1; i < enc.length; i++) {
                num = (num << 7) | (enc[i] & 0x7F);
                if ((enc[i] & 0x80) == 0) {
                    break;
                }
            }
        }
        // The class bits go above any tag number, so the class orders first. The constructed bit
        // is ignored: 0xA2 gives class 2, number 2.
        return ((long) (first >>> 6) << 40) | num;
    }
}
