/*
 * Base for versioned page-property records, which hold an 8-byte short sign, two 8-byte blocks
 * named PC1 and PC2, and title text; it also holds the entry points that pick a concrete layout by
 * its leading version byte. createByVersion and getFromBytes map 0x10 to PaPropertyV1 and 0x20 to
 * PaPropertyV2 and return null for any other byte. getFromDataInput reads one record from a
 * stream: first the version and the 2-byte total length, then the remaining bytes, and it hands
 * the rebuilt buffer to fromBytes. Subclasses supply the field accessors used by toString and by
 * their own toHtmlTable.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.ByteArrayUtils;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class PaProperty extends Property {
	public static final byte VERSION_1_0 = (byte) 0x10;
	public static final byte VERSION_2_0 = (byte) 0x20;
	/**
	 * Fixed sizes of the three byte blocks; subclasses allocate their arrays with them, and the
	 * stream reader uses them to compute minimum record lengths.
	 */
	public static final int LEN_SHORTSIGN = 8;
	public static final int LEN_PC1 = 8;
	public static final int LEN_PC2 = 8;
	public long timestamp=0;

	public static PaProperty createByVersion(byte version) {
		if (version == PaProperty.VERSION_1_0)
			return new PaPropertyV1();
		else if (version == PaProperty.VERSION_2_0)
			return new PaPropertyV2();
		else
			return null;
	}

	/**
	 * Returns a new record in the version 0x20 layout.
	 */
	public static PaProperty createLastVersion() {

		return createByVersion(VERSION_2_0);

	}

	/**
	 * Dispatches on the first byte only, so b must hold at least one byte; the whole record is
	 * then parsed from index 0.
	 */
	public static PaProperty getFromBytes(byte[] b) {
		if (b[0] == PaProperty.VERSION_1_0) {
			PaPropertyV1 p = new PaPropertyV1();
			p.fromBytes(b, 0);
			return p;
		} else if (b[0] == PaProperty.VERSION_2_0) {
			PaPropertyV2 p = new PaPropertyV2();
			p.fromBytes(b, 0);
			return p;
		} else
			return null;
	}

	public static PaProperty getFromDataInput(DataInput in) throws IOException{
		byte version = in.readByte();
		// the version byte and the 2-byte length are rebuilt at the start of the buffer
		if (version == PaProperty.VERSION_1_0) {			
			byte[] length_byte = new byte[2];
			in.readFully(length_byte);
			// The length counts the whole record, including the version and length bytes, so
			// length - 3 more bytes are read after them.
			short length = UrlLibrary.toShort(length_byte, 0);
			// A V1 record needs 3 header bytes plus the three 8-byte blocks, 3 + 24 = 27 bytes; a
			// negative length read from the stream also fails this check.
			if (length < 3 + LEN_SHORTSIGN + LEN_PC1 + LEN_PC2) {
				throw new IOException("Invalid record length: " + length);
			}
			byte[] b = new byte[length];
			b[0] = version;
			UrlLibrary.fromShort(b,1, length);
			in.readFully(b,3,length-1-2);
			PaPropertyV1 p = new PaPropertyV1();
			p.fromBytes(b, 0);
			return p;
		} else if (version == PaProperty.VERSION_2_0) {
			byte[] length_byte = new byte[2];
			in.readFully(length_byte);
			short length = UrlLibrary.toShort(length_byte, 0);
			// V2 adds a 2-byte length before each of its two titles, so the minimum is 27 + 2 + 2
			// = 31 bytes; for a length of 31 the read below takes 28 bytes and both titles are
			// empty.
			if (length < 3 + LEN_SHORTSIGN + LEN_PC1 + LEN_PC2 + 2 + 2) {
				throw new IOException("Invalid record length: " + length);
			}
			byte[] b = new byte[length];
			b[0] = version;
			UrlLibrary.fromShort(b,1, length);
			in.readFully(b,3,length-1-2);
			PaPropertyV2 p = new PaPropertyV2();
			p.fromBytes(b, 0);
			return p;
		} else
			return null;
	}

	public abstract byte[] getShortSign();

	public abstract void setShortSign(byte[] ss, int ss_len);

	public abstract byte[] getPC1();

	public abstract void setPC1(byte[] pc1, int pc1_len);

	public abstract byte[] getPC2();

	public abstract void setPC2(byte[] pc2, int pc2_len);

	public abstract String getTitle();

	public abstract void setTitle(String title);

	public abstract String getTitle2();

	public abstract void setTitle2(String title2);
	

	/**
	 * Relies on the subclass getters, so a V1 record shows its fixed TITLE2 text here.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("VERSION:" + Integer.toHexString(this.version) + ";");
		sb.append("SS:" + ByteArrayUtils.BytesToHexString(this.getShortSign(), 0) + ";");
		sb.append("PC1:" + ByteArrayUtils.BytesToHexString(this.getPC1(), 0) + ";");
		sb.append("PC2:" + ByteArrayUtils.BytesToHexString(this.getPC2(), 0) + ";");
		sb.append("TITLE:" + this.getTitle() + ";");
		sb.append("TITLE2:" + this.getTitle2() + ";");
		return sb.toString();
	}
	
	
	/** Escapes the HTML special characters of a text shown in toHtmlTable; null stays null. */
	static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Round-trip demo: fills a record of the latest version, serializes it, parses it back once
	 * from the array and once through a DataInputStream, and prints both tables.
	 */
	public static void main(String[] args) throws IOException{
		PaProperty pa=createLastVersion();
		pa.setTitle("title_test123");
		pa.setTitle2("title2_test456");
		pa.setPC1(new byte[]{1,2,3,4,5,6,7,8}, LEN_PC1);
		pa.setPC2(new byte[]{11,12,13,14,15,16,17,18}, LEN_PC2);
		pa.setShortSign(new byte[]{21,22,23,24,25,26,27,28}, LEN_SHORTSIGN);
		
		byte[] output=pa.toBytes();
		PaProperty t1=PaProperty.getFromBytes(output);
		ByteArrayInputStream bais=new ByteArrayInputStream(output);
		DataInputStream dis=new DataInputStream(bais);
		PaProperty t2=PaProperty.getFromDataInput(dis);
		
		System.out.println(t1.toHtmlTable());
		System.out.println(t2.toHtmlTable());
		
	}
}
