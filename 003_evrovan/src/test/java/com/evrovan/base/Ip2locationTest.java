/*
 * Builds ip2location data in memory, a header followed by fixed-size little-endian range records,
 * together with a GBK code-to-name table. It then checks the locations Ip2location reports, first
 * through main, which prints to standard error, and then through readData and the lookup methods.
 */
package com.evrovan.base;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Ip2locationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] data(long[][] records) {
        // 12 header bytes (tag, version 1, record count), then 12 bytes per record: left, right
        // and value as 32-bit ints.
        ByteBuffer b = ByteBuffer.allocate(12 + 12 * records.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("IPLC".getBytes()).putInt(1).putInt(records.length);
        for (long[] r : records) {
            // Addresses above 2^31 become negative ints but keep all 32 bits.
            b.putInt((int) r[0]).putInt((int) r[1]).putInt((int) r[2]);
        }
        return b.array();
    }

    private static final byte[] CODES = ("110000\t北京市\n110100\t市辖区\n110105\t朝阳区\n"
            + "440000\t广东省\n440305\t南山区\n").getBytes(java.nio.charset.Charset.forName("GBK"));

    @Test
    public void mainPrintsTheLocationOfTheAddress() throws Exception {
        File ip = tmp.newFile("ip.dat");
        Files.write(ip.toPath(), data(new long[][] {{0xCB007100L, 0xCB0071FFL, 440305}}));
        File codes = tmp.newFile("codes.txt");
        Files.write(codes.toPath(), CODES);
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints its result to standard error; both streams are restored afterwards.
        System.setErr(new PrintStream(buf, true, "UTF-8"));
        try {
            Ip2location.main(new String[] {new File(tmp.getRoot(), "debug").getPath(), ip.getPath(),
                    codes.getPath(), "203.0.113.253"});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // the city key 440300 is missing from the codes
        assertEquals("广东省\tnull\t南山区\n", buf.toString("UTF-8"));
    }

    @Test
    public void lookupRules() {
        Ip2location ip = new Ip2location();
        ip.readData(new ByteArrayInputStream(data(new long[][] {
                {0x01000000L, 0x010000FFL, 110105}, {0x08080800L, 0x080808FFL, 1L << 24},
                {0x0A000000L, 0x0A0000FFL, 2L << 24}})), new ByteArrayInputStream(CODES));
        assertEquals("北京市", ip.getProvince("1.0.0.255"));
        // getCode keeps the first four digits of 110105.
        assertEquals("CN1101", ip.getCode("1.0.0.0"));
        assertEquals("GUOWAI", ip.getLocation("8.8.8.8"));
        // The abroad kind has no province.
        assertEquals("unknown", ip.getProvince("8.8.8.8"));
        // High byte 2 is neither of the known kinds.
        assertEquals("unknown", ip.getLocation("10.0.0.1"));
        // This address lies in no range.
        assertEquals("unknown", ip.getLocation("9.9.9.9"));
        // A string of three parts is not an address.
        assertEquals("unknown", ip.getLocation("1.2.3"));
    }
}
