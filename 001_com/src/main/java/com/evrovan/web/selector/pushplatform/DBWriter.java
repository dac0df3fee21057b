/*
 * Polls a directory once a second for marker files ending in ".done". For each one it opens the
 * data file of the same name without that suffix and reads a name line, a type line and the
 * remaining bytes. It then deletes or stores an entry in the BigMapDbAdapter store, under a key
 * derived from the name with DocId256 and an MD5 digest. Both files are removed after a handled
 * request or on any exception, and a marker whose data file is absent is skipped on every scan.
 */
package com.evrovan.web.selector.pushplatform;

import com.evrovan.bigmap.dpserver.exceptions.ClientOpException;
import com.evrovan.bigmap.javaclient.BigMapDbAdapter;
import com.evrovan.web.selector.urllib.DocId256;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DBWriter {

	/**
	 * Reads bytes one at a time, each cast straight to a char, until a newline or the end of the
	 * stream. The newline is stored but not counted, so "ab\n" gives "ab", while a carriage return
	 * before it stays in the result. The buffer doubles whenever it fills, and the result is
	 * trimmed to the counted length.
	 */
	public static String readLine(FileInputStream reader) throws IOException {
		char [] line = new char[1000];
		int i = 0;
		int c;
		// stops at a newline or at the end of the stream
		while ((c = reader.read()) != -1 && (line[i] = (char)c) != '\n') {
			i ++;
			if (i >= line.length) {
				char [] line2 = new char[line.length * 2];
				for (int j = 0; j < line.length; j++) {
					line2[j] = line[j];
				}
				line = line2;
			}
		}
		char [] line2 = new char[i];
		for (int j = 0; j < i; j++) {
			line2[j] = line[j];
		}
		return new String(line2);
	}
	
	/**
	 * Returns null when the first read hits the end of the stream. Otherwise each further read
	 * appends a whole block to the buffer, and the final copy keeps the first all_len bytes, which
	 * is the total the reads reported.
	 */
	public static byte [] readToEnd(FileInputStream reader) throws IOException {
		byte [] all = new byte[10000];
		int len;
		int all_len = 0;
		if ((len = reader.read(all)) != -1) {
			all_len += len;
			byte [] block = new byte[10000];
			while ((len = reader.read(block)) != -1) {
				all_len += len;
				byte [] all2 = new byte[all.length +  block.length];
				for (int i = 0; i < all.length; i++) {
					all2[i] = all[i];
				}
				for (int i = 0; i < block.length; i++) {
					all2[all.length + i] = block[i];
				}
				all = all2;
			}
			byte [] all2 = new byte[all_len];
			for (int i = 0; i < all_len; i++) {
				all2[i] = all[i];
			}
			return all2;
		}
		else {
			return null;
		}
	}	

	public static void main(String[] args) throws ClientOpException, InterruptedException{
		final Logger logger = Logger.getLogger("test");
		logger.setLevel(Level.INFO);
		ConsoleHandler ch = new ConsoleHandler();
		// Each log line is the current time, the message and a newline. Turning off parent
		// handlers keeps records from also going through the root logger's default console
		// handler.
		ch.setFormatter(new Formatter() {
			SimpleDateFormat sdf = new SimpleDateFormat("[yyyyMMdd HH:mm:ss] ", Locale.SIMPLIFIED_CHINESE);

			@Override
			public String format(LogRecord record) {
				return sdf.format(new Date()) + record.getMessage() + "\n";
			}
		});
		logger.setUseParentHandlers(false);
		logger.addHandler(ch);
		logger.info("begin");
		if (args.length != 3) {
			logger.info("useage: ip:port clusterid datapath");
			return;
		}
		String ip = args[0];
		String clusterid = args[1];
		String data_dir_s = args[2];
		logger.info(args[0]);
		File data_dir = new File(data_dir_s);
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String fname) {
				if (fname.endsWith(".done")) {
					return true;
				}
				else {
					return false;
				}
			}
		};
		BigMapDbAdapter adapter = new BigMapDbAdapter(ip, clusterid, 5, true);
		while (true) {
			for (File df: data_dir.listFiles(filter)) {
				String dfn = df.getAbsolutePath();
				// Drops the five characters of ".done" to name the data file.
				String fn = dfn.substring(0, dfn.length() - 5);
				File f = new File(fn);
				logger.info("Find file: " + f.getName());
				if (f.exists()) {
					try {
						FileInputStream reader = new FileInputStream(f);
						String fname = readLine(reader);
						String type = readLine(reader);
						byte [] xml = readToEnd(reader);
						reader.close();
						// When no value bytes follow the two lines of a non-delete request, the files
						// stay in place and are found again on the next scan.
						if (xml != null || type.equalsIgnoreCase("delete")) {
							logger.info("Process:  " + fname + " " + type);
							byte [] docid_byte = DocId256.url2docId(fname, MessageDigest.getInstance("md5"));
							byte [] urlid = DocId256.getUrlId(docid_byte);
							if (type.equalsIgnoreCase("delete")) {
								adapter.del(urlid, 10000L);
								logger.info("Delete: " + fname + "\t" + type);
							}
							else {
								adapter.put(urlid, xml, 10000L);
								logger.info("Insert: " + fname + "\t" + type + "\t" + xml.length);
							}
							// The marker goes first, so if deleting the data file then fails, that
							// file is no longer picked up by the scan.
							df.delete();
							f.delete();
						}						
					}	
					catch (Exception e) {
						if (f.exists())
							f.delete();
						if (df.exists())
							df.delete();
						logger.warning(e.toString());
					}
				}					
			}
			Thread.sleep(1000);
		}		
	}

}
