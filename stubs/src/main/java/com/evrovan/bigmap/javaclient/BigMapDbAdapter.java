package com.evrovan.bigmap.javaclient;

import com.evrovan.bigmap.dpserver.exceptions.ClientOpException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the BigMap key-value store's client (the store is a server that can't be had here).
 * Each store, named by its address and cluster id, is a folder on this machine (under the system
 * property {@code bigmap.dir}, default {@code local/bigmap}), one file a key, so what one run puts or
 * deletes can be read back by another. Timeouts and the connection options are accepted and unused.
 */
public class BigMapDbAdapter {
	private final File dir;

	public BigMapDbAdapter(String address, String clusterId, int connections, boolean retry) {
		this.dir = new File(new File(System.getProperty("bigmap.dir", "local/bigmap"),
				address.replaceAll("[^A-Za-z0-9._-]", "_")), clusterId.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	private File file(byte[] key) {
		StringBuilder sb = new StringBuilder(key.length * 2);
		for (byte b : key) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return new File(dir, sb.toString());
	}

	public void put(byte[] key, byte[] value, long timeoutMillis) throws ClientOpException {
		try {
			dir.mkdirs();
			Files.write(file(key).toPath(), value);
		} catch (IOException e) {
			throw new ClientOpException("put failed", e);
		}
	}

	public byte[] get(byte[] key, long timeoutMillis) throws ClientOpException {
		File f = file(key);
		if (!f.exists()) {
			throw new ClientOpException("no such key");
		}
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new ClientOpException("get failed", e);
		}
	}

	public void del(byte[] key, long timeoutMillis) throws ClientOpException {
		File f = file(key);
		if (f.exists() && !f.delete()) {
			throw new ClientOpException("delete failed");
		}
	}
}
