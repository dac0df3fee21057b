package com.evrovan.antispam.base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.NotYetConnectedException;
import java.util.List;

/**
 * A QdbClient that also reads many records in one session: openRandom sends the wanted keys, and
 * the node streams the records back in its own storage order, one per nextRandomWithException.
 */
public class QdbClientRandom extends QdbClient {

    private Socket randomSocket;
    private DataInputStream randomIn;

    public QdbClientRandom(String host, int port) {
        super(host, port);
    }

    /**
     * Starts a random-read session for the keys of list on a connection of its own, with a receive
     * buffer of bufferSize bytes. Returns the number of records the node will send.
     */
    public int openRandom(List<QdbData> list, int bufferSize) throws IOException {
        // Only one session exists at a time; an open one is closed first.
        if (randomSocket != null) {
            closeRandom(0);
        }
        // The session uses its own socket, so the main connection stays usable for get.
        Socket s = connect(bufferSize);
        try {
            // The request is the operation code, the key count, then each key with its length.
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            o.writeInt(OP_RANDOM_OPEN);
            o.writeInt(list.size());
            for (QdbData d : list) {
                writeBytes(o, d.key);
            }
            o.flush();
            randomIn = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            int count = randomIn.readInt();
            // randomSocket is set only after the count has been read. On failure the socket is
            // closed and the error rethrown.
            randomSocket = s;
            return count;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    /**
     * Reads the next record of the session into data: its key, and its bytes or null when the node
     * has none. A read that waits too long fails with a message holding "Timeout".
     */
    public int nextRandomWithException(QdbData data, int flags) throws IOException {
        if (randomIn == null) {
            throw new IOException("no random read open on " + host + ":" + port);
        }
        try {
            // Records arrive in the node's order, not the list's. Callers match them by key, which
            // is what QdbData.equals compares.
            data.key = readBytes(randomIn);
            data.data = readBytes(randomIn);
            return 0;
        } catch (SocketTimeoutException e) {
            // The "Timeout" prefix lets callers tell a timeout by the message alone.
            throw new IOException("Timeout: " + e.getMessage(), e);
        }
    }

    /** Ends the session; throws NotYetConnectedException when none is open. */
    public void closeRandom(int flags) {
        if (randomSocket == null) {
            throw new NotYetConnectedException();
        }
        try {
            randomSocket.close();
        } catch (IOException e) {
            System.err.println("qdb close random " + host + ":" + port + ": " + e);
        }
        // Both fields are cleared, so nextRandomWithException then refuses and closeRandom throws.
        randomSocket = null;
        randomIn = null;
    }
}
