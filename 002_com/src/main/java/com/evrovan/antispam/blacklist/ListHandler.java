package com.evrovan.antispam.blacklist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Handles one connection of a list daemon: each line read is a URL, each answer is one line,
 * "true\t<hit item>" when the URL hits the list, else "false". The socket closes at the end of input.
 */
abstract class ListHandler implements Runnable {

	private Socket socket;

	ListHandler(Socket socket) {
		this.socket = socket;
	}

	/** Looks the URL up in the daemon's list and fills in the result. */
	abstract void hit(String url, HitResult result);

	@Override
	public void run() {
		try {
			// Lines are decoded with the platform's default charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Autoflush sends each answer as soon as println writes it, so a client waiting for
			// its reply line gets it.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			String url;
			while ((url = in.readLine()) != null) {
				// A fresh result for each line keeps one hit from carrying over to the next URL.
				HitResult result = new HitResult();
				hit(url.trim(), result);
				out.println(result.isHit ? "true\t" + result.result : "false");
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The socket is closed even when reading or writing failed.
				if (socket != null) socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
