/*
 * Regroups tab-separated match-info lines by the integer infoidx embedded in each match-info
 * string, as a Hadoop MapReduce job. MergeMapper parses each line into an infoidx key and a
 * MergeVal that maps the match-info string to a queue of URL entries with at least 3 clicks, and
 * MergePartitioner sends equal infoidx values to the same reducer. MergeReducer flattens every
 * value for a key and pairs each URL entry with the match info decoded by InfoLibrary. It then
 * sorts by that result's quality and then by clicks, highest first, and writes one tab-joined line
 * per infoidx. run wires these classes into a job and main launches it through ToolRunner.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.infolib.InfoLibrary;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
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

/**
 * MapReduce(MR) <br>
 * groups match-info url entries by infoidx
 * 
 */
public class MR_Merge_Infoidx_Exhaust_S2 extends Configured implements Tool {
	
	/**
	 * Cap on queued URL entries per match info in the mapper; also used as the initial heap
	 * capacity.
	 */
	static int QUEUE_LIMIT = 256;

	/**
	 * Shuffle key; Hadoop sorts map output with compareTo, so each reducer receives its infoidx
	 * values in ascending order.
	 */
	public static class MergeKeyExhaustS2 implements WritableComparable<MergeKeyExhaustS2> {
		
		public int infoidx = 0;

		public void write(DataOutput out) throws IOException {
			out.writeInt(infoidx);
		}

		public void readFields(DataInput in) throws IOException {
			infoidx = in.readInt();
		}

		@Override
		public int compareTo(MergeKeyExhaustS2 o) {
			return infoidx - o.infoidx;
		}
		
