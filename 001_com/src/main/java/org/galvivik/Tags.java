package org.galvivik;

/**
 * Tags as ints: the tag class stands in the top two bits (0 universal, 1 application,
 * 2 context-specific, 3 private) and the tag number in the other 30. A universal tag is its plain
 * number, so 16 is SEQUENCE, and Integer.MIN_VALUE + n is the context-specific tag [n].
 */
public class Tags {

    /**
     * Indexed by universal tag number. Numbers 14 and 15 have no name here.
     */
    private static final String[] UNIVERSAL_NAMES = {
        "EOC", "BOOLEAN", "INTEGER", "BIT STRING", "OCTET STRING", "NULL", "OBJECT IDENTIFIER",
        "ObjectDescriptor", "EXTERNAL", "REAL", "ENUMERATED", "EMBEDDED PDV", "UTF8String",
        "RELATIVE-OID", null, null, "SEQUENCE", "SET", "NumericString", "PrintableString",
        "TeletexString", "VideotexString", "IA5String", "UTCTime", "GeneralizedTime",
        "GraphicString", "VisibleString", "GeneralString", "UniversalString", "CHARACTER STRING",
        "BMPString"
    };

    /**
     * Indexed by tag class. Context-specific has no word, so tag [n] shows as "[n]".
     */
    private static final String[] CLASS_NAMES = { "UNIVERSAL ", "APPLICATION ", "", "PRIVATE " };

    /**
     * @return the tag class, 0 to 3
     */
    public static int getTagClass(int tag) {
        // The unsigned shift makes class 3 come out as 3, not -1.
        return tag >>> 30;
    }

    /**
     * @return the tag number, without the class bits
     */
    public static int getTagNumber(int tag) {
        return tag & 0x3FFFFFFF;
    }

    /**
     * @return the name of a universal tag, else the tag written as [CLASS number]
     */
    public static String toString(int tag) {
        int cls = getTagClass(tag);
        int num = getTagNumber(tag);
        if (cls == 0 && num < UNIVERSAL_NAMES.length && UNIVERSAL_NAMES[num] != null) {
            return UNIVERSAL_NAMES[num];
        }
        // Integer.MIN_VALUE + 3 gives "[3]", 0x40000001 gives "[APPLICATION 1]", and universal 99
        // gives "[UNIVERSAL 99]".
        return "[" + CLASS_NAMES[cls] + num + "]";
    }
}
