/*
 * Runs a Hadoop job that joins two kinds of log lines by URL and outputs the crawl records of URLs
 * that earned clicks. Each input line is parsed both as a PaSpiderLog and as an NiEntry, and
 * whichever parse succeeds is wrapped in an AnaVal keyed by host and URL. Keys are partitioned by
 * host and sorted by host, then URL, so the reducer sees every record for one URL together. The
 * reducer sums the NiEntry clk values and, when that sum is positive, emits one tab-separated line
 * per collected spider log.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableInt;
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
 * 输出没有被nice index 删除的链接的爬取信息
 *
 */
public class PaLogAnaWithNiDelete extends Configured implements Tool {
	/**
	 * Map output key; compareTo orders by host, then URL, and readFields must read the fields in
	 * the order write emits them.
	 */
	private static class AnaKey implements WritableComparable<AnaKey> {
		String host = "";
		String url = "";

		public void write(DataOutput out) throws IOException {
			out.writeUTF(host);
			out.writeUTF(url);
		}

		public void readFields(DataInput in) throws IOException {
			host = in.readUTF();
			url = in.readUTF();

		}

		@Override
		public int compareTo(AnaKey o) {
			int diff = host.compareTo(o.host);
			if (diff != 0)
				return diff;
			else
				return url.compareTo(o.url);
		}

	}

	private static class AnaMapper extends
			Mapper<LongWritable, Text, AnaKey, AnaVal> {

		@Override
		protected void map(LongWritable lineNo, Text value, Context context)
				throws IOException, InterruptedException {
			String line = value.toString();

			// Parse failures are counted per error code; for example, a line without exactly five
			// tab fields is counted under PaSpiderLine-Error--1.
			MutableInt errNoPS = new MutableInt();
			PaSpiderLog psLog = PaSpiderLog.Parse(line, errNoPS);
			if (psLog != null)
				context.getCounter("PARSE", "PaSpiderLine").increment(1L);
			else
				context.getCounter("PARSE",
						"PaSpiderLine-Error-" + errNoPS.intValue()).increment(
						1L);

			MutableInt errNoNi = new MutableInt();
			NiEntry niEntry = NiEntry.Parse(line, errNoNi);
			if (niEntry != null)
				context.getCounter("PARSE", "NiEntryLine").increment(1L);
			else
				context.getCounter("PARSE",
						"NiEntryLine-Error-" + errNoNi.intValue()).increment(
						1L);

			// Lines that match neither format are dropped after being counted.
			if (psLog == null && niEntry == null)
				return;
			else {
				AnaKey key = new AnaKey();
				AnaVal val = new AnaVal();

				val.psLog = psLog;
				val.niEntry = niEntry;

				String url = null;
				if(psLog != null){
					url = psLog.url;
				}
				// When both parses succeed, the NiEntry URL overwrites the spider log's URL.
				if(niEntry != null){
					url = niEntry.url;
				}
				if(url == null)
					return;
				// The host goes into the key so that the partitioner can route all URLs of one
				// host to the same reducer.
				key.host = URLUtils.getDomainWithoutPort(url);
				key.url = url;

				context.write(key, val);
			}

		}
	}

	private static class AnaPartitioner extends
			Partitioner<AnaKey, AnaVal> {
		@Override
		public int getPartition(AnaKey key, AnaVal value, int numPartitions) {
			// Masking the sign bit keeps a negative hashCode from giving a negative partition; for
			// example, -7 & Integer.MAX_VALUE is 2147483641.
			return (key.host.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	private static class AnaReducer extends
			Reducer<AnaKey, AnaVal, Text, Text> {
		@Override
		protected void reduce(AnaKey key, Iterable<AnaVal> values,
				Context context) throws IOException, InterruptedException {

			// Clicks are summed over every NiEntry value for this URL. Spider logs are held in a
			// set so they can be written only after the total is known, because the values can be
			// iterated just once.
			int clk = 0;
			Set<PaSpiderLog> psLogs = new HashSet<PaSpiderLog>();
			
			for (AnaVal val : values) {
				if (val.niEntry != null) {
					clk += val.niEntry.clk;
				}
				if (val.psLog != null) {
					psLogs.add(val.psLog);
				}				
			}
			
			// Only URLs with a positive click total are written, each spider log as url, clk,
			// fetchIP, failureType, recvStat, finStat; for example, NiEntry values with clk 3 and
			// 2 plus one spider log give one line with 5.
			if(clk>0){
				for(PaSpiderLog psLog : psLogs){
					context.write(new Text(key.url),new Text(clk+"\t"+psLog.fetchIP+"\t"+psLog.failureType+"\t"+psLog.
							recvStat
							+"\t"+psLog.finStat	));
				}
			}


		}

	}

	private static class AnaVal implements Writable {
		PaSpiderLog psLog = null;
		NiEntry niEntry = null;

		/**
		 * A presence flag precedes each object so that a null survives serialization; readFields
		 * consumes the flags and objects in this same order.
		 */
		public void write(DataOutput out) throws IOException {
			if (psLog != null) {
				out.writeBoolean(true);
				psLog.write(out);
			} else
				out.writeBoolean(false);

			if (niEntry != null) {
				out.writeBoolean(true);
				niEntry.write(out);
			} else
				out.writeBoolean(false);
		}

		public void readFields(DataInput in) throws IOException {
			boolean valid = in.readBoolean();
			if (valid) {
				psLog = new PaSpiderLog();
			} else
				psLog = null;

			if (psLog != null) {
				psLog.readFields(in);
			}
			
			valid = in.readBoolean();
			if (valid) {
				niEntry = new NiEntry();
			} else
				niEntry = null;


			if (niEntry!= null) {
				niEntry.readFields(in);
			}			
			
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			
			sb.append(psLog.fetchIP)					.append('\t');
			sb.append(psLog.recvStat)					.append('\t');
			sb.append(psLog.finStat)					.append('\t');
			sb.append(psLog.failureType)					.append('\t');
			
			sb.append(niEntry.inc)					.append('\t');
			sb.append(niEntry.clk)					.append('\t');
			
			// Drops the trailing tab left by the last append.
			return sb.substring(0, sb.length()-1);
		}

	}

	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "PaLogAnaWithNiDelete");

		job.setJarByClass(this.getClass());
		job.setMapperClass(AnaMapper.class);
		job.setPartitionerClass(AnaPartitioner.class);
		job.setReducerClass(AnaReducer.class);
		
		job.setMapOutputKeyClass(AnaKey.class);
		job.setMapOutputValueClass(AnaVal.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		// run returns 0 when the job succeeds and 1 when it fails.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		PaLogAnaWithNiDelete tool = new PaLogAnaWithNiDelete();
		// ToolRunner applies generic Hadoop options to the configuration before calling run, and
		// run's return code becomes the exit status.
		System.exit(ToolRunner.run(tool, args));
	}
}
