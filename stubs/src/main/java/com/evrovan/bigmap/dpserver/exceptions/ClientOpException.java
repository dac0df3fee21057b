package com.evrovan.bigmap.dpserver.exceptions;

/**
 * Stand-in for the BigMap store's client error (the store itself can't be had here): a put, get or
 * delete that failed.
 */
public class ClientOpException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientOpException(String message) {
		super(message);
	}

	public ClientOpException(String message, Throwable cause) {
		super(message, cause);
	}
}
