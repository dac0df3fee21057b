/*
 * Builds HFiles for bulk loading web pages into the HBase table Meta.TN_WEBKITDB. The mapper turns
 * each OriginPageWritable record into KeyValue cells under one row key derived from the page URL:
 * the URL and each non-empty attribute go to the Attributes family, non-empty headers go to the
 * Header family, and the raw body goes to the Body family, all stamped with the page's parsed
 * Fetch-Time. A record is dropped whole when its key, value or Fetch-Time is missing or out of
 * range, or when the body step throws. run wires the mapper to HFileOutputFormat2 so the output
 * lines up with the table's regions.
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

/**
 * a hadoop program that generate HFiles for insert into HBase webkitdb
 * page url as rowkey was digested with MD5, to 32 bytes
 * 3 columnfamily used in webkitdb : Header, Attributes, Body
 */
public class PreOriginalPageToHBaseBulk extends Configured implements Tool {

	private static class Map extends Mapper<ImmutableBytesWritable, OriginPageWritable, ImmutableBytesWritable, KeyValue> {

		/**
		 * Passed as the last argument of the body KeyValue built in ParseOriginpageBody.
		 */
		byte[] zeroBytes = new byte[0];
		/**
		 * One 32-byte buffer shared by all map calls of this task: it is handed to
		 * DocId256.Url2DocId together with md for each record and then wrapped as that record's
		 * row key.
		 */
		byte[] docid = new byte[32];

		/**
		 * Null until setup runs, so map depends on setup having been called first.
		 */
		MessageDigest md = null;

		/**
		 * used to parse the Fetch-Time attribute in {@link #map}
		 */
		SimpleDateFormat fetchTimeFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
		/**
		 * Its zone is copied into fetchTimeFormatter in setup, and map uses it to turn the parsed
		 * Date into epoch milliseconds.
		 */
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		/**
		 * Taken once when the mapper object is created and used as the upper bound for page
		 * timestamps, so a page fetched after this moment counts as in the future.
		 */
		long currentTimeMillis = System.currentTimeMillis();

		/**
		 * check whether timestamp of nowdays is correct, 
		 * this timestamp check make sure timestamp of cells is REASONABLE
		 */
		long pastTimeMillisCheck = 1262304000000L;// 2010.1.1

		/**
		 * avoid many abnormal log messge diluted web tasklog
		 */
		boolean parseErrorLogged = false;

		/**
		 * A failed MD5 lookup is rethrown as IOException, which fails the task before any record
		 * is mapped.
		 */
		@Override
		protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			// the fetch time is read in GMT+8 (cal's zone), not the machine's zone
			fetchTimeFormatter.setTimeZone(cal.getTimeZone());
			try {
				md = MessageDigest.getInstance("md5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new IOException("CANNOT INSTANTIATE MD5");
			}
		}

