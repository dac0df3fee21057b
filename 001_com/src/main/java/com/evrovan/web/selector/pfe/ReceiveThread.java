/*
 * Reads length-prefixed, BER-encoded page records from one socket and turns each into an
 * OriginalPage for the handler threads. Each record is an 8-byte header followed by a body of at
 * least 1000 bytes. Before decoding a record, the thread queues an acknowledgment Response for the
 * paired response thread. It then decodes the fields and hands the page to the page queue under
 * the dropPage policy. The loop stops on end of stream, a read error or the shared termination
 * flag; the socket is then closed and a final Response tells the writer to stop.
 */
package com.evrovan.web.selector.pfe;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galvivik.BerDecoder;

public class ReceiveThread implements Runnable {

    /**
     * Set by the accept loop before the thread starts; the socket is shared with the response
     * thread, which writes on it while this one reads.
     */
    Socket socket = null;
    /**
     * Handler threads take decoded pages from here; its capacity bounds how far reading can run
     * ahead when dropPage is off.
     */
    BlockingQueue<OriginalPage> pageQueue = null;
    /**
     * Every complete record puts one Response here and shutdown puts a final one, so the writer
     * sends one reply per record received.
     */
    BlockingQueue<Response> responseQueue = null;

    @Override
    public void run() {
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(socket.getInputStream());

            byte header[] = new byte[SimpleByPeter.HEADER_LENGTH];
            for (;;) {
                  if (SimpleByPeter.TERMINATED.get()) {
                    break;
                }
                int header_offset = 0;
                int read = 0;
                // Loops until the header is full: a short read advances the offset, end of stream
                // gives -1, and an IOException is folded into -2; either negative value leaves the
                // loop with the header incomplete.
                for (;;) {
                    try {
                        long nanoStart = System.nanoTime();
                        read = inputStream.read(header, header_offset, SimpleByPeter.HEADER_LENGTH - header_offset);
                        long nanoTime = System.nanoTime() - nanoStart;
                    } catch (IOException exception) {
                        read = -2;
                    }
                    if (read > 0) {
                        header_offset += read;
                    }
                    if (header_offset < SimpleByPeter.HEADER_LENGTH && read >= 0) {
                        continue;
                    }
                    break;
                }
                // Any negative read, including a stream that ends partway through the header, ends
                // the connection without processing a partial record.
                if (read < 0) {
                    break;
                }
                
                // The announced body length comes from the start of the header; it is kept apart
                // from the read length because body_size reports it rather than the padded count.
                int body_actual_len = UrlLibrary.toInt(header, 0);
                int body_toread_len = body_actual_len;
                // short bodies are padded up to the minimum envelope payload
                if (body_toread_len < SimpleByPeter.PLATFORM_ENVELOPE_PAYLOAD_MIN) {
                    // For an announced 200 bytes the reader still consumes 1000 bytes, so the next
                    // header is read from the right place on the stream.
                    body_toread_len = SimpleByPeter.PLATFORM_ENVELOPE_PAYLOAD_MIN;
                }

                // the buffer grows with the bytes actually received, up to the announced length
                byte body[] = new byte[Math.min(body_toread_len, SimpleByPeter.PLATFORM_ENVELOPE_PAYLOAD_MIN)];
                int body_offset = 0;

                // Doubles the buffer whenever it is full, capped at the target; the target is
                // never below 1000, so the first buffer is always 1000 bytes. For a target of 3500
                // the buffer goes 1000, 2000, 3500.
                for (;;) {
                    if (body_offset == body.length) {
                        body = Arrays.copyOf(body, (int) Math.min((long) body.length * 2, (long) body_toread_len));
                    }
                    try {
                        long nanoStart = System.nanoTime();
                        read = inputStream.read(body, body_offset, body.length - body_offset);
                        long nanoTime = System.nanoTime() - nanoStart;
                    } catch (IOException exception) {
                        read = -2;
                    }
                    if (read > 0) {
                        body_offset += read;
                    }
                    // Keeps reading until the padded length is reached; a read of 0 also loops
                    // again.
                    if (body_offset < body_toread_len && read >= 0) {
                        continue;
                    }
                    break;
                }
                
                // A body cut short by end of stream or an error is discarded and the connection
                // ends.
                if (read < 0) {
                    break;
                }

                // The acknowledgment is queued before decoding, so a reply goes out even if the
                // page is later dropped; the offer retries each second, ignores interrupts and
                // blocks this reader while the response queue is full.
                boolean offered = false;
                do {
                    try {
                        offered = responseQueue.offer(Response.getResponse(), 1, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                    }
                } while (offered != true);

                OriginalPage oriPage = new OriginalPage();
                // recvTime is taken here so that asnTime below measures only the BER decode.
                oriPage.recvTime = System.nanoTime();
                ByteArrayInputStream bais = new ByteArrayInputStream(body);
                BerDecoder dec = new BerDecoder(bais);
                
                // Fields must be read in this order, each after decodeImplicit with a tag argument
                // that rises by one from Integer.MIN_VALUE: status, fetch time, last-modified,
                // site IP, URL, redirect URL, cookie, fetching info, HTTP header and body.
                int beginSeq = dec.decodeSequence();
                dec.decodeImplicit(Integer.MIN_VALUE);
                oriPage.status = dec.decodeIntegerAsInt();
                dec.decodeImplicit(Integer.MIN_VALUE + 1);
                oriPage.fetchtime = dec.decodeIntegerAsLong();
                dec.decodeImplicit(Integer.MIN_VALUE + 2);
                oriPage.lastmodified = dec.decodeIntegerAsLong();
                dec.decodeImplicit(Integer.MIN_VALUE + 3);
                BigInteger siteipBI = dec.decodeInteger();
                // The site IP arrives as an arbitrary-size integer; longValue keeps only its low
                // 64 bits.
                oriPage.siteip = siteipBI.longValue();
                dec.decodeImplicit(Integer.MIN_VALUE + 4);
                byte[] tmpBytes = dec.decodeOctetString();
                oriPage.url = new String(tmpBytes, "ASCII");
                LogPrint.logger.info("[REV] [URL]" + oriPage.url);
                dec.decodeImplicit(Integer.MIN_VALUE + 5);
                tmpBytes = dec.decodeOctetString();
                oriPage.redirect_url = new String(tmpBytes, "ASCII");
                dec.decodeImplicit(Integer.MIN_VALUE + 6);
                tmpBytes = dec.decodeOctetString();
                oriPage.cookie = new String(tmpBytes, "ASCII");
                dec.decodeImplicit(Integer.MIN_VALUE + 7);
                tmpBytes = dec.decodeOctetString();
                // Unlike the URL, redirect URL and cookie, this string and the HTTP header use the
                // platform default charset.
                oriPage.fetching_info = new String(tmpBytes);
                dec.decodeImplicit(Integer.MIN_VALUE + 8);
                tmpBytes = dec.decodeOctetString();
                oriPage.http_header = new String(tmpBytes);
                dec.decodeImplicit(Integer.MIN_VALUE + 9);
                tmpBytes = dec.decodeOctetString();
                oriPage.body = tmpBytes;
                dec.endOf(beginSeq);
                
                oriPage.fromLoc = socket.getRemoteSocketAddress().toString();
                oriPage.asnTime = System.nanoTime() - oriPage.recvTime;
                // body_size is the announced length, not the padded count read; for example, it is
                // 200 for a record padded to 1000 bytes.
                oriPage.body_size = body_actual_len;

                boolean add = false;
                // With dropPage off the reader retries each second until a handler frees space, so
                // a slow handler slows the sender.
                if ((UrlSelectionDaemon.dropPage).equals("off")) {
                	do {
                		try {
                			add = pageQueue.offer(oriPage, 1, TimeUnit.SECONDS);
                		} catch (InterruptedException ex) {
                		}
                	} while (add != true);
               }
                
                // With dropPage on, a full queue drops the page at once and only its URL is
                // logged.
                if ((UrlSelectionDaemon.dropPage).equals("on")) {
                	add = pageQueue.offer(oriPage); 
                  	if(!add) {
                  		LogPrint.logger.info("[DROP_OFFER_PAGE]" + oriPage.url);
                   	}
                }
                
                // Any other value logs an error and returns. The finally block still closes the
                // socket, but the final Response after the try is not offered. The current page
                // has already been acknowledged and is not queued.
                if(UrlSelectionDaemon.dropPage.equals("off")||UrlSelectionDaemon.dropPage.equals("on")){}
                else {
                      LogPrint.logger.error("DropPage switcher must be on or off");
                      return;
                }
            }

        } catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Closing here also breaks the response thread's writes on the same socket, which then
			// fail with an IOException.
			try {
				socket.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
        }
        
        // The final Response makes the response thread leave its loop; it retries each second
        // until the queue accepts it.
        boolean offered = false;
        do {
            try {
                offered = responseQueue.offer(Response.getResponseFinal(), 1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
            }
        } while (offered != true);
    }
}