		/**
		 * Serializes through write into the 4 big-endian bytes of infoidx, e.g. infoidx 5 gives 00
		 * 00 00 05.
		 */
		public byte[] toBytes() throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			write(dos);
			return baos.toByteArray();
		}
	}
	
	/**
	 * One URL with its click count and title; write and readFields must use the same field order
	 * because values are serialized between map and reduce.
	 */
	static class MergeValEntry implements Writable {
		long clicks = 0;
		String url = "";
		String title = "__UNKNOWN__";

		public void write(DataOutput out) throws IOException {
			out.writeLong(clicks);
			out.writeUTF(url);
			out.writeUTF(title);
		}

		public void readFields(DataInput in) throws IOException {
			clicks = in.readLong();
			url = in.readUTF();
			title = in.readUTF();
		}
		
		@Override
		public MergeValEntry clone() {
			// The reducer keeps these copies in finalList, because Hadoop reuses the same value
			// objects while iterating reduce input.
			MergeValEntry n = new MergeValEntry();
			n.clicks = this.clicks;
			n.url = new String(url);
			n.title = new String(title);
			return n;
		}
	}
	
	/**
	 * Used to order every entry heap, so a heap's head is its entry with the fewest clicks.
	 */
	static class MergeValClickAscComparator implements Comparator<MergeValEntry> {
		@Override
		public int compare(MergeValEntry o1, MergeValEntry o2) {
			return (int) (o1.clicks - o2.clicks);
		}
	}
	
	static class MergeValClickDescComparator implements Comparator<MergeValEntry> {
		@Override
		public int compare(MergeValEntry o1, MergeValEntry o2) {
			return (int) (o2.clicks - o1.clicks);
		}
	}
	
	/**
	 * Pairs a URL entry with its decoded match info so the reducer can sort on both.
	 */
	static class MergeValEntryFinal {
		MergeValEntry valEntry = null;
		InfoLibrary.ExhaustResult eResult = null;
	}
	
	static class MergeValEntryFinalDescComparator implements Comparator<MergeValEntryFinal> {
		InfoLibrary.ExhaustResultQualityComparator qualityComp = new InfoLibrary.ExhaustResultQualityComparator();
		@Override
		public int compare(MergeValEntryFinal o1, MergeValEntryFinal o2) {
			// InfoLibrary's quality order decides first; clicks only break ties, higher clicks
			// first.
			int comp = qualityComp.compare(o1.eResult, o2.eResult);
			if (comp != 0) return comp;
			
			return (int) (o2.valEntry.clicks - o1.valEntry.clicks);
		}
		
	}

	static class MergeVal implements Writable {
		/**
		 * match_info -> entry queue (at most QUEUE_LIMIT entries per match_info)
		 */
		Map<String, PriorityQueue<MergeValEntry>> entryQueueMap = new TreeMap<String, PriorityQueue<MergeValEntry>>();

		public void write(DataOutput out) throws IOException {
			// Wire format: map size, then for each key the key string, queue size and each entry;
			// readFields consumes the same sequence.
			out.writeInt(entryQueueMap.size());
			for (Map.Entry<String, PriorityQueue<MergeValEntry>> mapEntry : entryQueueMap.entrySet()) {
				out.writeUTF(mapEntry.getKey());
				out.writeInt(mapEntry.getValue().size());
				// PriorityQueue iteration follows heap layout, not sorted order; readFields
				// rebuilds the heap, so the order written here does not matter.
				for (MergeValEntry mve : mapEntry.getValue()) {
					mve.write(out);
				}
			}
		}

		public void readFields(DataInput in) throws IOException {
			// Hadoop reuses the instance across records, so without clearing, keys from the
			// previous record would remain.
			entryQueueMap.clear();
			int mapEntryCount = in.readInt();
			while (entryQueueMap.size() < mapEntryCount) {
				String mapKey = in.readUTF();
				int queueEntryCount = in.readInt();
				PriorityQueue<MergeValEntry> entryQueue = new PriorityQueue<MergeValEntry>(queueEntryCount, new MergeValClickAscComparator());
				while (entryQueue.size() < queueEntryCount) {
					MergeValEntry entry = new MergeValEntry();
					entry.readFields(in);
					entryQueue.add(entry);
				}
				entryQueueMap.put(mapKey, entryQueue);
			}
		}
	}

	static class MergeMapper extends Mapper<LongWritable, Text, MergeKeyExhaustS2, MergeVal> {

		Pattern tabPat = Pattern.compile("\t");
		MessageDigest md = null;

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		/**
		 * input value: '<match_info>\t<url_list>', <url_list> entries are
		 * separated by '\t'; <match_info> contains '-<infoidx>-match_str';
		 * each <url_list> item is '<click>-<url> <title>'
		 * 
		 * output key: infoidx <br>
		 * output value: match_info -> url entries with at least 3 clicks
		 */
		@Override
		protected void map(LongWritable lineNo, Text line_text, org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			// Lines with no tab, meaning no URL list, are skipped.
			String[] split = tabPat.split(line_text.toString());
			if (split.length < 2) {
				return;
			}

			MergeKeyExhaustS2 key = new MergeKeyExhaustS2();

			// Example: split[0] "q-5-abc" has dashes at 1 and 3, so infoidx is 5 and matchInfo
			// becomes "5-abc".
			int pos_bar_1 = split[0].indexOf('-');
			if (pos_bar_1 < 0) {
				return;
			}
			int pos_bar_2 = split[0].indexOf('-', pos_bar_1 + 1);
			if (pos_bar_2 < 0) {
				return;
			}

			// 1st item: infoidx
			key.infoidx = Integer.parseInt(split[0].substring(pos_bar_1 + 1, pos_bar_2));

			// store match_info for latter usage (in reduce phase)
			String matchInfo = key.infoidx + "-" + split[0].substring(pos_bar_2 + 1);

			// Every entry from one line goes under the single matchInfo key, so each emitted value
			// holds exactly one queue.
			MergeVal val = new MergeVal();

			for (int i = 1; i < split.length; i++) {
				String url_entry = split[i];
				pos_bar_1 = url_entry.indexOf('-');
				if (pos_bar_1 < 0) {
					continue; // <click>-...
				}
				int pos_space_1 = url_entry.indexOf(' ', pos_bar_1 + 1);
				if (pos_space_1 < 0) {
					continue; // <url> <title>
				}

				MergeValEntry entry = new MergeValEntry();
				// A non-numeric click prefix makes parseInt throw NumberFormatException out of
				// map.
				entry.clicks = Integer.parseInt(url_entry.substring(0, pos_bar_1));
				entry.title = url_entry.substring(pos_space_1 + 1);
				entry.url = url_entry.substring(pos_bar_1 + 1, pos_space_1);

				// check click count
				if (entry.clicks < 3) {
					continue;
				}
				PriorityQueue<MergeValEntry> entryQueue = val.entryQueueMap.get(matchInfo);
				if (entryQueue == null) {
					entryQueue = new PriorityQueue<MergeValEntry>(QUEUE_LIMIT, new MergeValClickAscComparator());
					val.entryQueueMap.put(matchInfo, entryQueue);
				}
				// Once QUEUE_LIMIT entries are held, later qualifying entries from the same line
				// are dropped whatever their clicks.
				if (entryQueue.size() < QUEUE_LIMIT) {
					entryQueue.add(entry);
				}
			}

			// A line with no entry of at least 3 clicks emits nothing.
			if (val.entryQueueMap.isEmpty()) {
				return;
			}

			context.write(key, val);
		}
	}

	static class MergePartitioner extends Partitioner<MergeKeyExhaustS2, MergeVal> {
		@Override
		public int getPartition(MergeKeyExhaustS2 key, MergeVal val, int numPartitions) {
			// Masking the sign bit keeps the result non-negative, e.g. infoidx -7 becomes
			// 2147483641, which gives partition 1 of 4.
			return (key.infoidx & 0x7FFFFFFF) % numPartitions;
		}
	}

	static class MergeReducer extends Reducer<MergeKeyExhaustS2, MergeVal, Text, Text> {
		static int LIMIT = 1024;
		static MergeValClickAscComparator COMP = new MergeValClickAscComparator();

		@Override
		protected void reduce(MergeKeyExhaustS2 key, Iterable<MergeVal> values, Context context) throws IOException, InterruptedException {
			StringBuilder outputSB = new StringBuilder();
			ArrayList<MergeValEntryFinal> finalList = new ArrayList<MergeValEntryFinal>();

			// Flattens every queue from every mapper value for this infoidx into one list; heap
			// order is irrelevant because the list is sorted afterwards.
			for (MergeVal val : values) {
				for (Map.Entry<String, PriorityQueue<MergeValEntry>> mapEntry : val.entryQueueMap.entrySet()) {
					String matchInfo = mapEntry.getKey();
					PriorityQueue<MergeValEntry> entryQueue = mapEntry.getValue();
					for (MergeValEntry mve : entryQueue) {
						MergeValEntryFinal finalVal = new MergeValEntryFinal();
						finalVal.valEntry = mve.clone();
						// A match info that Decode cannot parse with an
						// ArrayIndexOutOfBoundsException is logged, and that entry is skipped.
						try {
							finalVal.eResult = InfoLibrary.ExhaustResult.Decode(matchInfo);
						} catch (ArrayIndexOutOfBoundsException e) {
							System.err.println("err match info: " + matchInfo);
							continue;
						}
						finalList.add(finalVal);
					}
				}
			}
			
			// Occurs when every entry failed to decode; no output line is written for this key.
			if (finalList.isEmpty()) {
				return;
			}
			
			// Sorted with the quality-then-clicks comparator, so the output lists entries in that
			// order.
			Collections.sort(finalList, new MergeValEntryFinalDescComparator());
			for (MergeValEntryFinal mvef : finalList) {
				outputSB.append('\t');
				outputSB.append(mvef.eResult.toStringNoInfoidx()
						+ "-" + mvef.valEntry.clicks
						+ "-" + mvef.valEntry.url
						+ " " + mvef.valEntry.title);
			}
			
			context.write(new Text(String.valueOf(key.infoidx)), new Text(outputSB.toString().substring(1)));
			return;
		}
	}

	public int run(String[] args) throws Exception {
		@SuppressWarnings("deprecation")
		Job job = new Job(super.getConf(), "MR_Merge_Infoidx_Exhaust_S2");
		job.setJarByClass(this.getClass());

		// set mapper
		job.setMapperClass(MergeMapper.class);

		// set partitioner
		job.setPartitionerClass(MergePartitioner.class);

		// set reducer
		job.setReducerClass(MergeReducer.class);
		// The reducer writes Text pairs, which TextOutputFormat prints as key, tab, value.
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// map output types differ from the final output types
		job.setMapOutputKeyClass(MergeKeyExhaustS2.class);
		job.setMapOutputValueClass(MergeVal.class);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		// Passing true prints job progress; the job's success becomes exit code 0, failure 1.
		boolean ok = job.waitForCompletion(true);

		return ok ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		MR_Merge_Infoidx_Exhaust_S2 mr = new MR_Merge_Infoidx_Exhaust_S2();
		// run
		int rc = ToolRunner.run(mr, args);
		// Only a nonzero code triggers an explicit System.exit.
		if (rc != 0) {
			System.exit(rc);
		}
	}

}
