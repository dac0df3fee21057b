package com.evrovan.web.selector.offsum;

/**
 * One page as the fetcher hands it over: fetch status and times, the site's ip, the url and the
 * url it was redirected to, cookie, fetching info, HTTP header and the (compressed) body.
 */
public class OriginalPage {
	private int status;
	private long fetchtime;
	private long lastmodified;
	private long siteip;
	private String url = "";
	private String redirect_url = "";
	private String cookie = "";
	private String fetching_info = "";
	private String http_header = "";
	private byte[] body = new byte[0];
	private int body_size;
	private String fromLoc = "";

	public void setStatus(int status) {
		this.status = status;
	}

	public void setFetchtime(long fetchtime) {
		this.fetchtime = fetchtime;
	}

	public void setLastmodified(long lastmodified) {
		this.lastmodified = lastmodified;
	}

	public void setSiteip(long siteip) {
		this.siteip = siteip;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRedirect_url() {
		return redirect_url;
	}

	public void setRedirect_url(String redirect_url) {
		this.redirect_url = redirect_url;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setFetching_info(String fetching_info) {
		this.fetching_info = fetching_info;
	}

	public String getHttp_header() {
		return http_header;
	}

	public void setHttp_header(String http_header) {
		this.http_header = http_header;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public int getBody_size() {
		return body_size;
	}

	public void setBody_size(int body_size) {
		this.body_size = body_size;
	}

	public void setFromLoc(String fromLoc) {
		this.fromLoc = fromLoc;
	}
}
