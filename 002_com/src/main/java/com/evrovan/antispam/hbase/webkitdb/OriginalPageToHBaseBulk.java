/*
 * Turns origin-page records into HBase cells keyed by a 32-byte document id computed from each
 * page URL, and writes them as HFiles for bulk loading into the table. The mapper drops records
 * that have no key, no value or no usable fetch time. It then gathers a URL cell, one cell per
 * attribute and header, and the body into a list, and writes that list only if every step
 * succeeded. run wires the input paths, the HFile output directory and the mapper, and lets
 * HFileOutputFormat2 set up partitioning against the live table's regions.
 */
package com.evrovan.antispam.hbase.webkitdb;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class OriginalPageToHBaseBulk extends Configured implements Tool {

	private static class Map extends
		Mapper<ImmutableBytesWritable, OriginPageWritable, ImmutableBytesWritable, KeyValue> {

		byte[] zeroBytes = new byte[0];
		/**
		 * Shared buffer refilled by Url2DocId on each call; rowKey wraps it without copying, so
		 * its contents are valid only until the next map call.
		 */
		byte[] docid = new byte[32];
		MessageDigest md = null;
		SimpleDateFormat fetchTimeFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		/**
		 * Captured once per mapper instance, so the "in the future" check compares against task
		 * start time, not the time each record is read.
		 */
		long currentTimeMillis = System.currentTimeMillis();
		// 2010-01-01 00:00:00 UTC
		long pastTimeMillisCheck = 1262304000000L;
		boolean parseErrorLogged = false;
		/**
		 * Version timestamp given to every emitted cell; the parsed fetch time is used only to
		 * validate the record.
		 */
		private long load_time = 0;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			// the fetch time is read in GMT+8 (cal's zone), not the machine's zone
			fetchTimeFormatter.setTimeZone(cal.getTimeZone());
			try {
				md = MessageDigest.getInstance("md5");
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
				throw new IOException("CANNOT INSTANTIATE MD5");
			}

			// Reads the job's load_time setting and falls back to this task's clock if it is
			// absent, so when it is set, all cells of a run share one version timestamp.
			load_time = context.getConfiguration().getLong("load_time", System.currentTimeMillis());
		}

		@Override
		protected void map(ImmutableBytesWritable key, OriginPageWritable value, Context context)
				throws IOException ,InterruptedException {

			if (key == null) {
				context.getCounter("ERROR", "NULL-KEY").increment(1);
				return;
			}

			if (value == null) {
				context.getCounter("ERROR", "NULL-VALUE").increment(1);
				return;
			}

			// compute the docid from the url
			DocId256.Url2DocId(value.url.toString(), md, docid);
			ImmutableBytesWritable rowKey = new ImmutableBytesWritable(docid);

			// check if fetch time is sane.
			OriginPageWritable.Attribute fetchTimeAttribute = value.getAttribute("Fetch-Time");
			if (fetchTimeAttribute == null) {
				context.getCounter("ERROR", "PAGEATTR-FETCHTIME-NULL").increment(1);
				return;
			}

			// Example: "Fri Jan 01 08:00:00 2010" read in GMT+8 gives 1262304000000, exactly the
			// lower bound, and it passes because the too-old test below is strict.
			String fetchTimeValue = value.getAttribute("Fetch-Time").val.toString();
			long timestamp = 0;
			try {
				Date fetchTime = fetchTimeFormatter.parse(fetchTimeValue);
				cal.setTime(fetchTime);
				timestamp = cal.getTimeInMillis();
			} catch (ParseException e) {
				// Only the first parse failure per mapper prints a stack trace; later ones only
				// bump the counter.
				if (parseErrorLogged == false) {
					e.printStackTrace();
					parseErrorLogged = true;
				}
				context.getCounter("ERROR", "PAGEATTR-FETCHTIME-PARSEEXCEPTION").increment(1);
				return;
			}

			if (timestamp > currentTimeMillis) {
				context.getCounter("ERROR", "PAGEATTR-FETCHTIME-INTHEFUTURE").increment(1);
				return;
			}

			if (timestamp < pastTimeMillisCheck) {
				context.getCounter("ERROR", "PAGEATTR-FETCHTIME-TOOOLD").increment(1);
				return;
			}

			// Cells are gathered here and written only at the end, so a record rejected by the
			// body step emits nothing at all.
			List<KeyValue> outKVs = new ArrayList<KeyValue>(64);
			outKVs.add(new KeyValue(rowKey.get(),
				Meta.CF_WEBKITDB_Attributes,
				Meta.QF_WEBKITDB_Attributes_url,
				load_time,
				Bytes.toBytes(value.url.toString())));
			context.getCounter("PARSE", "ORIGINALPAGE-URL").increment(1);

			ParseOriginpageAttrs(value.attributes, value.attributesCount, outKVs, rowKey, context, load_time);
			ParseOriginpageHeaders(value.headers, value.headersCount, outKVs, rowKey, context, load_time);

			// Any exception from the body step, including a non-numeric Original-Size, drops the
			// whole page under the DECOMPRESS-PAGE-FAIL counter.
			try {
				ParseOriginpageBody(value.body, value, outKVs, rowKey, context, load_time);
			} catch (Exception e) {
				context.getCounter("ERROR", "DECOMPRESS-PAGE-FAIL").increment(1);
				return;
			}

			// Cells are emitted in list order: URL, then attributes, then headers, then body.
			for (KeyValue kv : outKVs) {
				context.write(rowKey, kv);
			}
		}

		private void ParseOriginpageBody(ImmutableBytesWritable body,
											OriginPageWritable value,
											List<KeyValue> outKVs,
											ImmutableBytesWritable rowKey,
											Mapper.Context context,
											long timestamp) throws Exception {
			// A missing Original-Size skips only the body; the URL, attribute and header cells are
			// still written.
			OriginPageWritable.Attribute originSizeAttr = value.getAttribute("Original-Size");
			if (originSizeAttr == null) {
				context.getCounter("ERROR", "NULL Original-Size").increment(1);
				return;
			}

			int originalSize = Integer.parseInt(originSizeAttr.val.toString());
			// Pages whose Original-Size exceeds 4 MiB (4194304) likewise keep their other cells
			// but get no body cell.
			if (originalSize > (4 * 1024 * 1024)) {
				context.getCounter("ERROR", "SNAPSHOT-HUGEPAGE").increment(1);
				return;
			}

			// avoid empty body
			if (body.getLength() < 1) {
				return;
			}

			// The value is the body's offset/length slice, so bytes outside the valid region of
			// the writable's buffer are not stored; the qualifier spans its whole array.
			outKVs.add(new KeyValue(rowKey.get(),
				Meta.CF_WEBKITDB_Body,
				Meta.QF_WEBKITDB_Body_Html,
				0,
				Meta.QF_WEBKITDB_Body_Html.length,
				timestamp, KeyValue.Type.Put,
				body.get(), body.getOffset(), body.getLength(), zeroBytes));

			context.getCounter("PARSE", "PAGEINFO-BODY").increment(1);
			context.getCounter("LENGTH", "PAGELENGTH-BODY").increment(body.getLength());
		}

		private void ParseOriginpageHeaders(
											ArrayList<OriginPageWritable.Attribute> headers,
											int headersCount,
											List<KeyValue> outKVs,
											ImmutableBytesWritable rowKey,
											Mapper.Context context,
											long timestamp) {
			// The loop is bounded by headersCount rather than the list size. Header names become
			// qualifiers in the header family, and an empty name or value is counted and skipped
			// without stopping the loop.
			for (int i = 0; i < headersCount; i++) {
				OriginPageWritable.Attribute attrLine = headers.get(i);
				String attrKey = attrLine.key.toString();
				String attrVal = attrLine.val.toString();
				if (attrKey.length() == 0) {
					context.getCounter("ERROR", "PAGEHEADER-KEYZERO").increment(1);
				} else if (attrVal.length() == 0) {
					context.getCounter("ERROR", "PAGEHEADER-VALZERO").increment(1);
				} else {
					outKVs.add(new KeyValue(rowKey.get(),
						Meta.CF_WEBKITDB_Header,
						Bytes.toBytes(attrKey),
						timestamp,
						Bytes.toBytes(attrVal)));

					context.getCounter("PARSE", "PAGEINFO-HEADER").increment(1);
					// The header length counter adds both the value and the name character counts;
					// for example, "Host: a.com" adds 5 + 4 = 9.
					context.getCounter("LENGTH", "PAGELENGTH-HEAD").increment(attrVal.toString().length());
					context.getCounter("LENGTH", "PAGELENGTH-HEAD").increment(attrKey.toString().length());
				}
			}
		}

		private void ParseOriginpageAttrs(ArrayList<OriginPageWritable.Attribute> attributes,
											int attributesCount,
											List<KeyValue> outKVs,
											ImmutableBytesWritable rowKey,
											Mapper.Context context,
											long timestamp) {
			// Same filtering as the headers, but attribute names become qualifiers in the
			// attributes family, beside the URL cell.
			for (int i = 0; i < attributesCount; i++) {
				OriginPageWritable.Attribute attrLine = attributes.get(i);
				String attrKey = attrLine.key.toString();
				String attrVal = attrLine.val.toString();

				if (attrKey.length() == 0) {
					context.getCounter("ERROR", "PAGEATTR-KEYZERO").increment(1);
				} else if (attrVal.length() == 0) {
					context.getCounter("ERROR", "PAGEATTR-VALZERO").increment(1);
				} else {
					outKVs.add(new KeyValue(rowKey.get(),
							Meta.CF_WEBKITDB_Attributes,
							Bytes.toBytes(attrKey),
							timestamp,
							Bytes.toBytes(attrVal)));

					context.getCounter("PARSE", "PAGEINFO-ATTR").increment(1);
					context.getCounter("LENGTH", "PAGELENGTH-ATTR").increment(attrVal.toString().length());
					context.getCounter("LENGTH", "PAGELENGTH-ATTR").increment(attrKey.toString().length());
				}
			}
		}
	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "WebkitToHBaseBulk");
		job.setJarByClass(OriginalPageToHBaseBulk.class);

		// The table must already exist, because configureIncrementalLoad reads its region
		// boundaries to partition the output so each reducer's HFiles fall within one region.
		HTable htable = new HTable(getConf(), Meta.TN_WEBKITDB);

		Vector<Path> inpath = new Vector<Path>();
		Configuration conf = getConf();
		conf.setLong("load_time", System.currentTimeMillis());
		FileSystem hdfs = FileSystem.get(conf);
		// Every argument except the last is an input path, and the last is the HFile output
		// directory; with a single argument there are no inputs.
		for (int i = 0; i < args.length - 1; ++i) {
			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}
		Path[] inputPaths = new Path[inpath.size()];
		for (int i = 0; i < inputPaths.length; ++i)
			inputPaths[i] = inpath.elementAt(i);

		OriginPageInputFormatV3.setInputPaths(job, inputPaths);

		String outPath = args[args.length - 1];
		HFileOutputFormat2.setOutputPath(job, new Path(outPath));
		HFileOutputFormat2.configureIncrementalLoad(job, htable);

		job.setInputFormatClass(OriginPageInputFormatV3.class);
		job.setMapperClass(Map.class);
		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(KeyValue.class);

		// The exit code is 0 only if the job succeeds.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String args[]) throws Exception {
		Tool tool = new OriginalPageToHBaseBulk();
		System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
	}

}
