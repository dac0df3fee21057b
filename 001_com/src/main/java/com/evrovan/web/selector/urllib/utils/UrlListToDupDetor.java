/*
 * Builds per-slice bit vectors from a list of URLs in a MapReduce job. Each mapper takes the text
 * after the first tab of a line as a URL and hands it to one of four DupRunner threads. A runner
 * picks a cycle for the URL's host, asks DupDetor for DUP_COUNT hash values, and splits each value
 * into a DupKey (cycle, hash position, slice) and a DupVal bit offset. The runners share one
 * result queue, which only the map thread drains into the context. Each reducer combines the
 * offsets for one key into a byte array and writes it as its own file under the job output
 * directory.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.lib.SparseBitSet;
import com.evrovan.web.selector.urllib.DupDetor;
import com.evrovan.web.selector.urllib.MD5;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlCycle;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlListToDupDetor extends Configured implements Tool {

	final static String NAME = "UrlListToDupDetor";

	static int DUP_ORDER = 32;
	static int DUP_COUNT = 24;
	static int DUP_SLICE_BITCNT_ORDER = 27;
	/**
	 * The static block below replaces all six of these values when the class loads, so the job
	 * runs with the second set.
	 */
	static int DUP_SLICE = (1 << (DUP_ORDER - DUP_SLICE_BITCNT_ORDER));
	static int DUP_SLICE_BITMASK = (1 << DUP_SLICE_BITCNT_ORDER) - 1;
	static int CYCLE_NUM = 64;

	static {

		// Active settings: 16 hashes of 27 bits each. The top 3 bits choose one of DUP_SLICE = 1
		// << (27 - 24) = 8 slices, and the low 24 bits (mask 0xFFFFFF) give the offset inside that
		// slice. CYCLE_NUM = 1 is the cycle count passed to UrlCycle.getUrlCycle.
		DUP_ORDER = 27;
		DUP_COUNT = 16;
		DUP_SLICE_BITCNT_ORDER = 24;
		DUP_SLICE = (1 << (DUP_ORDER - DUP_SLICE_BITCNT_ORDER));
		DUP_SLICE_BITMASK = (1 << DUP_SLICE_BITCNT_ORDER) - 1;
		CYCLE_NUM = 1;
	}

	/**
	 * Map output key that names one bitmap file; write and readFields handle the three bytes in
	 * the same order.
	 */
	static class DupKey implements WritableComparable<DupKey> {
		byte cycle = -1;
		byte dup_pos = -1;
		byte dup_slice = -1;

		public void write(DataOutput out) throws IOException {
			out.writeByte(cycle);
			out.writeByte(dup_pos);
			out.writeByte(dup_slice);
		}

		public void readFields(DataInput in) throws IOException {
			cycle = in.readByte();
			dup_pos = in.readByte();
			dup_slice = in.readByte();
		}

		/**
		 * Orders by cycle, then hash position, then slice; subtracting two bytes cannot overflow
		 * an int.
		 */
		public int compareTo(DupKey o) {
			int c = 0;
			c = cycle - o.cycle;
			if (c != 0)
				return c;
			c = dup_pos - o.dup_pos;
			if (c != 0)
				return c;
			return dup_slice - o.dup_slice;
		}

		@Override
		public int hashCode() {
			// Packs the three fields into one number. For example, cycle 0, dup_pos 3 and
			// dup_slice 5 give (0 * 16 + 3) * 8 + 5 = 29.
			return ((int) cycle * DUP_COUNT + (int) dup_pos) * DUP_SLICE
					+ dup_slice;
		}

	}

	/**
	 * Holds either a single bit offset within a slice or, when bit_offset is -1, a whole
	 * SparseBitSet written with Java serialization behind an int length prefix.
	 */
	static class DupVal implements Writable {
		int bit_offset = -1;// big endian
		SparseBitSet sparseBitSet = null;

		public void write(DataOutput out) throws IOException {
			out.writeInt(bit_offset);
			if (bit_offset == -1) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(sparseBitSet);
				oos.close();

				byte[] output = baos.toByteArray();
				out.writeInt(output.length);
				out.write(output);
			}
		}

		public void readFields(DataInput in) throws IOException {
			// Cleared first because Hadoop reuses value instances while iterating, so a value that
			// carries only an offset must not keep a set from an earlier record.
			sparseBitSet = null;
			bit_offset = in.readInt();
			if (bit_offset == -1) {
				int byte_length = in.readInt();
				byte[] input = new byte[byte_length];
				in.readFully(input);

				ByteArrayInputStream bais = new ByteArrayInputStream(input);
				ObjectInputStream ois = new ObjectInputStream(bais);

				try {
					sparseBitSet = (SparseBitSet) ois.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					throw new IOException("ClassNotFound");
				}
			}
		}

	}

	static class DupPartitioner extends Partitioner<DupKey, IntWritable> {
		public int getPartition(DupKey key, IntWritable value, int numPartitions) {
			// Applies the same packing as DupKey.hashCode, then takes it modulo the reducer count,
			// so equal keys reach one reducer. For example, key 29 with 10 reducers goes to
			// partition 9.
			return (((int) key.cycle * DUP_COUNT + (int) key.dup_pos)
					* DUP_SLICE + key.dup_slice)
					% numPartitions;
		}
	}

	/**
	 * Worker thread fed through its own bounded queue of 4096 URLs. For each URL it puts DUP_COUNT
	 * key/value pairs on the entryQueue assigned by the mapper, and it stops when it receives the
	 * "__FINISHED__" marker.
	 */
	static class DupRunner extends Thread {
		BlockingQueue<String> recordQueue = new ArrayBlockingQueue<String>(4096);
		BlockingQueue<AbstractMap.SimpleEntry<DupKey, DupVal>> entryQueue = null;
		UrlCycle urlCycle = null;
		long progress = 0;

		public void run() {
			System.out.println("DupRunner-" + this.getId() + " started");

			while (true) {
				String url = null;
				try {
					// An interrupt while waiting only restarts the wait; the loop ends only when
					// the marker string arrives.
					url = recordQueue.take();
				} catch (InterruptedException e) {
					continue;
				}
				if (url == null || url.equals("__FINISHED__")) {
					System.out.println("DupRunner-" + this.getId() + " ended");
					break;
				}

				String host = URLUtils.getDomainWithoutPort(url);
				// URLs without a host produce no entries and are not counted in progress.
				if (host == null)
					continue;
				short cycle = (short) urlCycle.getUrlCycle(host, url, CYCLE_NUM);

				List<Long> list = DupDetor.Get(new MD5(),
						Bytes.toBytes(url), DUP_ORDER, DUP_COUNT);

				for (short i = 0; i < DUP_COUNT; i++) {
					DupKey key = new DupKey();
					key.cycle = (byte) cycle;
					key.dup_pos = (byte) i;
					// Worked split with the active settings: hash 0x5000003 (83886083) gives slice
					// 83886083 >> 24 = 5 and offset 83886083 & 0xFFFFFF = 3.
					key.dup_slice = (byte) (list.get(i) >> DUP_SLICE_BITCNT_ORDER);

					DupVal val = new DupVal();
					val.bit_offset = (int) (list.get(i) & DUP_SLICE_BITMASK);
					try {
						entryQueue
								.put(new AbstractMap.SimpleEntry<DupKey, DupVal>(
										key, val));
					} catch (InterruptedException e) {
						;
					}
				}
				progress++;
				if (progress % 100000 == 0) {
					System.out.println(UrlLibrary.getCurTS() + " DupRunner-"
							+ this.getId() + " PROGRESS: " + progress);
				}

			}
		}
	}

	private static class DupCombiner extends Reducer<DupKey, DupVal, DupKey, DupVal> {
	}

	static class DupMapper extends Mapper<LongWritable, Text, DupKey, DupVal> {
		private boolean hasError = false;
		final static String CYCLE_BIGSITE = "com.evrovan.web.selector.cycle.bigsite";
		Queue<DupRunner> runnerQueue = new LinkedList<DupRunner>();

		/**
		 * Unbounded, so runners do not block on put for lack of space; only the map thread removes
		 * entries from it.
		 */
		BlockingQueue<AbstractMap.SimpleEntry<DupKey, DupVal>> entryQueue = new LinkedBlockingQueue<AbstractMap.SimpleEntry<DupKey, DupVal>>();
		long progress = 0;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);

			// init hdfs-url
			try {
				// Needed so that new URL(bigsite_file) below accepts Hadoop file system schemes.
				URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
			} catch (Error alreadySet) {
				// set by an earlier task in this JVM: it serves this one too
			}

			String bigsite_file = context.getConfiguration().get(
					CYCLE_BIGSITE, "");

			// Each of the four runners reads the big-site file anew and builds its own UrlCycle,
			// so no UrlCycle instance is shared between threads.
			for (int i = 0; i < 4; i++) {
				DupRunner runner = new DupRunner();
				runner.entryQueue = this.entryQueue;
				InputStream in = new URL(bigsite_file).openStream();
				runner.urlCycle = UrlCycle.buildFromInputStream(in);
				IOUtils.closeStream(in);
				runner.start();
				runnerQueue.offer(runner);
			}
			System.out.println(UrlLibrary.getCurTS() + " Fin DupMapper.setup");
		}

		@Override
		public void map(LongWritable key, Text value, Context context)
				throws IOException {
			try {
				String s = value.toString();
				int idx_tab = s.indexOf('\t');
				if (idx_tab < 0)
					return;
				String url = s.substring(idx_tab + 1);

				// Offers the URL to the runner at the head of the queue. If that runner's queue is
				// full, the head moves to the tail and the next runner is tried, repeating until
				// one accepts, so the loop spins while all four queues are full.
				boolean offered = runnerQueue.peek().recordQueue.offer(url);
				while (offered == false) {
					DupRunner runner = runnerQueue.poll();
					runnerQueue.offer(runner);
					offered = runnerQueue.peek().recordQueue.offer(url);
				}

				progress++;
				if (progress % 100000 == 0) {
					System.out.println(UrlLibrary.getCurTS()
							+ " MAPPER PROGRESS: " + progress);
				}
				// Writes whatever the runners have produced so far; output lags input because the
				// runners work asynchronously.
				dumpEntryList(context);
				
			} catch (Exception e) {
				// Only the first failure prints a stack trace, but every failed line still
				// increments the badline counter.
				if (hasError == false) {
					hasError = true;
					e.printStackTrace();
				}
				context.getCounter(NAME, "badline").increment(1);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
			System.out.println("Enter DupMapper.cleanup");
			// Sends the marker to each runner, rotating the queue so each one reaches the head
			// once; runnerQueue.size() stays 4 during the loop because each poll is matched by an
			// offer.
			for (int i = 0; i < runnerQueue.size(); i++) {
				DupRunner runner = runnerQueue.peek();
				String empty = "__FINISHED__";
				try {
					runner.recordQueue.put(empty);
				} catch (InterruptedException e) {
					continue;
				}
				runnerQueue.poll();
				runnerQueue.offer(runner);
			}
			System.out.println("Fin pushing emtry to Runners");
			
			// Joining every runner before the last drain ensures that the entries for the final
			// URLs are already in entryQueue.
			while (runnerQueue.peek() != null) {
				DupRunner runner = runnerQueue.poll();
				try {
					runner.join();
				} catch (InterruptedException e) {
				}
			} 
			System.out.println("Fin joining Runners");
			dumpEntryList(context);
		}

		void dumpEntryList(Context context) throws IOException, InterruptedException {
			// Takes a snapshot of the size; entries added during the drain wait for the next call.
			int size = entryQueue.size();
			if (size <= 0)
				return;
			ArrayList<AbstractMap.SimpleEntry<DupKey, DupVal>> entryList = new ArrayList<AbstractMap.SimpleEntry<DupKey, DupVal>>(
					size);

			entryQueue.drainTo(entryList, size);
			Iterator<AbstractMap.SimpleEntry<DupKey, DupVal>> iterator = entryList
					.iterator();

			while (iterator.hasNext()) {
				AbstractMap.SimpleEntry<DupKey, DupVal> entry = iterator
						.next();
				context.write(entry.getKey(), entry.getValue());
			}
		}
	};

	/**
	 * Writes one raw bitmap file per key directly to the file system rather than through the
	 * context.
	 */
	static class DupReduce extends Reducer<DupKey, DupVal, Text, Text> {

		protected void reduce(DupKey key, Iterable<DupVal> values, Context context)
				throws IOException, InterruptedException {

			FileSystem fs = FileSystem.get(context.getConfiguration());

			Path outPath = new Path(context.getConfiguration().get(
					"mapred.output.dir", null)
					+ "/dup-" + key.cycle
					+ "-"
					+ key.dup_pos
					+ "-"
					+ key.dup_slice);

			// Deleting any existing file lets a rerun or retried task replace it.
			if (fs.exists(outPath)) {
				fs.delete(outPath, true);
			}

			FSDataOutputStream outStream = fs.create(outPath);

			// 1 << (24 - 3) = 2,097,152 bytes, enough for the 2^24 offsets that one slice can
			// hold.
			byte[] dupvec = new byte[1 << ((DUP_SLICE_BITCNT_ORDER) - 3)];

			for (DupVal dupVal : values) {
				if (dupVal.bit_offset != -1) {
					DupDetor.SetBit(dupvec, dupVal.bit_offset);
					continue;
				}

				// Walks the set bits starting at index 0; nextSetBit returns -1 after the last
				// one.
				int setBitOffset = -1;
				while (true) {
					setBitOffset = dupVal.sparseBitSet
							.nextSetBit(setBitOffset + 1);
					if (setBitOffset == -1)
						break;
					DupDetor.SetBit(dupvec, setBitOffset);
				}

			}

			outStream.write(dupvec, 0, dupvec.length);
			outStream.close();
		}
	}

	public int run(String[] args) throws Exception {

		// Map output types are DupKey and DupVal; the Text output types apply to TextOutputFormat,
		// which the reducer does not write to.
		Job job = new Job(getConf(), NAME);
		job.setJarByClass(UrlListToDupDetor.class);

		job.setMapperClass(DupMapper.class);

		job.setReducerClass(DupReduce.class);

		job.setMapOutputKeyClass(DupKey.class);
		job.setMapOutputValueClass(DupVal.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setOutputFormatClass(TextOutputFormat.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		final UrlListToDupDetor rc = new UrlListToDupDetor();
		System.exit(ToolRunner.run(rc, args));
	}
}
