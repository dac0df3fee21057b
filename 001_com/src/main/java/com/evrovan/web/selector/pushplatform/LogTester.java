/*
 * Sets up the same timestamped console logger as DBWriter, with a dashed date pattern. It prints a
 * few lines to standard output and standard error around the log calls and a one-second pause, so
 * their interleaving can be watched.
 */
package com.evrovan.web.selector.pushplatform;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogTester {

	public static void main(String[] args) throws InterruptedException {
		final Logger logger = Logger.getLogger("test");
		logger.setLevel(Level.INFO);
		ConsoleHandler ch = new ConsoleHandler();
		ch.setFormatter(new Formatter() {
			SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ", Locale.SIMPLIFIED_CHINESE);

			@Override
			public String format(LogRecord record) {
				return sdf.format(new Date()) + record.getMessage() + "\n";
			}
		});
		logger.setUseParentHandlers(false);
		logger.addHandler(ch);
		
		System.out.println("sadfddd");
		
		logger.info("test whdd");
		logger.info("test sdfasd");
		System.err.println("sadf");
		Thread.sleep(1000);
		System.err.println("sadfdd");
		
		// A relative path resolves against the working directory, which both prints show.
		File f = new File("out2");
		System.out.println(f.getAbsolutePath());
		System.out.println(f.getAbsoluteFile());
	}

}
