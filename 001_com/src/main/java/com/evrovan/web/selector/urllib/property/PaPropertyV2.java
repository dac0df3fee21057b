/*
 * Reads and writes the version 0x20 page-property record, which extends the V1 layout by giving
 * each of two UTF-16BE titles its own 2-byte length prefix. toBytes lets the superclass write its
 * part, then writes the 2-byte total length, the three 8-byte blocks and both length-prefixed
 * titles; fromBytes reads in the same order and checks each title length against the bytes left.
 * getToBytesLength computes the same total as toBytes. Both titles start as empty strings and the
 * setters turn null into an empty string, so encoding them never meets null.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.ByteArrayUtils;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.nio.charset.Charset;
import java.util.Map;

class PaPropertyV2 extends PaProperty {
	public byte[] shortSign = new byte[LEN_SHORTSIGN];
	public byte[] pc1 = new byte[LEN_PC1];
	public byte[] pc2 = new byte[LEN_PC2];
	public String title = "";
	public String title2 = "";
	/**
	 * The constructor writes this value into the inherited version field.
	 */
	public final byte VERSION = 0x20;

	public PaPropertyV2() {
		super();
		this.version = VERSION;
	}
	
	static Charset TitleCharSet = null;
	static {
		TitleCharSet = Charset.forName("UTF-16BE");
	}

	public int fromBytes(byte[] b, int offset) {

		offset = super.fromBytes(b, offset);
		// The stored total length is read but not used here; parsing relies on the two title
		// length prefixes.
		UrlLibrary.toShort(b, offset);
		offset += 2;
		System.arraycopy(b, offset, this.shortSign, 0, LEN_SHORTSIGN);
		offset += LEN_SHORTSIGN;
		System.arraycopy(b,offset,this.pc1,0,LEN_PC1);
		offset+=LEN_PC1;
		System.arraycopy(b,offset,this.pc2,0,LEN_PC2);
		offset+=LEN_PC2;

		short title_blen = UrlLibrary.toShort(b, offset);
		offset += 2;
		// The title may not use the last 2 bytes, which must hold the length prefix of title2.
		// Example: with a 41-byte buffer and offset 29 after the prefix, the title may take at
		// most 41 - 29 - 2 = 10 bytes, and a 6-byte title moves offset to 35. A negative length is
		// rejected here with IllegalArgumentException.
		if (title_blen < 0 || title_blen > b.length - offset - 2) {
			throw new IllegalArgumentException("Invalid title length: " + title_blen);
		}
		this.title = new String(b,offset,title_blen,TitleCharSet);
		offset+=title_blen;

		short title2_blen = UrlLibrary.toShort(b, offset);
		offset +=2;
		// Continuing the example, the prefix of title2 moves offset to 37, so title2 may take at
		// most 4 bytes.
		if (title2_blen < 0 || title2_blen > b.length - offset) {
			throw new IllegalArgumentException("Invalid title2 length: " + title2_blen);
		}
		this.title2 = new String(b,offset,title2_blen,TitleCharSet);
		offset+=title2_blen;

		// The returned offset lies just past title2, so a caller can read a following record from
		// there.
		return offset;
	}

	public int toBytes(byte[] b, int offset) {
		throw new UnsupportedOperationException(
				"Unsupported operation: PaPropertyV2.toBytes(byte[] b, int offset)");
	}

	public byte[] toBytes()
	{
		// Both titles are encoded once at the start; their byte counts feed both the total length
		// and the length prefixes.
		byte[] title_bytes=title.getBytes(TitleCharSet);
		byte[] title2_bytes=title2.getBytes(TitleCharSet);
				
		short length_total=(short)(super.getToBytesLength()+2+LEN_SHORTSIGN+LEN_PC1+LEN_PC2+
							2+title_bytes.length+2+title2_bytes.length);
		byte[] result=new byte[length_total];
		int offset=0;
			// The superclass writes its part first and returns the offset where the length field
			// goes; the order of writes below must match fromBytes.
			offset=super.toBytes(result, offset);
			offset+=UrlLibrary.fromShort(result, offset, length_total);
			
			System.arraycopy(this.shortSign,0,result,offset,LEN_SHORTSIGN);
			offset+=LEN_SHORTSIGN;
			
			System.arraycopy(this.pc1,0,result,offset,LEN_PC1);
			offset+=LEN_PC1;
			
			System.arraycopy(this.pc2,0,result,offset,LEN_PC2);
			offset+=LEN_PC2;
			
			// Each title is preceded by its byte count, not its character count; in UTF-16BE that
			// is twice the number of code units.
			offset+=UrlLibrary.fromShort(result, offset,(short) title_bytes.length);
			System.arraycopy(title_bytes,0,result,offset,(short)(title_bytes.length));
			offset+=title_bytes.length;
			
			offset+=UrlLibrary.fromShort(result, offset,(short) title2_bytes.length);
			System.arraycopy(title2_bytes,0,result,offset,(short)(title2_bytes.length));
			offset+=title2_bytes.length;
			
		return result;
	}

	public int getToBytesLength() {
		// Must match the allocation in toBytes, including the two 2-byte title prefixes.
		byte[] title_bytes = title.getBytes(TitleCharSet);
		byte[] title2_bytes = title2.getBytes(TitleCharSet);
		return super.getToBytesLength()
				+ 2
				+ LEN_SHORTSIGN
				+ LEN_PC1
				+ LEN_PC2
				+ 2
				+ title_bytes.length
				+ 2
				+ title2_bytes.length;
	}

	public byte[] getShortSign() {
		return this.shortSign;
	}

	public byte[] getPC1() {
		return this.pc1;
	}

	public byte[] getPC2() {
		return this.pc2;
	}

	/**
	 * Copies at most 8 bytes; a shorter ss_len leaves the tail of the block as it was.
	 */
	public void setShortSign(byte[] ss, int ss_len) {

		if (ss_len > LEN_SHORTSIGN) {
			ss_len = LEN_SHORTSIGN;
		}

		System.arraycopy(ss, 0, this.shortSign, 0, ss_len);
	}

	public void setPC1(byte[] pc1, int pc1_len) {
		if (pc1_len > LEN_PC1) {
			pc1_len = LEN_PC1;
		}

		if (pc1_len > 0) {
			System.arraycopy(pc1, 0, this.pc1, 0, pc1_len);
		}
	}

	public void setPC2(byte[] pc2, int pc2_len) {
		if (pc2_len > LEN_PC2) {
			pc2_len = LEN_PC2;
		}
		// A zero or negative length leaves PC2 unchanged.
		if (pc2_len > 0) {
			System.arraycopy(pc2, 0, this.pc2, 0, pc2_len);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Stores a new String copy; null becomes an empty string so toBytes can always encode it.
		this.title = new String(title == null ? "" : title);
	}
	
    /**
     * Round-trip test with only the first title set, so title2 stays empty.
     */
    static void test()
    {
    	PaPropertyV2 pp = new PaPropertyV2();
    	pp.title=new String("test one two three");
    	byte[] b = pp.toBytes();

    	PaPropertyV2 pp_2 = new PaPropertyV2();
    	pp_2.fromBytes(b, 0);
    	System.out.println(pp_2.title);
    	}
    
    public static void main(String[] args)
    {
    	Map<String,Charset> map=Charset.availableCharsets();
    	for( String s:map.keySet())
    	{
    		System.out.println(s);
    	}
    	String empty="";
    	byte[] b=empty.getBytes(TitleCharSet);
    	System.out.println(b);
    	
    	
    	test();
	}
	public String toHtmlTable() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<table border=\"1\">");
		sb.append("<tr><td>TITLE</td><td>" + escapeHtml(this.getTitle()) + "</td>" + "</tr>");
		sb.append("<tr><td>TITLE2</td><td>" + escapeHtml(this.getTitle2()) + "</td>" + "</tr>");
		sb.append("<tr><td>PC1</td><td>" + ByteArrayUtils.BytesToHexString(this.getPC1(), 0) + "</td>" +"</tr>");
		sb.append("<tr><td>PC2</td><td>"+ ByteArrayUtils.BytesToHexString(this.getPC2(), 0) + "</td>" +"</tr>");
		sb.append("<tr><td>SS</td><td>" + ByteArrayUtils.BytesToHexString(this.getShortSign(), 0) + "</td>" + "</tr>");
		// timestamp is divided by 1000 before sec2date, so it is treated as milliseconds; the raw
		// value is shown in an extra cell.
		sb.append("<tr><td>TS</td><td>" + UrlLibrary.sec2date((int)(this.timestamp/1000)) + "</td>" + "<td>"+this.timestamp+"</td>" + "</tr>");
		sb.append("</table>");
		return sb.toString();
	}

	public String getTitle2() {
		return title2;
	}

	public void setTitle2(String title2) {

		// Same null handling as setTitle: null is stored as an empty string.
		this.title2 = new String(title2 == null ? "" : title2);
	}
}
