/*
 * Holds copies of DBWriter's line and block readers, which main does not call. main reads t.txt
 * line by line and prints each line, followed by its bytes in the platform default charset as
 * signed decimal numbers.
 */
package com.evrovan.web.selector.pushplatform;

import com.evrovan.bigmap.dpserver.exceptions.ClientOpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Test2 {

	/**
	 * Has no end-of-stream check, so a caller must be sure a newline follows; otherwise it behaves
	 * like DBWriter.readLine.
	 */
	public static String readLine(FileInputStream reader) throws IOException {
		char [] line = new char[1000];
		int i = 0;
		while ((line[i] = (char)reader.read()) != '\n') {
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
	 * Same as DBWriter.readToEnd: null on an already empty stream, otherwise the first bytes up to
	 * the total the reads reported.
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

	public static void main(String[] args) throws ClientOpException, NoSuchAlgorithmException, IOException {
		BufferedReader reader =  new BufferedReader(new FileReader(new File("t.txt")));
		String line;
		while ((line = reader.readLine()) != null) {
			System.out.println(line);
			byte [] tt = line.getBytes();
			for (int i = 0; i < tt.length; i++) {
				// No newline is printed after the byte list, so the next line's text continues on
				// the same output line.
				System.out.print(tt[i] + " ");
			}
		}
	}

}
