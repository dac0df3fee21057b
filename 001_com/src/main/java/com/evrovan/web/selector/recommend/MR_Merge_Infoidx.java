/*
 * Runs a Hadoop MapReduce job that groups tab-separated click records by an 8-byte host id and an
 * integer index, and keeps up to 1024 of the highest-click entries for each match string under
 * that pair. MergeMapper parses each six-field line and takes the host id from bytes 8 to 15 of
 * DocId256.url2docId on the URL. MergePartitioner routes each key by its host id alone.
 * MergeReducer fills one bounded min-heap per match string and writes one text line per heap, with
 * clicks in descending order.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MR_Merge_Infoidx extends Configured implements Tool {

	/**
	 * Map output key, ordered by hostID as unsigned bytes and then by infoidx. It is serialized as
	 * the hostID bytes followed by a 4-byte int, which is 12 bytes for the default 8-byte id.
	 */
	public static class MergeKey implements WritableComparable<MergeKey> {
		public byte[] hostID = new byte[8];
		public int infoidx = 0;

		public MergeKey() {

		}

		/**
		 * Parses "hex-index": the text before the first '-' becomes hostID and the rest becomes
		 * infoidx. If there is no '-', or it sits at position 0, the method returns early and the
		 * key keeps eight zero bytes and 0.
		 */
		public MergeKey(String s) {
			int pos_bar = s.indexOf('-');
			if (pos_bar <= 0) {
				return;
			}
			String id_s = s.substring(0, pos_bar);
			hostID = UrlLibrary.HexStringToBytes(id_s, 1);
			infoidx = Integer.parseInt(s.substring(pos_bar + 1));
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.write(hostID);
			out.writeInt(infoidx);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			in.readFully(hostID);
			infoidx = in.readInt();
		}

		@Override
		public int compareTo(MergeKey o) {
			int comp = MR_Merge_Infoidx.compareTo(hostID, 0, hostID.length, o.hostID, 0,
					o.hostID.length);
			if (comp != 0) {
				return comp;
			}
			return (infoidx - o.infoidx);
		}

		public byte[] toBytes() throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			this.write(dos);
			return baos.toByteArray();
		}
	}

	/**
	 * Key carrying a host id plus a full ExhaustResult. It is serialized as 8 host bytes, an int
	 * infoidx, a long flags and five ints, 40 bytes in all, and compareTo checks the fields in
	 * that same order.
	 */
	public static class MergeKeyExhaust implements WritableComparable<MergeKeyExhaust> {
		public byte[] hostID = new byte[8];
		public InfoLibrary.ExhaustResult eResult = new InfoLibrary.ExhaustResult();
		static Pattern BarPat = Pattern.compile("-");

		public MergeKeyExhaust() {

		}

		/**
		 * Needs eight '-'-separated parts, or it throws ArrayIndexOutOfBoundsException. Because
		 * '-' is the separator, a field cannot hold a negative number, and flags is parsed with
		 * Integer.parseInt although it is stored as a long.
		 */
		public MergeKeyExhaust(String s) {
			String []splits = BarPat.split(s);
			String id_s = splits[0];
			hostID = UrlLibrary.HexStringToBytes(id_s, 1);
			eResult.infoidx = Integer.parseInt(splits[1]);
			eResult.flags = Integer.parseInt(splits[2]);
			eResult.depth = Integer.parseInt(splits[3]);
			eResult.urlDepth = Integer.parseInt(splits[4]);
			eResult.literal_count = Integer.parseInt(splits[5]);
			eResult.wildpart_count = Integer.parseInt(splits[6]);
			eResult.wildpart_length = Integer.parseInt(splits[7]);
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.write(hostID);
			out.writeInt(eResult.infoidx);
			out.writeLong(eResult.flags);
			out.writeInt(eResult.depth);
			out.writeInt(eResult.urlDepth);
			out.writeInt(eResult.literal_count);
			out.writeInt(eResult.wildpart_count);
			out.writeInt(eResult.wildpart_length);

		}

		@Override
		public void readFields(DataInput in) throws IOException {
			in.readFully(hostID);
			eResult.infoidx = in.readInt();
			eResult.flags = in.readLong();
			eResult.depth = in.readInt();
			eResult.urlDepth = in.readInt();
			eResult.literal_count = in.readInt();
			eResult.wildpart_count = in.readInt();
			eResult.wildpart_length= in.readInt();

		}

		@Override
		public int compareTo(MergeKeyExhaust o) {
			int comp = MR_Merge_Infoidx.compareTo(hostID, 0, hostID.length, o.hostID, 0,
					o.hostID.length);
			if (comp != 0) {
				return comp;
			}
			comp = eResult.infoidx - o.eResult.infoidx;
			if (comp != 0){
				return comp;
			}

			long comp2 = eResult.flags - o.eResult.flags;
			if (comp2 != 0) {
				return (int)comp2;
			}

			comp = eResult.depth - o.eResult.depth;
			if (comp != 0) {
				return comp;
			}

			comp = eResult.urlDepth - o.eResult.urlDepth;
			if (comp != 0) {
				return comp;
			}

			comp = eResult.literal_count - o.eResult.literal_count;
			if (comp != 0) {
				return comp;
			}

			comp = eResult.wildpart_count - o.eResult.wildpart_count;
			if (comp != 0) {
				return comp;
			}

			comp = eResult.wildpart_length - o.eResult.wildpart_length;
			if (comp != 0) {
				return comp;
			}

			return 0;
		}

		public byte[] toBytes() throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			this.write(dos);
			return baos.toByteArray();
		}

		public void fromBytes(byte[] inputArray) throws IOException {
			ByteArrayInputStream bais = new ByteArrayInputStream(inputArray);
			DataInputStream dis = new DataInputStream(bais);
			this.readFields(dis);
		}


	}


	/**
	 * Compares byte ranges lexicographically as unsigned values, so 0x80 sorts after 0x01 (128 - 1
	 * = 127). When one range is a prefix of the other, the shorter range sorts first by the length
	 * difference.
	 */
	public static int compareTo(byte[] buffer1, int offset1, int length1,
			byte[] buffer2, int offset2, int length2) {
		int end1 = offset1 + length1;
		int end2 = offset2 + length2;
		for (int i = offset1, j = offset2; i < end1 && j < end2; i++, j++) {
			int a = (buffer1[i] & 0xff);
			int b = (buffer2[j] & 0xff);
			if (a != b) {
				return a - b;
			}
		}
		return length1 - length2;
	}

	static class MergeMapper extends Mapper<LongWritable, Text, MergeKey, MergeVal> {

		Pattern tabPat = Pattern.compile("\t");
		MessageDigest md = null;
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// If MD5 is unavailable, the stack trace is printed and md stays null for every map
			// call.
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void map(LongWritable lineNo, Text line_text, Context context)
				throws IOException, InterruptedException {
			// String.split drops trailing empty strings, so a line with an empty URL field yields
			// five parts and is skipped by the length check.
			String[] split = tabPat.split(line_text.toString());
			if (split.length != 6) {
				return;
			}
			// Records with index "0" are dropped. After that, field 1 is the match info, 3 the
			// clicks, 4 the title and 5 the URL; field 2 is never read.
			if (split[0].equals("0")) {
				return;
			}
			MergeKey key = new MergeKey();
			MergeVal val = new MergeVal();

			byte[] docid = DocId256.url2docId(split[5], md);
			System.arraycopy(docid, 8, key.hostID, 0, 8);
			key.infoidx = Integer.parseInt(split[0]);
			val.matchInfo = split[1];
			val.clicks = Long.parseLong(split[3]);
			val.title = split[4];
			val.url = split[5];
			context.write(key, val);
		}
		
	}

	/**
	 * Map output value. writeUTF limits each string to 65535 encoded bytes.
	 */
	static class MergeVal implements Writable {

		long clicks = 0;
		String url = "";
		String title = "__UNKNOWN__";
		String matchInfo = "__UNKNOWN__";
		
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeLong(clicks);
			out.writeUTF(url);
			out.writeUTF(title);
			out.writeUTF(matchInfo);
		}
		
		@Override
		public void readFields(DataInput in) throws IOException {
			clicks = in.readLong();
			url = in.readUTF();
			title = in.readUTF();
			matchInfo = in.readUTF();
		}
		
		/**
		 * Needed because Hadoop reuses one value object while iterating values; storing val itself
		 * would leave the heap full of references to that single object.
		 */
		public MergeVal clone() {
			MergeVal n = new MergeVal();
			n.clicks = clicks;
			n.url = new String(url);
			n.title = new String(title);
			n.matchInfo = new String(matchInfo);
			return n;
		}
	}

	static class MergeReducer extends Reducer<MergeKey, MergeVal, Text, Text> {
		static int LIMIT = 1024;
		static MergeValClickAscComparator COMP = new MergeValClickAscComparator();
		@Override
		protected void reduce(MergeKey key,
				Iterable<MergeVal> values, Context context)
				throws IOException, InterruptedException {
			
			// TreeMap sorts the match strings, so each key's output lines come out in ascending
			// match-string order.
			Map<String, PriorityQueue<MergeVal>> pqueueSet = new TreeMap<String, PriorityQueue<MergeVal>>();
			for (MergeVal val : values) {
				PriorityQueue<MergeVal> pqueue = pqueueSet.get(val.matchInfo);
				if (pqueue == null) {
					pqueue = new PriorityQueue<MergeVal>(LIMIT, COMP);
					pqueueSet.put(val.matchInfo, pqueue);
				}
				// Min-heap on clicks: once a queue is full, a value whose clicks do not exceed the
				// head is skipped, and otherwise the head is evicted. With LIMIT 3 holding 5, 7,
				// 9, a new 5 is dropped, while an 8 evicts 5 and leaves 7, 8, 9.
				if (pqueue.size() >= LIMIT) {
					MergeVal head = pqueue.peek();
					if (COMP.compare(val, head) <= 0) {
						continue;
					}
					pqueue.poll();
				}
				pqueue.add(val.clone());
			}
			for (Map.Entry<String, PriorityQueue<MergeVal>> entry : pqueueSet.entrySet()) {
				ArrayList<MergeVal> val_list = new ArrayList<MergeVal>(entry.getValue());
				Collections.sort(val_list, new MergeValClickDescComparator());
				StringBuilder sb = new StringBuilder();
				for (MergeVal val : val_list) {
					sb.append(val.clicks + "-" + val.url + " " + val.title);
					sb.append('\t');
				}
				// The output key is the hex host id, the index and the match string joined by '-'.
				// The value is "clicks-url title" entries, each followed by a tab, including the
				// last.
				context.write(new Text(UrlLibrary.ToHexString(key.hostID) + "-" + key.infoidx + "-" + entry.getKey()), new Text(sb
						.toString()));
			}
		}
	}

	static class MergePartitioner extends Partitioner<MergeKey, MergeVal> {

		@Override
		public int getPartition(MergeKey key, MergeVal val, int numPartitions) {
			// The mask clears the sign bit so the modulus is non-negative: an int of -5 becomes
			// 2147483643, which gives partition 3 of 4.
			int siteID_lowint = UrlLibrary.toInt(key.hostID, 0);
			return (siteID_lowint & Integer.MAX_VALUE) % numPartitions;
		}
		
	}

	static class MergeValClickAscComparator implements Comparator<MergeVal> {

		public int compare(MergeVal o1, MergeVal o2) {
			return (int) (o1.clicks - o2.clicks);
		}
		
	}
	static class MergeValClickDescComparator implements Comparator<MergeVal> {

		@Override
		public int compare(MergeVal o1, MergeVal o2) {
			return (int) (o2.clicks - o1.clicks);
		}
		
	}
	@Override
	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "MR_Merge_Infoidx");
		job.setJarByClass(getClass());
		job.setMapperClass(MergeMapper.class);
		job.setPartitionerClass(MergePartitioner.class);
		job.setReducerClass(MergeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setMapOutputKeyClass(MergeKey.class);
		job.setMapOutputValueClass(MergeVal.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		// run returns 0 if the job completes successfully and 1 otherwise. No input or output path
		// is set here, so they must come from the configuration.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	/**
	 * ToolRunner loads generic Hadoop options into the configuration before calling run, and run's
	 * result becomes the exit status.
	 */
	public static void main(String[] args) throws Exception {
		MR_Merge_Infoidx mr = new MR_Merge_Infoidx();
		System.exit(ToolRunner.run(mr, args));
	}

}
