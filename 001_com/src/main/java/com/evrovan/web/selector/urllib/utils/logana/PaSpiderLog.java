/*
 * Holds one spider log record of five tab-separated fields, parsed from a text line and serialized
 * for Hadoop as five UTF strings.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.hadoop.io.Writable;

public class PaSpiderLog implements Writable {
	public String url        = "";
	public String fetchIP    = "";
	public String recvStat   = "";
	public String finStat    = "";
	public String failureType= "";
	

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeUTF(url);
		out.writeUTF(fetchIP);
		out.writeUTF(recvStat);
		out.writeUTF(finStat);
		out.writeUTF(failureType);
		
	}

	/**
	 * Fields must be read in exactly the order write emits them.
	 */
	@Override
	public void readFields(DataInput in) throws IOException {
		url         = in.readUTF();
		fetchIP     = in.readUTF();
		recvStat    = in.readUTF();
		finStat     = in.readUTF();
		failureType = in.readUTF();
		
	}

	static Pattern tabPat = Pattern.compile("\t");
	
	public static PaSpiderLog Parse(String line, MutableInt errCode) {
		// Pattern.split drops trailing empty strings, so a line whose last field is empty yields
		// only four parts and is rejected.
		String[] splits = tabPat.split(line);
		if (splits.length != 5) {
			errCode.setValue(-1);
			return null;
		}

		PaSpiderLog psLog = null;
		try {
			psLog = new PaSpiderLog();
			psLog.url         = splits[0];
			psLog.fetchIP     = splits[1];
			psLog.recvStat    = splits[2];
			psLog.finStat     = splits[3];
			psLog.failureType = splits[4];
			
			return psLog;
		} catch (Exception e) {
			// Uses the line number of the throwing frame as the error code.
			errCode.setValue(e.getStackTrace()[0].getLineNumber());
			return null;
		}
	}

}
