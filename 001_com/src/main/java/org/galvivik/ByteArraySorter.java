package org.galvivik;

import java.util.Comparator;

/**
 * Orders encoded values (byte[]) as DER wants the elements of a SET OF: as unsigned octet
 * strings, a shorter one padded at its end with zero bytes.
 */
public class ByteArraySorter implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        byte[] a = (byte[]) o1;
        byte[] b = (byte[]) o2;
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // Bytes are compared unsigned, and missing bytes count as zero, so [1] and [1, 0]
            // compare equal.
            int x = i < a.length ? a[i] & 0xFF : 0;
            int y = i < b.length ? b[i] & 0xFF : 0;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }
}
