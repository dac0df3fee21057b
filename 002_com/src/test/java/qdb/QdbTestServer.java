package qdb;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Assume;

/**
 * One qdb stand-in on 127.0.0.1:9012 (the port UtilTools.getOffsum uses) for all the tests of a JVM; each test
 * names the page folder it serves from then on. Skips the test when another process holds the port.
 */
public class QdbTestServer {

    /**
     * Volatile so that the accept thread sees the folder set by a later serve call.
     */
    private static volatile QdbServer current;
    private static ServerSocket listener;

    /**
     * Each call swaps the served folder. Only the first successful call binds the port and starts
     * the accept thread.
     */
    public static synchronized void serve(File pages) throws IOException {
        current = new QdbServer(pages);
        if (listener != null) {
            return;
        }
        try {
            listener = new ServerSocket(9012, 50, InetAddress.getLoopbackAddress());
        } catch (IOException busy) {
            // This marks the test as skipped, not failed. The listener stays null, so the next
            // call tries the port again.
            Assume.assumeNoException("port 9012 is taken", busy);
        }
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = listener.accept();
                        current.serveInThread(socket);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // A daemon thread, so that the endless accept loop does not keep the JVM alive after the
        // tests.
        accept.setDaemon(true);
        accept.start();
    }
}
