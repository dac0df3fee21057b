package com.evrovan.web.selector.pfe;

/**
 * One page as the fetcher sends it to the daemon (decoded by {@link ReceiveThread}), with the
 * nanosecond stamps of its way through the daemon.
 */
public class OriginalPage {
	int status;
	long fetchtime;
	long lastmodified;
	long siteip;
	String url = "";
	String redirect_url = "";
	String cookie = "";
	String fetching_info = "";
	String http_header = "";
	/** the page, deflate-compressed */
	byte[] body = new byte[0];
	int body_size;
	String fromLoc = "";

	long recvTime;
	long asnTime;
	long hndlTime;
	long decompTime;
	long charsetTime;
	long parseTime;
}
