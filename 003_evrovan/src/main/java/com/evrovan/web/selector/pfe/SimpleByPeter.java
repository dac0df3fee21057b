/*
 * Entry point of the receiving server: listens on port 9999 with a backlog of 10 and, for each
 * accepted connection, starts one receive thread and one response thread on that socket plus 16
 * handler threads, joined by a page queue of 1024 and a response queue of 32 made per connection.
 */
package com.evrovan.web.selector.pfe;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;

public class SimpleByPeter {

	/**
	 * Bytes read as the header before each message body.
	 */
	static final int HEADER_LENGTH = 8;

	/**
	 * Smallest body length read per message; a shorter declared body still consumes 1000 bytes
	 * from the stream.
	 */
	static final int PLATFORM_ENVELOPE_PAYLOAD_MIN = 1000;
	static byte[] SEND_PAYLOAD = new byte[PLATFORM_ENVELOPE_PAYLOAD_MIN];
	static {
		for (int i = 0; i < PLATFORM_ENVELOPE_PAYLOAD_MIN; ++i) {
			SEND_PAYLOAD[i] = 0;
		}
	}

	abstract static class ObjectForResponse {
		static final Object lock = new Object();

		public static Object get() {
			return lock;
		}
	}

	/**
	 * Checked by each receive thread between messages; the handler threads watch their own
	 * separate flag.
	 */
	public static final AtomicBoolean TERMINATED = new AtomicBoolean(false);

	public static void main(String[] args) throws UnknownHostException,
			IOException, DataFormatException {
		ServerSocket serverSock = new ServerSocket(9999, 10, null);
		Socket sock = null;
		// accept blocks until the next connection, so each connection gets its own queues and
		// threads, and the loop runs until accept throws.
		while ((sock = serverSock.accept()) != null) {
			System.err.println("ACCEPT: " + sock.getRemoteSocketAddress());
			BlockingQueue<OriginalPageWithStatus> pageQueue = new ArrayBlockingQueue<OriginalPageWithStatus>(
					8 * 128);
			BlockingQueue<Response> respQueue = new ArrayBlockingQueue<Response>(
					8 * 4);

			ReceiveThread recvRun = new ReceiveThread();
			recvRun.socket = sock;
			recvRun.responseQueue = respQueue;
			recvRun.pageQueue = pageQueue;

			Thread recvThr = new Thread(recvRun, "recv");
			recvThr.start();

			ResponseThread respRun = new ResponseThread();
			respRun.socket = sock;
			respRun.responseQueue = respQueue;

			Thread respThr = new Thread(respRun, "resp");
			respThr.start();

			for (int i = 0; i < 16; ++i) {
				HandlerDispatch hndlRun = new HandlerDispatch();
				hndlRun.pageQueue = pageQueue;

				Thread hndlThr = new Thread(hndlRun, "hndl");
				hndlThr.start();
			}
		}
	}

}