		@Override
		protected void map(ImmutableBytesWritable key, OriginPageWritable value,
				org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {

			// Null keys or values are counted and skipped without output.
			if (key == null) {
				context.getCounter("ERROR", "NULL-KEY").increment(1);
				return;
			}
			if (value == null) {
				context.getCounter("ERROR", "NULL-VALUE").increment(1);
				return;
			}

			// Every cell of this page shares this row key, computed from the URL string with the
			// shared md digest and docid buffer.
			DocId256.Url2DocId(value.url.toString(), md, docid);
			ImmutableBytesWritable rowKey = new ImmutableBytesWritable(docid);

			/**
			 * get page timestamp from Fetch-Time attribute
			 * this timestamp should exactly be fetch time collected by Spider
			 */
			OriginPageWritable.Attribute fetchTimeAttribute = value.getAttribute("Fetch-Time");
			// A page without Fetch-Time has no timestamp for its cells, so it is dropped with no
			// output.
			if(fetchTimeAttribute == null){
				context.getCounter("ERROR", "PAGEATTR-FETCHTIME-NULL").increment(1);
				return;
			}
			
			String fetchTimeValue = value.getAttribute("Fetch-Time").val.toString();
			
			long timestamp = 0;
			// Fetch-Time must match the English pattern of day name, month name, day of month,
			// time and four-digit year, read in GMT+8; the result is epoch milliseconds.
			try {
				Date fetchTime = fetchTimeFormatter.parse(fetchTimeValue);
				cal.setTime(fetchTime);
				timestamp = cal.getTimeInMillis();
			} catch (ParseException e) {
				// Only the first parse failure of this task prints a stack trace; every later one
				// is just counted.
				if (parseErrorLogged == false) {
					e.printStackTrace();
					parseErrorLogged = true;
				}
				context.getCounter("ERROR", "PAGEATTR-FETCHTIME-PARSEEXCEPTION").increment(1);
				return;
			}

			// Timestamps must lie between pastTimeMillisCheck and currentTimeMillis; pages outside
			// that range are counted and dropped whole.
			if (timestamp > currentTimeMillis) {
				context.getCounter("ERROR", "PAGEATTR-FETCHTIME-INTHEFUTURE").increment(1);
				return;
			}

			if (timestamp < pastTimeMillisCheck) {
				context.getCounter("ERROR", "PAGEATTR-FETCHTIME-TOOOLD").increment(1);
				return;
			}

			// Cells are only collected here and written at the end, so a failure in a later step
			// drops the page without writing part of a row.
			List<KeyValue> outKVs = new ArrayList<KeyValue>(64);

			/**
			 * the original url of a page is stored beside the digested rowkey
			 */
			outKVs.add(new KeyValue(rowKey.get(), Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url, timestamp,
					Bytes.toBytes(value.url.toString())));
			context.getCounter("PARSE", "ORIGINALPAGE-URL").increment(1);

			/**
			 * parse originpage attributes and import to cf-attrs in hbase
			 */

			ParseOriginpageAttrs(value.attributes, outKVs, rowKey, context, timestamp);

			/**
			 * parse originpage headers and import to CF-Header in hbase
			 */
			ParseOriginpageHeaders(value.headers, outKVs, rowKey, context, timestamp);

			/**
			 * parse body and import to CF-Body in hbase
			 */
			try {
				// Any exception in the body step, including a NumberFormatException from a
				// non-numeric Original-Size, drops the whole page, since nothing has been written
				// yet.
				ParseOriginpageBody(value.body, value, outKVs, rowKey, context, timestamp);
			} catch (Exception e) {
				context.getCounter("ERROR", "DECOMPRESS-PAGE-FAIL").increment(1);
				return;
			}

			// All cells go out under the same row key; sorting them into HFile order is left to
			// the shuffle and the reducer set in run.
			for (KeyValue kv : outKVs) {
				context.write(rowKey, kv);
			}
		}

		/**
		 * Adds the Body cell only when Original-Size is present and at most 4194304; otherwise the
		 * page keeps its URL, attribute and header cells but gets no body.
		 */
		private void ParseOriginpageBody(
				ImmutableBytesWritable body,
				OriginPageWritable value,
				List<KeyValue> outKVs, ImmutableBytesWritable rowKey,
				org.apache.hadoop.mapreduce.Mapper.Context context, long timestamp) throws Exception {

			OriginPageWritable.Attribute originSizeAttr = value.getAttribute("Original-Size");
			if (originSizeAttr == null) {
				context.getCounter("ERROR", "NULL Original-Size").increment(1);
				return;
			}

			int originalSize = Integer.parseInt(originSizeAttr.val.toString());
			if (originalSize > 4194304) {
				context.getCounter("ERROR", "SNAPSHOT-HUGEPAGE").increment(1);
				return;
			}

			/**
			 * the page body is stored as it is to hbase
			 */
			outKVs.add(new KeyValue(rowKey.get(), Meta.CF_WEBKITDB_Body, Meta.QF_WEBKITDB_Body_Html, 0,
					Meta.QF_WEBKITDB_Body_Html.length, timestamp, KeyValue.Type.Put, body.get(), body.getOffset(), body
							.getLength(), zeroBytes));

			// PAGELENGTH-BODY sums the stored body bytes, which are the slice of body from its
			// offset for its length.
			context.getCounter("PARSE", "PAGEINFO-BODY").increment(1);
			context.getCounter("LENGTH", "PAGELENGTH-BODY").increment(body.getLength());
		}

		/**
		 * Writes each header as a Header-family cell named by its key; pairs with an empty key or
		 * value are counted and skipped. The LENGTH counter adds the characters of both key and
		 * value, e.g. key Accept with value text adds 6 + 4 = 10.
		 */
		private void ParseOriginpageHeaders(ArrayList<OriginPageWritable.Attribute> headers, List<KeyValue> outKVs,
				ImmutableBytesWritable rowKey, org.apache.hadoop.mapreduce.Mapper.Context context, long timestamp) {
			for (OriginPageWritable.Attribute attrLine : headers) {
				String attrKey = attrLine.key.toString();
				String attrVal = attrLine.val.toString();

				if (attrKey.length() == 0) {
					context.getCounter("ERROR", "PAGEHEADER-KEYZERO").increment(1);
					continue;
				}
				if (attrVal.length() == 0) {
					context.getCounter("ERROR", "PAGEHEADER-VALZERO").increment(1);
					continue;
				}

				outKVs.add(new KeyValue(rowKey.get(), Meta.CF_WEBKITDB_Header, Bytes.toBytes(attrKey), timestamp, Bytes
						.toBytes(attrVal)));
				context.getCounter("PARSE", "PAGEINFO-HEADER").increment(1);
				context.getCounter("LENGTH", "PAGELENGTH-HEAD").increment(attrVal.toString().length());
				context.getCounter("LENGTH", "PAGELENGTH-HEAD").increment(attrKey.toString().length());
			}
		}

		/**
		 * Same rules and counting as ParseOriginpageHeaders, but the cells go to the Attributes
		 * family and the counters use the PAGEATTR and PAGELENGTH-ATTR names.
		 */
		private void ParseOriginpageAttrs(ArrayList<OriginPageWritable.Attribute> attributes, List<KeyValue> outKVs,
				ImmutableBytesWritable rowKey, org.apache.hadoop.mapreduce.Mapper.Context context, long timestamp) {
			for (OriginPageWritable.Attribute attrLine : attributes) {
				String attrKey = attrLine.key.toString();
				String attrVal = attrLine.val.toString();

				if (attrKey.length() == 0) {
					context.getCounter("ERROR", "PAGEATTR-KEYZERO").increment(1);
					continue;
				}
				if (attrVal.length() == 0) {
					context.getCounter("ERROR", "PAGEATTR-VALZERO").increment(1);
					continue;
				}

				outKVs.add(new KeyValue(rowKey.get(), Meta.CF_WEBKITDB_Attributes, Bytes.toBytes(attrKey), timestamp, Bytes
						.toBytes(attrVal)));
				context.getCounter("PARSE", "PAGEINFO-ATTR").increment(1);
				context.getCounter("LENGTH", "PAGELENGTH-ATTR").increment(attrVal.toString().length());
				context.getCounter("LENGTH", "PAGELENGTH-ATTR").increment(attrKey.toString().length());
			}
		}
	}

