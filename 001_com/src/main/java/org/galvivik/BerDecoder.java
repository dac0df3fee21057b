/*
 * Decodes BER-encoded ASN.1 values from a BerInputStream, one typed call per value, with the
 * caller choosing which method runs next. Open constructed encodings are tracked on a stack of end
 * positions. decodeConstructed, which backs decodeSequence, decodeSet, decodeExplicit and the
 * constructed string forms, pushes a bound and returns the stack depth as an id, and the caller
 * loops until endOf(id) pops it. A tag set by decodeImplicit is kept in a field and replaces the
 * expected tag in the next matchTag only. Content bytes land in a reused buffer and strings go
 * through cached charset decoders, so every call on one instance shares that state.
 */
package org.galvivik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.text.ParseException;
import java.util.Calendar;
import java.util.EmptyStackException;

import org.galvivik.util.LongStack;

public class BerDecoder
	implements Asn1Decoder
{
	/**
	 * Marker pushed on bounds for an indefinite-length encoding, which ends at an end-of-content
	 * pair rather than at a byte position.
	 */
	private static final long UNDEFINITE_LENGTH = -1L;
	/**
	 * One entry per open constructed encoding: the absolute read position where it ends, or
	 * UNDEFINITE_LENGTH. Its size is the id that decodeConstructed returns.
	 */
	private LongStack bounds;
	/**
	 * Tag that replaces the expected one in the next matchTag. 0 means none, and matchTag clears
	 * it after use.
	 */
	private int implicitTag;
	/**
	 * Content bytes gathered across the primitive segments of one string. It is reset when the
	 * encoding-name form of decodeString starts.
	 */
	private int sByteRead;
	/**
	 * Reused for every content read that fits, so the array decodeContent returns holds valid data
	 * only until the next read.
	 */
	private byte[] buffer;
	/**
	 * Reused for decoded characters when the requested size fits; larger requests get a fresh
	 * array.
	 */
	private char[] charBuffer;
	private CharsetDecoder teletexConv;
	private CharsetDecoder bmpConv;
	private CharsetDecoder utf8Conv;
	// bytes of a character split between two segments of a constructed string
	private ByteBuffer pending = ByteBuffer.allocate(0);
	
	BerInputStream in;
	
	/**
	 * bufSize sizes both reusable buffers. A content longer than bufSize is read in chunks rather
	 * than rejected.
	 */
	public BerDecoder(InputStream in, int bufSize) {
		this.in = createBerInputStream(in);
		this.bounds = new LongStack();
		this.buffer = new byte[bufSize];
		this.charBuffer = new char[bufSize];
	}
	
	public BerDecoder(InputStream in) {
		this(in, 1024);
	}
	
	public void setInputStream(InputStream in) {
		this.in.setInputStream(in);
	}
	
	/**
	 * Called from the constructor, so an override runs before any subclass fields are initialized.
	 */
	BerInputStream createBerInputStream(InputStream in) {
		return new BerInputStream(in);
	}

	/**
	 * Copies one complete element (tag, length and content) to out, descending into constructed
	 * elements one child at a time.
	 */
	public void decodeAny(OutputStream out) throws IOException {
        if (out == null)
            throw new NullPointerException();

		boolean constructed = in.decodeTag(out);
		if (constructed) {
			int len = in.decodeLength(out);
			// A negative length marks indefinite form. Children are copied until the
			// end-of-content pair, whose two bytes are consumed from the input and written to out
			// as two zeros so the copy keeps its terminator.
			if (len < 0) {
				while  (!in.isNextEndOfContent()) {
					decodeAny(out);
				}
				in.skip(2);
				out.write(0);
				out.write(0);
			} else {
				// Definite form: the end position is fixed here, and children are copied until the
				// read count reaches it.
				long limit = len + in.getReadBytes();
				while (in.getReadBytes() < limit) {
					decodeAny(out);
				}
			}
		} else {
			int len = in.decodeLength(out);
			// A zero-length primitive has only its tag and length to copy.
			if (len > 0) {
				byte[] value = decodeContent(len);
				out.write(value, 0, len);
			}
		}
	}
	
	public byte[] decodeAny() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decodeAny(out);
		return out.toByteArray();
	}

	public boolean decodeBoolean() throws IOException {
		matchTag(1, false);
		int len = in.decodeLength();
		if (len != 1) {
			throw new DecodingException("Invalid length for BOOLEAN: " + len);
		}
		return in.readUnsignedByte() != 0;
	}

	public BigInteger decodeInteger() throws IOException {
		matchTag(2, false);
		int len = in.decodeLength();
		if (len <= 0) {
			throw new IOException("Invalid length for INTEGER: " + len);
		}
		// decodeContent may return the shared buffer, which can be longer than len. The value
		// bytes are therefore copied into an array of exactly len before BigInteger reads them as
		// two's complement.
		byte[] content = decodeContent(len);
		byte[] value = new byte[len];
		System.arraycopy(content, 0, value, 0, len);
		return new BigInteger(value);
	}

	public int decodeIntegerAsInt() throws IOException {
		matchTag(2, false);
		int len = in.decodeLength();
		if (len <= 0) {
			throw new IOException("Invalid length for INTEGER: " + len);
		}
		// More than four content bytes cannot fit in an int.
		if (len > 4) {
			throw new IOException("INTEGER too big: " + len);
		}
		byte[] content = decodeContent(len);
		int value = 0;
		// shorter encodings are sign-extended by shifting left and back
		if (len == 4) { 
			value |= (content[0] & 0xFF) << 24;
			value |= (content[1] & 0xFF) << 16;
			value |= (content[2] & 0xFF) << 8;
			value |= (content[3] & 0xFF);
		} else if (len == 3) {
			value |= (content[0] & 0xFF) << 16;
			value |= (content[1] & 0xFF) << 8;
			value |= (content[2] & 0xFF);
			// For example, len 2 with bytes FF 80 gives 0x0000FF80. Shifting left by 16 gives
			// 0xFF800000, and the arithmetic right shift gives 0xFFFFFF80, which is -128.
			value <<= 8;
			value >>= 8;
		} else if (len == 2) {
			value |= (content[0] & 0xFF) << 8;
			value |= (content[1] & 0xFF);
			value <<= 16;
			value >>= 16;
		} else {
			// A single byte is sign-extended by the byte-to-int widening itself.
			value = content[0];
		}
		return value;
	}
	
	public long decodeIntegerAsLong() throws IOException {
		matchTag(2, false);
		int len = in.decodeLength();
		if (len <= 0) {
			throw new IOException("Invalid length for INTEGER: " + len);
		}
		// More than eight content bytes cannot fit in a long.
		if (len > 8) {
			throw new IOException("INTEGER too big: " + len);
		}
		byte[] content = decodeContent(len);
		long value = 0;
		// shorter encodings are sign-extended by shifting left and back
		if (len == 8) {
			value |= ((long) (content[0] & 0xFF)) << 56;
			value |= ((long) (content[1] & 0xFF)) << 48;
			value |= ((long) (content[2] & 0xFF)) << 40;
			value |= ((long) (content[3] & 0xFF)) << 32;
			value |= ((long) (content[4] & 0xFF)) << 24;
			value |= ((long) (content[5] & 0xFF)) << 16;
			value |= ((long) (content[6] & 0xFF)) << 8;
			value |= ((long) (content[7] & 0xFF));
		} else if (len == 7) {
			value |= ((long) (content[0] & 0xFF)) << 48;
			value |= ((long) (content[1] & 0xFF)) << 40;
			value |= ((long) (content[2] & 0xFF)) << 32;
			value |= ((long) (content[3] & 0xFF)) << 24;
			value |= ((long) (content[4] & 0xFF)) << 16;
			value |= ((long) (content[5] & 0xFF)) << 8;
			value |= ((long) (content[6] & 0xFF));
			// Seven bytes fill 56 bits, so the shift pair copies bit 55 into the top eight bits.
			value <<= 8;
			value >>= 8;
		} else if (len == 6) {
			value |= ((long) (content[0] & 0xFF)) << 40;
			value |= ((long) (content[1] & 0xFF)) << 32;
			value |= ((long) (content[2] & 0xFF)) << 24;
			value |= ((long) (content[3] & 0xFF)) << 16;
			value |= ((long) (content[4] & 0xFF)) << 8;
			value |= ((long) (content[5] & 0xFF));
			value <<= 16;
			value >>= 16;
		} else if (len == 5) {
			value |= ((long) (content[0] & 0xFF)) << 32;
			value |= ((long) (content[1] & 0xFF)) << 24;
			value |= ((long) (content[2] & 0xFF)) << 16;
			value |= ((long) (content[3] & 0xFF)) << 8;
			value |= ((long) (content[4] & 0xFF));
			value <<= 24;
			value >>= 24;
		} else if (len == 4) {
			value |= ((long) (content[0] & 0xFF)) << 24;
			value |= ((long) (content[1] & 0xFF)) << 16;
			value |= ((long) (content[2] & 0xFF)) << 8;
			value |= ((long) (content[3] & 0xFF));
			value <<= 32;
			value >>= 32;
		} else if (len == 3) {
			value |= ((long) (content[0] & 0xFF)) << 16;
			value |= ((long) (content[1] & 0xFF)) << 8;
			value |= ((long) (content[2] & 0xFF));
			value <<= 40;
			value >>= 40;
		} else if (len == 2) {
			value |= ((long) (content[0] & 0xFF)) << 8;
			value |= ((long) (content[1] & 0xFF));
			value <<= 48;
			value >>= 48;
		} else {
			// A single byte is sign-extended by the byte-to-long widening.
			value = content[0];
		}
		return value;
	}
	
	public BitString decodeBitString() throws IOException {
		return decodeBitString(new BitString());
	}

	/**
	 * The bits of each primitive segment are appended to set, so a constructed BIT STRING yields
	 * one concatenated value.
	 */
	public BitString decodeBitString(BitString set) throws IOException {
		if (isNextConstructed()) {
			int num = decodeConstructed(3);
			while (!endOf(num)) {
				decodeBitString(set);
			}
			return set;
		}
		matchTag(3, false);
		int len = in.decodeLength();
		if (len < 1) {
			throw new DecodingException("Invalid BIT STRING length: " + len);
		}
		byte[] content = decodeContent(len);
		// The first content byte counts the unused trailing bits in the last byte, and it must be
		// between 0 and 7.
		int unusedBits = content[0] & 0xff;
		if (unusedBits > 7) {
			throw new DecodingException("Invalid number of unused bits: " + unusedBits);
		}
		// Length 1 means an empty bit string, which cannot have unused bits.
		if (len == 1) {
			if (unusedBits != 0) {
				throw new DecodingException("Invalid number of unused bits: "
						+ unusedBits);
			}
			return set;
		}
		set.add(unusedBits, content, 1, len - 1);
		return set;
	}

	public byte[] decodeOctetString() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		decodeOctetString(buf);
		return buf.toByteArray();
	}

	/**
	 * The constructed form recurses per segment, so buf receives the contents of all segments back
	 * to back.
	 */
	public void decodeOctetString(OutputStream buf) throws IOException {
        if (buf == null)
            throw new NullPointerException();

        if (isNextConstructed()) {
			int num = decodeConstructed(4);
			while (!endOf(num)) {
				decodeOctetString(buf);
			}
			return;
		}
		matchTag(4, false);
		int len = in.decodeLength();
		// Only the first len bytes are valid, because the returned array may be the larger shared
		// buffer.
		byte[] value = decodeContent(len);
		buf.write(value, 0, len);
	}
	
	public void decodeNull() throws IOException {
		matchTag(5, false);
		int len = in.decodeLength();
		if (len != 0) {
			throw new IOException("length must be zero for NULL: " + len);
		}
	}
	
	public BigInteger decodeEnumerated() throws IOException {
		// Tag 10 is set only if no implicit tag is already pending, so an outer implicit tag still
		// wins. decodeInteger then matches against whichever tag is pending.
		decodeImplicit(10);
		return decodeInteger();
	}

	public int decodeEnumeratedAsInt() throws IOException {
		decodeImplicit(10);
		return decodeIntegerAsInt();
	}

	public long decodeEnumeratedAsLong() throws IOException {
		decodeImplicit(10);
		return decodeIntegerAsLong();
	}
	
	public ObjectIdentifier decodeObjectIdentifier() throws IOException {
		matchTag(6, false);
		int len = in.decodeLength();
		byte[] content = decodeContent(len);
		// The content is passed with an offset and length because the array may be the shared
		// buffer.
		return ObjectIdentifierPool.get(content, 0, len);
	}
	
	public String decodeUTF8String() throws IOException {
		return decodeUTF8String(new StringBuffer()).toString();
	}
	
	public StringBuffer decodeUTF8String(StringBuffer buf) throws IOException {
		return decodeString(12, buf, "UTF-8");
	}
	
	public String decodeNumericString() throws IOException {
		return decodeNumericString(new StringBuffer()).toString();
	}
	
	public StringBuffer decodeNumericString(StringBuffer buf) throws IOException {
		if (isNextConstructed()) {
			int num = decodeConstructed(18);
			while (!endOf(num)) {
				decodeNumericString(buf);
			}
			return buf;
		}

		matchTag(18, false);
		int len = in.decodeLength();
		byte[] value = decodeContent(len);
		// Each content byte is cast to one char and checked before it is appended.
		for (int i = 0; i < len; i++) {
			char c = (char) value[i];
			if (!StringUtilities.isNumeric(c)) {
				throw new IOException("Invalid Numeric Character: " + c); 
			}
			buf.append(c);
		}
		return buf;
	}

	public String decodeIA5String() throws IOException {
		return decodeIA5String(new StringBuffer()).toString();
	}
	
	public StringBuffer decodeIA5String(StringBuffer buf) throws IOException {
		if (isNextConstructed()) {
			int num = decodeConstructed(22);
			while (!endOf(num)) {
				decodeIA5String(buf);
			}
			return buf;
		}

		matchTag(22, false);
		int len = in.decodeLength();
		byte[] value = decodeContent(len);
		for (int i = 0; i < len; i++) {
			char c = (char) value[i];
			if (!StringUtilities.isIA5(c)) {
				throw new IOException("Invalid IA5 Character: " + c); 
			}
			buf.append(c);
		}
		return buf;
	}

	public String decodePrintableString() throws IOException {
		return decodePrintableString(new StringBuffer()).toString();
	}
	
	public StringBuffer decodePrintableString(StringBuffer buf) throws IOException {
		if (isNextConstructed()) {
			int num = decodeConstructed(19);
			while (!endOf(num)) {
				decodePrintableString(buf);
			}
			return buf;
		}

		matchTag(19, false);
		int len = in.decodeLength();
		byte[] value = decodeContent(len);
		for (int i = 0; i < len; i++) {
			char c = (char) value[i];
			if (!StringUtilities.isPrintable(c)) {
				throw new IOException("Invalid Numeric Character: " + c); 
			}
			buf.append(c);
		}
		return buf;
	}

	public String decodeTeletexString() throws IOException {
		return decodeTeletexString(new StringBuffer()).toString();
	}
	
    /**
     * Resets the shared converter and the carried-over bytes first, since both persist from any
     * earlier string decoded by this instance.
     */
    public StringBuffer decodeTeletexString(StringBuffer buf) throws IOException {
    	CharsetDecoder btc = getConverter("Teletex");
    	btc.reset();
    	pending = ByteBuffer.allocate(0);
    	decodeString(20, buf, btc);
    	return buf;
    }
	
	public String decodeVisibleString() throws IOException {
		return decodeVisibleString(new StringBuffer()).toString();
	}
	
	public StringBuffer decodeVisibleString(StringBuffer buf) throws IOException {
		if (isNextConstructed()) {
			int num = decodeConstructed(26);
			while (!endOf(num)) {
				decodeVisibleString(buf);
			}
			return buf;
		}

		matchTag(26, false);
		int len = in.decodeLength();
		byte[] value = decodeContent(len);
		for (int i = 0; i < len; i++) {
			char c = (char) value[i];
			if (!StringUtilities.isVisible(c)) {
				// The message shows the byte as an unsigned number rather than as the cast char.
				throw new IOException("Invalid Visible Character: " + (value[i] & 0xFF)); 
			}
			buf.append(c);
		}
		return buf;
	}
	
	public String decodeBMPString() throws IOException {
		return decodeBMPString(new StringBuffer()).toString();
	}
	
	public StringBuffer decodeBMPString(StringBuffer buf) throws IOException {
		return decodeString(30, buf, "UnicodeBigUnmarked");
	}

	/**
	 * Starts the converter fresh and runs the segment decoder. The bytes still pending after the
	 * last segment are then decoded with end of input set.
	 */
	private StringBuffer decodeString(int tag, StringBuffer buf, String encoding) throws IOException {
		sByteRead = 0;
		int start = buf.length();
		CharsetDecoder btc = getConverter(encoding);
		btc.reset();
		pending = ByteBuffer.allocate(0);
		decodeString(tag, buf, btc);
		// flush whatever the converter still holds back: the bytes of an unfinished character are malformed
		CharBuffer out = CharBuffer.allocate(pending.remaining() + 2);
		check(btc.decode(pending, out, true));
		check(btc.flush(out));
		buf.append(out.array(), 0, out.position());
		return buf;
	}

	/**
	 * Decodes one string, recursing over constructed segments with the same converter, so a
	 * character may straddle two segments.
	 */
	private StringBuffer decodeString(int tag, StringBuffer buf, CharsetDecoder btc) throws IOException {
		if (isNextConstructed()) {
			int num = decodeConstructed(tag);
			while (!endOf(num)) {
				decodeString(tag, buf, btc);
			}
			return buf;
		}
		matchTag(tag, false);
		int len = in.decodeLength();
		byte[] bytes = decodeContent(len);
		sByteRead += len;
		// Bytes left undecoded by the previous segment go first. With UTF-8, if one segment ends
		// with 0xC3 and the next starts with 0xA9, decode leaves 0xC3 unread, it is carried in
		// pending, and the pair yields 'é' from the next segment.
		ByteBuffer bytesIn = ByteBuffer.allocate(pending.remaining() + len);
		bytesIn.put(pending).put(bytes, 0, len).flip();
		// The output is sized from maxCharsPerByte so that every input byte has room to produce
		// characters in one decode call.
		int estCount = (int) Math.ceil(btc.maxCharsPerByte() * bytesIn.remaining());
		char[] value = getCharBuffer(estCount);
		CharBuffer out = CharBuffer.wrap(value, 0, estCount);
		// endOfInput false lets the converter stop before an incomplete character instead of
		// reporting it as malformed.
		check(btc.decode(bytesIn, out, false));
		// The position of bytesIn has moved past what was consumed, so its remaining bytes are the
		// pending tail.
		pending = bytesIn;
		buf.append(value, 0, out.position());
		return buf;
	}
	
	/**
	 * Writes the raw content bytes of every segment to out, with no character checks or
	 * conversion.
	 */
	public void decodeString(int tag, OutputStream out) throws IOException {
		if (isNextConstructed()) {
			int num = decodeConstructed(tag);
			while (!endOf(num)) {
				decodeString(tag, out);
			}
			return;
		}
		matchTag(tag, false);
		int len = in.decodeLength();
		byte[] value = decodeContent(len);
		out.write(value, 0, len);
	}

	public Calendar decodeUTCTime() throws IOException {
		// Tag 23 replaces the tag 26 that decodeVisibleString expects, so the time text passes the
		// visible-character checks before it is parsed.
		decodeImplicit(23);
		String s = decodeVisibleString(new StringBuffer(17)).toString();
		int len = s.length();
		// The parser reads chars by offset and length, so the text is copied into a char array,
		// reusing charBuffer when it is long enough.
		char[] chars = getCharBuffer(len);
		s.getChars(0, len, chars, 0);

		try {
			return StringUtilities.parseUTCTime(chars, 0, len);
		} catch (ParseException ex) {
			throw new DecodingException(ex.getMessage());
		}
	}

	public Calendar decodeGeneralizedTime() throws IOException {
		decodeImplicit(24);
		String s = decodeVisibleString(new StringBuffer(25)).toString();
		int len = s.length();
		char[] chars = getCharBuffer(len);
		s.getChars(0, len, chars, 0);

		try {
			return StringUtilities.parseGeneralizedTime(chars, 0, len);
		} catch (ParseException ex) {
			throw new DecodingException(ex.getMessage());
		}
	}
	
	/**
	 * Only peeks at the tag. The caller uses it to pick an alternative, then decodes that
	 * alternative with a method that consumes the tag.
	 */
	public int decodeChoice() throws IOException {
		return in.peekTag();
	}

	public int decodeSequence() throws IOException {
		return decodeConstructed(16);
	}
	
	/**
	 * SEQUENCE OF and SET OF share the universal tags 16 and 17 with SEQUENCE and SET.
	 */
	public int decodeSequenceOf() throws IOException {
		return decodeConstructed(16);
	}

	public int decodeSet() throws IOException {
		return decodeConstructed(17);
	}

	public int decodeSetOf() throws IOException {
		return decodeConstructed(17);
	}

	/**
	 * Returns true and pops the bound only when id names the innermost open encoding and that
	 * encoding is finished. An id below the depth means inner encodings were left open, which is
	 * an error.
	 */
	public boolean endOf(int id) throws IOException {
		try {
			if (bounds.size() == id) {
				long limit = bounds.peek();
				boolean end = false;
				// Indefinite form: the encoding is done when the next two bytes are
				// end-of-content, and those bytes are then consumed.
				if (limit < 0) {
					if ((end = in.isNextEndOfContent())) {
						in.readUnsignedByte();
						in.readUnsignedByte();
					}
				} else {
					// Definite form: the encoding is done exactly at the stored end position, so
					// reading past it leaves this false.
					end = in.getReadBytes() == limit;
				}
				if (end) {
					bounds.pop();
					return true;
				}
				return false;
			} else if (id < bounds.size()) {
				throw new DecodingException("Mismatch of termination of constructed encodings");
			}
			return false;
		} catch (EmptyStackException ex) {
			throw new DecodingException("Mismatch of termination of constructed encodings");
		}
	}
	
	public void decodeEndOf(int id) throws IOException {
		if (!endOf(id)) {
			throw new DecodingException();
		}
	}
	
	/**
	 * Discards the next element whatever its tag, by matching against the tag it peeks.
	 * Constructed elements are skipped child by child, so indefinite lengths are followed.
	 */
	public void skipNext() throws IOException {
		if (isNextConstructed()) {
			int num = decodeConstructed(in.peekTag());
			while (!endOf(num)) {
				skipNext();
			}
			return;
		}
		matchTag(in.peekTag(), false);
		in.skip(in.decodeLength());
	}

	public int decodeExplicit(int tag) throws IOException {
		return decodeConstructed(tag);
	}

	/**
	 * Only the first pending tag is kept. For example, decodeImplicit(5) followed by
	 * decodeEnumerated still expects tag 5.
	 */
	public void decodeImplicit(int tag) throws IOException {
		if (implicitTag == 0) {
			implicitTag = tag;
		}
	}

	public boolean isNextTag(int tag) throws IOException {
		// Inside a definite encoding that has been read to its end there is no next child, so no
		// peek is made past the bound.
		if (bounds.size() > 0) {
			long limit = bounds.peek();
			// A positive limit excludes the negative marker used for indefinite form.
			if (limit > 0) {
				if (in.getReadBytes() >= limit) {
					return false;
				}
			}
		}
		if (in.peekTag() == tag) {
			return true;
		}
		return false;
	}
	
	public boolean isNextConstructed() throws IOException {
		if (bounds.size() > 0) {
			long limit = bounds.peek();
			if (limit > 0) {
				if (in.getReadBytes() >= limit) {
					return false;
				}
			}
		}
		return in.isNextConstructed();
	}
	
	public int decodeConstructed(int tag) throws IOException {
		matchTag(tag, true);
		int len = in.decodeLength();
		// The bound is absolute. For example, a length of 10 read when 4 bytes have been consumed
		// gives 14.
		bounds.push((len < 0) ? UNDEFINITE_LENGTH : in.getReadBytes() + len);
		// The new depth serves as the id that endOf must later receive.
		return bounds.size();
	}

	protected void matchTag(int tag, boolean constructed) throws IOException {
		// The constructed flag is checked before the pending implicit tag is consumed.
		if (constructed != isNextConstructed()) {
			throw new DecodingException("Invalid constructed: " + constructed);
		}
		// The pending implicit tag is used here whatever tag the caller asked for, and it is
		// cleared so that it affects this match only.
		if (implicitTag != 0) {
			tag = implicitTag;
			implicitTag = 0;
		}
		int t = in.decodeTag();
		if (tag != t) {
			throw new DecodingException("Invalid tag: " + Tags.toString(t) + ", expected: " + Tags.toString(tag));
		}
	}
	
	byte[] decodeContent(int len) throws IOException {
		if (len < 0) {
			throw new DecodingException("Invalid length: " + len);
		}
		// The shared buffer is returned whole, and callers read only its first len bytes.
		if (len <= buffer.length) {
			in.readFully(buffer, 0, len);
			return buffer;
		}
		// grow with the data actually read instead of trusting the declared length
		byte[] chunk = (buffer.length > 0) ? buffer : new byte[Math.min(len, 1024)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	private char[] getCharBuffer(int len) {
		return (len <= charBuffer.length) ? charBuffer : new char[len];
	}

	/**
	 * Only errors throw. Underflow and overflow pass, leaving any unread input in the source
	 * buffer.
	 */
	private static void check(CoderResult result) throws IOException {
		if (result.isError()) {
			result.throwException();
		}
	}

	/**
	 * One decoder per encoding is created on first use and kept, and callers reset it before each
	 * string. The name UnicodeBigUnmarked maps to UTF-16BE.
	 */
	private CharsetDecoder getConverter(String encoding) throws IOException {
		if ("UnicodeBigUnmarked".equals(encoding)) {
			if (bmpConv == null) {
				bmpConv = Charset.forName("UTF-16BE").newDecoder();
			}
			return bmpConv;
		}
		if ("UTF-8".equals(encoding)) {
			if (utf8Conv == null) {
				utf8Conv = Charset.forName(encoding).newDecoder();
			}
			return utf8Conv;
		}
		if ("Teletex".equals(encoding)) {
			if (teletexConv == null) {
				teletexConv = new ByteToCharTeletex();
			}
			return teletexConv;
		}
		throw new IOException("Invalid encoding:" + encoding);
	}
	
	private static void debug(Object o) {
	}
}
