/*
 * Reads and writes the version 0x10 page-property record: a version byte, a 2-byte total record
 * length, the short sign, the PC1 and PC2 blocks, and then a UTF-16BE title that fills whatever
 * remains. Because the title has no length field of its own, fromBytes derives its size from the
 * total length minus the fixed bytes already read. Serialization only goes through toBytes(),
 * which computes the total size, writes the header itself and copies each block, while
 * toBytes(byte[], int) always throws. The second title is not stored: getTitle2 returns a fixed
 * text and setTitle2 ignores its argument.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.ByteArrayUtils;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.nio.charset.Charset;
import java.util.Map;

class PaPropertyV1 extends PaProperty {
	public byte[] shortSign = new byte[LEN_SHORTSIGN];
	public byte[] pc1 = new byte[LEN_PC1];
	public byte[] pc2 = new byte[LEN_PC2];
	public String title = null;
	public static final byte VERSION = 0x10;

	public PaPropertyV1() {
		super();
		this.version = PaPropertyV1.VERSION;
	}

	/**
	 * UTF-16BE uses two bytes per character in the Basic Multilingual Plane and writes no byte
	 * order mark, so an empty title encodes to zero bytes.
	 */
	static Charset TitleCharSet = null;
	static {
		TitleCharSet = Charset.forName("UTF-16BE");
	}

	public int fromBytes(byte[] b, int offset) {
		// Kept so that the bytes consumed since the start of the record can be compared with the
		// stored length.
		int offset_origin = offset;
		offset = super.fromBytes(b, offset);
		short length = UrlLibrary.toShort(b, offset);
		offset += 2;
		System.arraycopy(b, offset, this.shortSign, 0, LEN_SHORTSIGN);
		offset += LEN_SHORTSIGN;
		System.arraycopy(b, offset, this.pc1, 0, LEN_PC1);
		offset += LEN_PC1;
		System.arraycopy(b, offset, this.pc2, 0, LEN_PC2);
		offset += LEN_PC2;
		// the title fills the rest of the record
		if (length > (offset - offset_origin)) {
			// Example: if the fixed part ends 27 bytes after offset_origin and the stored length
			// is 33, the title takes 6 bytes, which is three UTF-16BE characters. When the length
			// equals the fixed part, the title becomes null, so a null title comes back as null
			// after a round trip.
			int title_blen = length - (offset - offset_origin);
			this.title = new String(b, offset, title_blen, TitleCharSet);
		} else {
			this.title = null;
		}

		return offset;
	}

	public int toBytes(byte[] b, int offset) {
		throw new UnsupportedOperationException(
				"Unsupported operation: PaPropertyV1.toBytes(byte[] b, int offset)");
	}

	/**
	 * Must match the size that toBytes allocates; a null title adds no bytes.
	 */
	public int getToBytesLength() {
		byte[] title_bytes = new byte[0];
		if (this.title != null) {
			title_bytes = this.title.getBytes(TitleCharSet);
		}

		return (super.getToBytesLength())
				+ 2
				+ LEN_SHORTSIGN
				+ LEN_PC1
				+ LEN_PC2
				+ title_bytes.length;
	}

	public byte[] toBytes() {
		byte[] title_bytes = new byte[0];
		if (this.title != null) {
			title_bytes = this.title.getBytes(TitleCharSet);
		}

		// This total is written into the header so that fromBytes can work out the title length
		// from it.
		short length_total = (short) ((super.getToBytesLength())
				+ 2
				+ LEN_SHORTSIGN
				+ LEN_PC1
				+ LEN_PC2
				+ title_bytes.length);
		
		byte[] result = new byte[length_total];
		int offset = 0;

		// Writes the version byte and the length directly rather than through the superclass
		// toBytes.
		result[offset] = this.version;
		offset++;
		offset += UrlLibrary.fromShort(result, offset, length_total);
		System.arraycopy(this.shortSign, 0, result, offset, LEN_SHORTSIGN);
		offset += LEN_SHORTSIGN;
		System.arraycopy(this.pc1, 0, result, offset, LEN_PC1);
		offset += LEN_PC1;
		System.arraycopy(this.pc2, 0, result, offset, LEN_PC2);
		offset += LEN_PC2;
		System.arraycopy(title_bytes, 0, result, offset, title_bytes.length);
		offset += title_bytes.length;

		return result;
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
	 * Copies at most 8 bytes; when ss_len is shorter, the remaining bytes keep their earlier
	 * values.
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

		// A zero or negative length leaves the block unchanged; setPC2 also ignores a null array.
		if (pc1_len > 0) {
			System.arraycopy(pc1, 0, this.pc1, 0, pc1_len);
		}
	}

	public void setPC2(byte[] pc2, int pc2_len) {
		if (pc2_len > LEN_PC2) {
			pc2_len = LEN_PC2;
		}
		if (pc2 != null && pc2_len > 0) {
			System.arraycopy(pc2, 0, this.pc2, 0, pc2_len);
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Stores a new String copy; null clears the title.
	 */
	public void setTitle(String title) {
		if (title == null) {
			this.title = null;
		} else {
			this.title = new String(title);
		}
	}
	
    /**
     * Round trip with a title set, printing the decoded title.
     */
    static void test()
    {
    	PaPropertyV1 pp = new PaPropertyV1();
    	pp.title=new String("test one two three");
    	byte[] b = pp.toBytes();

    	PaPropertyV1 pp_2 = new PaPropertyV1();
    	pp_2.fromBytes(b, 0);
    	System.out.println(pp_2.title);
    	}

    /**
     * Lists the names of the available charsets, encodes an empty string in the title charset and
     * then runs test().
     */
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
		// The title passes through escapeHtml so that markup characters in it show as text.
		sb.append("<tr><td>TITLE_SEG</td><td>" + escapeHtml(this.getTitle()) + "</td>"
				+ "</tr>");

		sb.append("<tr><td>PC1</td><td>"
				+ ByteArrayUtils.BytesToHexString(this.getPC1(), 0) + "</td>"
				);
		sb.append("<tr><td>PC2</td><td>"
				+ ByteArrayUtils.BytesToHexString(this.getPC2(), 0) + "</td>"
				);
		sb.append("<tr><td>SS</td><td>"
				+ ByteArrayUtils.BytesToHexString(this.getShortSign(), 0)
				+ "</td>"
				);

		sb.append("</table>");
		return sb.toString();
	}

	public String getTitle2() {
		
		return "__NOT_IMPLEMENTED__";
	}

	public void setTitle2(String title2) {

		return;
	}
}
