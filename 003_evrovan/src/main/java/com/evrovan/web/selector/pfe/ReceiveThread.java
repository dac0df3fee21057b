/*
 * Reads messages from one socket: an 8-byte header whose leading integer gives the body length,
 * then the body, which is BER-decoded into a page from a fixed sequence of implicitly tagged
 * fields and placed on the handler queue. Every message read, including oversized ones that are
 * skipped, gets one Response queued for the response thread before its page is decoded. When the
 * stream ends or fails mid-message, the socket is closed and a final response is queued.
 */
package com.evrovan.web.selector.pfe;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galvivik.BerDecoder;

public class ReceiveThread implements Runnable {

	/**
	 * Shared with the response thread; closed here when reading stops.
	 */
	Socket socket = null;
	BlockingQueue<OriginalPageWithStatus> pageQueue = null;
	BlockingQueue<Response> responseQueue = null;

	public void run() {
		try {
			BufferedInputStream inputStream = new BufferedInputStream(
					socket.getInputStream());
			byte[] header = new byte[SimpleByPeter.HEADER_LENGTH];

			while (!SimpleByPeter.TERMINATED.get()) {
				int header_offset = 0;
				for (;;) {
					int read = 0;
					try {
						long rd_st = System.nanoTime();
						// A read may return fewer bytes than asked, so the loop repeats until the
						// header is full; an IOException becomes -2 so it ends the loop like end
						// of stream.
						read = inputStream.read(header, header_offset,
								SimpleByPeter.HEADER_LENGTH - header_offset);
						long rd_nd = System.nanoTime();
					} catch (IOException e) {
						read = -2;
					}
					if (read > 0) {
						header_offset += read;
					}
					if (!(header_offset < SimpleByPeter.HEADER_LENGTH && read >= 0)) {
						break;
					}
				}
				// stream ended or failed before a full header arrived
				if (header_offset < SimpleByPeter.HEADER_LENGTH) {
					break;
				}
				// Example: a header announcing 300 bytes makes the thread read 1000 bytes, the
				// minimum body length, while body_size later records 300.
				int body_actual_len = UrlLibrary.toInt(header, 0);
				int body_toread_len = body_actual_len;
				if (body_toread_len < SimpleByPeter.PLATFORM_ENVELOPE_PAYLOAD_MIN) {
					body_toread_len = SimpleByPeter.PLATFORM_ENVELOPE_PAYLOAD_MIN;
				}
				// pages over the handler's size limit are read off the stream and dropped
				if (body_toread_len > HandlerDispatch.MAX_ORI_BODY_SIZE) {
					// Bodies over 524288 bytes are read off in chunks and never buffered whole; if
					// the stream ends while discarding, reading stops.
					if (!discardBytes(inputStream, body_toread_len)) {
						break;
					}
					// The skipped message is still acknowledged, blocking until the response queue
					// has room, so each message read gets one response.
					boolean bigResponseOffered = false;
					do {
						try {
							bigResponseOffered = responseQueue.offer(
									Response.getResponse(), 1,
									TimeUnit.SECONDS);
						} catch (InterruptedException e) {
						}
					} while (!bigResponseOffered);
					LogPrint.logger.info("[TOO_BIG_PAGE_SIZE]" + body_actual_len);
					continue;
				}
				byte[] body = new byte[body_toread_len];
				int body_offset = 0;
				for (;;) {
					int read = 0;
					try {
						long rd_st = System.nanoTime();
						read = inputStream.read(body, body_offset, body_toread_len - body_offset);
						long rd_nd = System.nanoTime();
					}
					catch (IOException e) {
						read = -2;
					}
					if (read > 0) {
						body_offset += read;
					}
					if (!(body_offset < body_toread_len && read >= 0)) {
						break;
					}
				}
				// stream ended or failed before the full body arrived
				if (body_offset < body_toread_len) {
					break;
				}
				// Queued before the body is decoded, so the acknowledgement does not wait on
				// decoding.
				boolean responseOffered = false;
				do {
					try {
						responseOffered = responseQueue.offer(
								Response.getResponse(), 1,
								TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				} while (!responseOffered);

				OriginalPageWithStatus oriPage = new OriginalPageWithStatus();
				// recvTime is a nanoTime stamp taken after the body is read; asnTime below is the
				// decode duration measured from it.
				oriPage.recvTime = System.nanoTime();
				
				ByteArrayInputStream bais = new ByteArrayInputStream(body);
				
				BerDecoder decoder = new BerDecoder(bais);
				// The marker returned here is passed to endOf after the last field; fields must be
				// decoded in exactly this order, each preceded by its implicit tag.
				int beginSequence = decoder.decodeSequence();
				decoder.decodeImplicit(-2147483648);
				oriPage.setStatus(decoder.decodeIntegerAsInt());
				decoder.decodeImplicit(-2147483647);
				oriPage.setFetchtime(decoder.decodeIntegerAsLong());
				decoder.decodeImplicit(-2147483646);
				oriPage.setLastmodified(decoder.decodeIntegerAsLong());
				decoder.decodeImplicit(-2147483645);
				BigInteger siteipBI = decoder
						.decodeInteger();
				// The site IP arrives as a BER integer of any size and is narrowed to a long.
				oriPage.setSiteip(siteipBI.longValue());
				decoder.decodeImplicit(-2147483644);
				byte[] urlBytes = decoder.decodeOctetString();
				// URL, redirect URL and cookie are decoded as ASCII, while fetching info and HTTP
				// header below use the platform default charset.
				oriPage.setUrl(new String(urlBytes, "ASCII"));
				LogPrint.logger.info("[REV] [URL]" + oriPage.getUrl());
				decoder.decodeImplicit(-2147483643);
				byte[] redirectUrlBytes = decoder.decodeOctetString();
				oriPage.setRedirect_url(new String(redirectUrlBytes,
						"ASCII"));
				decoder.decodeImplicit(-2147483642);
				byte[] cookieBytes = decoder.decodeOctetString();
				oriPage.setCookie(new String(cookieBytes, "ASCII"));
				decoder.decodeImplicit(-2147483641);
				byte[] fetchingInfoBytes = decoder.decodeOctetString();
				oriPage.setFetching_info(new String(fetchingInfoBytes));
				decoder.decodeImplicit(-2147483640);
				byte[] httpHeaderBytes = decoder.decodeOctetString();
				oriPage.setHttp_header(new String(httpHeaderBytes));
				decoder.decodeImplicit(-2147483639);
				byte[] content = decoder.decodeOctetString();
				oriPage.setBody(content);
				decoder.endOf(beginSequence);

				oriPage.setFromLoc(socket.getRemoteSocketAddress()
						.toString());
				oriPage.asnTime = System.nanoTime() - oriPage.recvTime;
				// The declared length from the header is kept, not the padded read length; the
				// handler compares this value to its size limit.
				oriPage.setBody_size(body_actual_len);

				boolean pageOffered = false;
				// off, always true
				if (UrlSelectionDaemon.dropPage.equals("off")) {
					do {
						try {
							pageOffered = pageQueue.offer(oriPage, 1,
									TimeUnit.SECONDS);
						} catch (InterruptedException e) {
						}
					} while (!pageOffered);
				}
				// on, may be false
				if (UrlSelectionDaemon.dropPage.equals("on")) {
					// With "on" a full queue drops the page with a log line instead of waiting.
					pageOffered = pageQueue.offer(oriPage);
					if (!pageOffered) {
						LogPrint.logger
								.info("[DROP_OFFER_PAGE]"
										+ oriPage.getUrl());
					}
				}
				// something wrong, drop_page not in the set("on", "off")
				if (!UrlSelectionDaemon.dropPage.equals("off") && !UrlSelectionDaemon.dropPage.equals("on")) {
					LogPrint.logger.error("DropPage switcher must be on or off");
					// Returning here still closes the socket in the finally but skips the final
					// response queued after the try.
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on normal end of stream or an IOException, after the socket is closed; blocks
		// until the queue accepts the final response.
		boolean responseOffered = false;
		do {
			try {
				responseOffered = responseQueue.offer(
						Response.getResponseFinal(), 1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		} while (!responseOffered);
	}

	/**
	 * Returns true only when exactly len bytes were consumed, false on end of stream or
	 * IOException; for example 600000 bytes take at least 74 reads, 73 of 8192 and one of 1984.
	 */
	private static boolean discardBytes(BufferedInputStream in, int len) {
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int read;
			try {
				read = in.read(buf, 0, Math.min(buf.length, remaining));
			} catch (IOException e) {
				return false;
			}
			if (read < 0) {
				return false;
			}
			remaining -= read;
		}
		return true;
	}

}
