package com.evrovan.web.selector.pfe;

/**
 * What {@link ReceiveThread} hands {@link ResponseThread}: an answer for one page received, or
 * the final one that ends the connection's response thread.
 */
public class Response {
	/**
	 * Two shared instances serve every page, since a Response carries only whether it is final.
	 */
	private static final Response RESPONSE = new Response(false);
	private static final Response FINAL = new Response(true);

	private final boolean isFinal;

	/**
	 * Private, so these two instances are the only ones.
	 */
	private Response(boolean isFinal) {
		this.isFinal = isFinal;
	}

	public static Response getResponse() {
		return RESPONSE;
	}

	public static Response getResponseFinal() {
		return FINAL;
	}

	public boolean isFinal() {
		return isFinal;
	}
}