	/**
	 * Expects one or more input paths followed by the output directory as the last argument; e.g.
	 * in1 in2 out reads in1 and in2 and writes HFiles under out.
	 */
	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "WebkitToHBaseBulk");
		job.setJarByClass(PreOriginalPageToHBaseBulk.class);

		// configureIncrementalLoad uses this table handle to match the HFiles to the table's
		// regions.
		HTable htable = new HTable(getConf(), Meta.TN_WEBKITDB);

		Vector<Path> inpath = new Vector<Path>();
		Configuration conf = getConf();
		FileSystem hdfs = FileSystem.get(conf);
		for (int i = 0; i < args.length - 1; i++) {
			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}

		Path[] inputPaths = new Path[inpath.size()];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = inpath.elementAt(i);
		}

		OriginPageInputFormatV3.setInputPaths(job, inputPaths);
		String outPath = args[args.length - 1];
		HFileOutputFormat2.setOutputPath(job, new Path(outPath));
		// The reducer set on the next line replaces whatever reducer this call chose, so the order
		// of these two lines matters.
		HFileOutputFormat2.configureIncrementalLoad(job, htable);
		job.setReducerClass(MyKeyValueReducer.class);

		job.setInputFormatClass(OriginPageInputFormatV3.class);
		job.setMapperClass(Map.class);

		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(KeyValue.class);

		// The exit code is 0 only if the job succeeds.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	/**
	 * HBaseConfiguration.create adds the HBase settings to the configuration handed to run, and
	 * run's return value becomes the process exit code.
	 */
	public static void main(String[] args) throws Exception {
		Tool tool = new PreOriginalPageToHBaseBulk();
		System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
	}
}
