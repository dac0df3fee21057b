package com.evrovan.base;

/**
 * One record of the ip2location data file: the closed address range [left, right] and its encoded
 * location. The value's high byte tells the kind: 0 for a Chinese administrative division, whose
 * six-digit code is the low 24 bits (110105 decodes to "CN110105"), 1 for an address abroad
 * ("GUOWAI"); any other value is unknown.
 */
public class IpInfo {
    public long left;
    public long right;
    public long value;

    public IpInfo(long left, long right, long value) {
        this.left = left;
        this.right = right;
        this.value = value;
    }

    /**
     * The unsigned shift makes a negative value decode as UNKNOWN. %06d keeps leading zeros, so 1
     * decodes to CN000001.
     */
    public String IPLC_Decode() {
        long kind = value >>> 24;
        if (kind == 0) {
            return String.format("CN%06d", value & 0xffffffL);
        } else if (kind == 1) {
            return "GUOWAI";
        }
        return "UNKNOWN";
    }
}
