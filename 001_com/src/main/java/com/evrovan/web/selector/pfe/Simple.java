/*
 * Holds the same wire constants as the connection server class: an 8-byte header, a 1000-byte
 * minimum body and reply payload, a zero-filled send payload and a termination flag. It also holds
 * two public string lists, pageTurnKey and stopReg, which start empty.
 */
package com.evrovan.web.selector.pfe;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;

public class Simple {

    static final int HEADER_LENGTH = 8;
    static final int PLATFORM_ENVELOPE_PAYLOAD_MIN = 1000;
    static byte[] SEND_PAYLOAD = new byte[PLATFORM_ENVELOPE_PAYLOAD_MIN];
    public static final AtomicBoolean TERMINATED = new AtomicBoolean(false);
    public static ArrayList<String> pageTurnKey = new ArrayList<String>();
    public static ArrayList<String> stopReg = new ArrayList<String>();

    static {
        for (int i = 0; i < PLATFORM_ENVELOPE_PAYLOAD_MIN; i++) {
            SEND_PAYLOAD[i] = 0;
        }
    }

    public static void main(String[] args) throws UnknownHostException, IOException, DataFormatException {
        throw new Error("Unresolved compilation problem: \n\tThe method getPageTurnKey() is undefined for the type ReadPropFile\n");
    }
}
