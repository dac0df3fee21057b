package com.evrovan.antispam.base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Client of one node of the offline page store ("qdb"), which holds the crawled page records of its
 * partition under their 16-byte url ids. open connects, get reads one record by key, close
 * disconnects. Requests and answers are big-endian: an int operation code with its arguments, then
 * an int status with the result.
 */
public class QdbClient {

    /**
     * These codes are the wire values the node expects and must match it.
     */
    static final int OP_GET = 1;
    static final int OP_STATE = 2;
    static final int OP_CURSOR_OPEN = 3;
    static final int OP_RANDOM_OPEN = 4;

    /**
     * Both values are in milliseconds: ten seconds to connect and one minute for each read.
     */
    static final int CONNECT_TIMEOUT = 10000;
    static final int READ_TIMEOUT = 60000;

    /** One record: its key (the url id) and its stored bytes, null when the store has none. */
    public static class QdbData {
        public byte[] key;
        public byte[] data;

        public void clear() {
            key = null;
            data = null;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only the key, so a set of records keeps one per url id
            // whatever its data.
            return o instanceof QdbData && Arrays.equals(key, ((QdbData) o).key);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(key);
        }
    }

    /** What the node reports about itself: the number of records it holds. */
    public static class QdbState {
        public long count;
    }

    protected final String host;
    protected final int port;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public QdbClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Connects to the node; 0 on success, -1 when it cannot be reached. */
    public int open() {
        try {
            // 0 keeps the system's default receive buffer.
            socket = connect(0);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            return 0;
        } catch (IOException e) {
            System.err.println("qdb open " + host + ":" + port + " failed: " + e);
            // A null socket marks the client as closed, and request then refuses to send.
            socket = null;
            return -1;
        }
    }

    protected Socket connect(int receiveBufferSize) throws IOException {
        Socket s = new Socket();
        // The receive buffer is set before connect, because larger buffers only take full effect
        // when set before connecting.
        if (receiveBufferSize > 0) {
            s.setReceiveBufferSize(receiveBufferSize);
        }
        s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        // Every later read that waits longer than READ_TIMEOUT throws SocketTimeoutException.
        s.setSoTimeout(READ_TIMEOUT);
        return s;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                System.err.println("qdb close " + host + ":" + port + ": " + e);
            }
            socket = null;
        }
    }

    /**
     * Reads the record stored under data.key into data.data. Returns 0 when found, 1 when the node
     * has no such record (data.data is then null).
     */
    public int get(QdbData data, int flags) throws IOException {
        // The answer is read from the same stream, so a client must carry one request at a time.
        // Unlike state and qdbCursorOpen, get throws IOException instead of returning -1.
        DataOutputStream o = request(OP_GET);
        writeBytes(o, data.key);
        o.writeInt(flags);
        o.flush();
        int status = in.readInt();
        // On any non-zero status no body is read, and data.data becomes null.
        data.data = status == 0 ? readBytes(in) : null;
        return status;
    }

    /** Fills state from the node; 0 on success, -1 when the node does not answer. */
    public int state(QdbState state) {
        try {
            request(OP_STATE).flush();
            int status = in.readInt();
            // The count is read whatever the status.
            state.count = in.readLong();
            return status;
        } catch (IOException e) {
            System.err.println("qdb state " + host + ":" + port + ": " + e);
            return -1;
        }
    }

    /** Opens the node's cursor at its first record; 0 on success, -1 when the node does not answer. */
    public int qdbCursorOpen(int flags) {
        try {
            DataOutputStream o = request(OP_CURSOR_OPEN);
            o.writeInt(flags);
            o.flush();
            return in.readInt();
        } catch (IOException e) {
            System.err.println("qdb cursor " + host + ":" + port + ": " + e);
            return -1;
        }
    }

    /**
     * Writes are buffered, so every caller must flush before reading the answer.
     */
    private DataOutputStream request(int op) throws IOException {
        if (socket == null) {
            throw new IOException("qdb " + host + ":" + port + " is not open");
        }
        out.writeInt(op);
        return out;
    }

    /**
     * Keys are sent with an int length prefix. A null array throws NullPointerException.
     */
    static void writeBytes(DataOutputStream o, byte[] b) throws IOException {
        o.writeInt(b.length);
        o.write(b);
    }

    /**
     * A negative length means null. A length of 0 gives an empty array, which is not null.
     */
    static byte[] readBytes(DataInputStream i) throws IOException {
        int len = i.readInt();
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        i.readFully(b);
        return b;
    }
}
