package com.evrovan.web.selector.offsum;

import com.evrovan.base.PageParseUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * One offline summary page. Its record bytes:
 * <pre>
 * url
 * attribute lines "Key: value", among them
 *   Content-Type: type, storeSize;type, storeSize;...   (the items in the order they are stored)
 *   Original-Size: type, originalSize;...               (the same types in the same order)
 *   Type: deleted                                        (a deleted page, without content)
 * (empty line)
 * the items' stored (deflated) content, one after another
 * </pre>
 */
public class OffsumPageWritableV2 implements Writable {

	public static class ContentItem {
		public String type = "";
		public int storeSize = 0;
		public int originalSize = 0;
		public byte[] content = new byte[0];
	}

	public String url = "";
	public boolean isDeleted = false;
	public List<String> attributes = new ArrayList<String>();
	public List<ContentItem> contentItems = new ArrayList<ContentItem>(4);

	public OffsumPageWritableV2() {
	}

	/**
	 * Parses one record. Returns 0 on success, -1 without a url, -3 when the attributes have no
	 * closing empty line, -4 for a deleted page, -8 when the content is shorter than Content-Type
	 * says, and -100 for a missing or broken Content-Type or Original-Size.
	 */
	public int buildFromBytes(byte[] bytes, boolean verbose) {
		attributes.clear();
		contentItems.clear();
		isDeleted = false;
		url = "";
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			while (dis.available() > 0 && (url = PageParseUtil.readLine(dis)) != null
					&& !url.startsWith("http"));
			if (url == null || url.trim().length() == 0) {
				url = "";
				return -1;
			}
			boolean closed = false;
			String line;
			while (dis.available() > 0 && (line = PageParseUtil.readLine(dis)) != null) {
				if (line.equals("")) {
					closed = true;
					break;
				}
				attributes.add(line);
			}
			if (!closed) {
				if (verbose) System.err.println("Read attributes error." + url);
				return -3;
			}
			String value = PageParseUtil.getValueByKeyName(attributes, "Type", ":");
			if ("deleted".equals(value)) {
				isDeleted = true;
				return -4;
			}
			value = PageParseUtil.getValueByKeyName(attributes, "Content-Type", ":");
			if (value == null) {
				throw new IOException("Read Content-Type error." + url);
			}
			int storeSizeFull = 0;
			for (String pair : value.split(";")) {
				int comma = pair.indexOf(',');
				if (comma < 0) {
					throw new IOException("NO COMMA IN Content-Type: " + pair);
				}
				ContentItem ci = new ContentItem();
				ci.type = pair.substring(0, comma).trim();
				ci.storeSize = Integer.parseInt(pair.substring(comma + 1).trim());
				contentItems.add(ci);
				storeSizeFull += ci.storeSize;
			}
			value = PageParseUtil.getValueByKeyName(attributes, "Original-Size", ":");
			if (value == null) {
				throw new IOException("Read Original-Size error." + url);
			}
			String[] sizes = value.split(";");
			for (int i = 0; i < sizes.length; i++) {
				int comma = sizes[i].indexOf(',');
				if (comma < 0) {
					throw new IOException("NO COMMA IN Original-Size: " + sizes[i]);
				}
				ContentItem ci = contentItems.get(i);
				if (!ci.type.equals(sizes[i].substring(0, comma).trim())) {
					throw new IOException("CONFLICING Content-Type and Original-Size");
				}
				ci.originalSize = Integer.parseInt(sizes[i].substring(comma + 1).trim());
			}
			for (ContentItem ci : contentItems) {
				ci.content = new byte[ci.storeSize];
				if (PageParseUtil.readBytes(dis, ci.content, ci.storeSize) != ci.storeSize) {
					if (verbose) System.err.println("Content-Type and Content cann't match." + url);
					return -8;
				}
			}
		} catch (Exception ex) {
			if (verbose) System.err.println(ex.getMessage());
			return -100;
		}
		return 0;
	}

	/**
	 * The page as record bytes, which buildFromBytes reads back. Content-Type and Original-Size
	 * are written from the content items, in place of the attributes of those names.
	 */
	public byte[] getOffsumPageBytes() throws IOException {
		StringBuilder head = new StringBuilder(url).append('\n');
		for (String attr : attributes) {
			String name = attr.indexOf(':') < 0 ? attr : attr.substring(0, attr.indexOf(':')).trim();
			if (!contentItems.isEmpty() && (name.equals("Content-Type") || name.equals("Original-Size"))) {
				continue;
			}
			head.append(attr).append('\n');
		}
		if (!contentItems.isEmpty()) {
			StringBuilder types = new StringBuilder("Content-Type: ");
			StringBuilder sizes = new StringBuilder("Original-Size: ");
			for (ContentItem ci : contentItems) {
				types.append(ci.type).append(", ").append(ci.storeSize).append(';');
				sizes.append(ci.type).append(", ").append(ci.originalSize).append(';');
			}
			head.append(types).append('\n').append(sizes).append('\n');
		}
		head.append('\n');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head.toString().getBytes("UTF-8"));
		for (ContentItem ci : contentItems) {
			out.write(ci.content, 0, ci.storeSize);
		}
		return out.toByteArray();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		Text.writeString(out, url);
		out.writeBoolean(isDeleted);
		WritableUtils.writeVInt(out, attributes.size());
		for (String attr : attributes) {
			Text.writeString(out, attr);
		}
		WritableUtils.writeVInt(out, contentItems.size());
		for (ContentItem ci : contentItems) {
			Text.writeString(out, ci.type);
			WritableUtils.writeVInt(out, ci.originalSize);
			WritableUtils.writeVInt(out, ci.storeSize);
			out.write(ci.content, 0, ci.storeSize);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		url = Text.readString(in);
		isDeleted = in.readBoolean();
		attributes = new ArrayList<String>();
		for (int i = WritableUtils.readVInt(in); i > 0; i--) {
			attributes.add(Text.readString(in));
		}
		contentItems = new ArrayList<ContentItem>(4);
		for (int i = WritableUtils.readVInt(in); i > 0; i--) {
			ContentItem ci = new ContentItem();
			ci.type = Text.readString(in);
			ci.originalSize = WritableUtils.readVInt(in);
			ci.storeSize = WritableUtils.readVInt(in);
			ci.content = new byte[ci.storeSize];
			in.readFully(ci.content);
			contentItems.add(ci);
		}
	}
}
