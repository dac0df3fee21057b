/*
 * Stand-in for a node of the offline page store ("qdb"), a server that can't be had (see README,
 * "Stand-ins"). It holds page records in memory under their 16-byte url ids and answers the
 * requests of com.evrovan.antispam.base.QdbClient and QdbClientRandom on one TCP port:
 *
 *   ./run qdb.QdbServer <port> <page dir>
 *
 * Every file in <page dir> is one record: its name is the url id as 32 hex digits, or a whole docid
 * (the url id is then the part after the last '-'), and its bytes are the stored record.
 */
package qdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.TreeMap;

public class QdbServer {

    static final int OP_GET = 1;
    static final int OP_STATE = 2;
    static final int OP_CURSOR_OPEN = 3;
    static final int OP_RANDOM_OPEN = 4;

    /** Records in storage order: by url id. */
    private final TreeMap<String, byte[]> records = new TreeMap<String, byte[]>();

    public QdbServer(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("not a directory: " + dir);
        }
        for (File f : files) {
            String name = f.getName();
            String id = name.substring(name.lastIndexOf('-') + 1).toLowerCase();
            if (f.isFile() && id.matches("[0-9a-f]{32}")) {
                records.put(id, Files.readAllBytes(f.toPath()));
            }
        }
    }

    public int size() {
        return records.size();
    }

    static String hex(byte[] key) {
        String h = new BigInteger(1, key).toString(16);
        while (h.length() < key.length * 2) {
            h = "0" + h;
        }
        return h;
    }

    static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    /** Answers the requests of one connection until the client closes it. */
    void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        while (true) {
            int op;
            try {
                op = in.readInt();
            } catch (EOFException e) {
                return;
            }
            switch (op) {
            case OP_GET: {
                byte[] data = records.get(hex(readBytes(in)));
                in.readInt(); // flags
                out.writeInt(data == null ? 1 : 0);
                if (data != null) {
                    writeBytes(out, data);
                }
                break;
            }
            case OP_STATE:
                out.writeInt(0);
                out.writeLong(records.size());
                break;
            case OP_CURSOR_OPEN:
                in.readInt(); // flags
                out.writeInt(0);
                break;
            case OP_RANDOM_OPEN: {
                int n = in.readInt();
                TreeMap<String, Boolean> wanted = new TreeMap<String, Boolean>();
                for (int i = 0; i < n; i++) {
                    wanted.put(hex(readBytes(in)), Boolean.TRUE);
                }
                // The records come back in storage order, not in the order they were asked for.
                out.writeInt(wanted.size());
                for (String id : wanted.keySet()) {
                    writeBytes(out, unhex(id));
                    writeBytes(out, records.get(id));
                }
                break;
            }
            default:
                throw new IOException("unknown operation " + op);
            }
            out.flush();
        }
    }

    /** Answers one client connection on a thread of its own and closes it at the end. */
    public void serveInThread(final Socket socket) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    serve(socket);
                } catch (IOException e) {
                    System.err.println("qdb connection: " + e);
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }).start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: qdb.QdbServer <port> <page dir>");
            System.exit(2);
        }
        final QdbServer server = new QdbServer(new File(args[1]));
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getLoopbackAddress());
        System.err.println("qdb stand-in: " + server.size() + " records on "
                + listener.getLocalSocketAddress());
        while (true) {
            server.serveInThread(listener.accept());
        }
    }
}
