/*
 * Sends one fixed reply on the shared socket for each Response that the receive thread queues, and
 * stops on a final Response or the termination flag.
 */
package com.evrovan.web.selector.pfe;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ResponseThread implements Runnable {
   
    Socket socket = null;
    BlockingQueue<Response> responseQueue = null;

    @Override
    public void run() {
        try {
            byte header[] = new byte[SimpleByPeter.HEADER_LENGTH];
            BufferedOutputStream outStream = new BufferedOutputStream(socket.getOutputStream());
            for (;;) {
                if (SimpleByPeter.TERMINATED.get()) {
                    break;
                }
                Response m = null;
                try {
                    // The one-second poll timeout lets the loop recheck the termination flag;
                    // interrupts are ignored and a null result just loops.
                    m = responseQueue.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                }
                if (m == null) {
                    continue;
                }
                if (m.isFinal()) {
                    System.err.println("ResponseThread exit");
                    break;
                }
                // Each reply is the 8-byte header zeroed, with byte 0 set to 1 and byte 4 set to
                // 3, followed by the 1000-byte all-zero payload; only isFinal is read from the
                // Response.
                for (int i = 0; i < header.length; i++) {
                    header[i] = 0;
                }
                header[0] = 1;
                header[4] = 3;
                outStream.write(header, 0, header.length);
               outStream.write(SimpleByPeter.SEND_PAYLOAD, 0, 1000);
                // Flushing per reply sends each acknowledgment at once instead of waiting for the
                // buffer to fill.
                outStream.flush();
            }
        } catch (IOException ex) {
            // A write error, such as after the receive side closes the socket, ends the thread.
            ex.printStackTrace();
        }

    }
}
