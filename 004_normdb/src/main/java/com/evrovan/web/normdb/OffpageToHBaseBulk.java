/*
 * Turns OffsumPageWritableV2 page records into HBase cells and writes them as HFiles for loading
 * into the table Meta.TN_NORMDB. Each accepted record goes through map. Its URL gives the row key
 * and its Fetch-Time attribute gives the version of all its cells. Its attribute lines, xmlpage
 * items and snapshot items become PageInfo, XmlPage and SpiderPage cells. Snapshots are inflated,
 * split at the first empty line into HTTP header and body, and each part is deflated again into
 * its own cell. run connects the mapper to HFileOutputFormat2, which sorts the cells and
 * partitions them by the table's current regions.
 */
package com.evrovan.web.normdb;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.base.PageParseUtil;
import com.evrovan.web.selector.offsum.OffsumPageInputFormatV2;
import com.evrovan.web.selector.offsum.OffsumPageWritableV2;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tool entry point: main gives ToolRunner an HBase configuration, and ToolRunner then calls run
 * with the remaining arguments.
 */
public class OffpageToHBaseBulk extends Configured implements Tool {

    /**
     * Holds per-task state that every map call reuses: scratch buffers, the date parser, the
     * calendar and the accepted time window. None of it is synchronized.
     */
    private static class Map extends
            Mapper<ImmutableBytesWritable, OffsumPageWritableV2, ImmutableBytesWritable, KeyValue> {
        /**
         * docid is overwritten with each record's DocId bytes before use. zeroBytes is the empty
         * tags array passed to the offset-based KeyValue constructors.
         */
        byte[] docid = new byte[32], zeroBytes = new byte[0];
        /**
         * Each buffer is 4 * 1024 * 1024 = 4194304 bytes. A snapshot whose originalSize exceeds
         * this is rejected before inflating, and every snapshot in the task reuses the same
         * arrays.
         */
        byte[] inflateBuffer = new byte[1024 * 1024 * 4],
                deflateBuffer = new byte[1024 * 1024 * 4];
        /**
         * CR and LF bytes, compared against the inflated snapshot to find the empty line that ends
         * the HTTP header.
         */
        byte rByte = (byte) '\r', nByte = (byte) '\n';
        /**
         * The pattern is weekday, month name, day, time, four-digit year. The English locale lets
         * the day and month names parse whatever the JVM default locale is.
         */
        SimpleDateFormat fetchTimeFormatter = new SimpleDateFormat(
                "EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
        /**
         * Calendar fixed to GMT+8; its zone is copied into the formatter before each parse.
         */
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        /**
         * Captured once, when the mapper is created, so any fetch time later than the task's start
         * counts as in the future.
         */
        long currentTimeMillis = System.currentTimeMillis();
        long pastTimeMillisCheck = 1262304000000L; // 2010-01-01 00:00:00
        /**
         * Only the first ParseException in a task prints a stack trace; later ones only increment
         * the counter.
         */
        boolean parseErrorLogged = false;

        /**
         * Collects every cell of one page in outKVs and writes them only after all checks and
         * parsers have run, so a record rejected early emits nothing. A bad attribute line or
         * snapshot drops only its own cells.
         */
        protected void map(ImmutableBytesWritable key, OffsumPageWritableV2 value,
                Context context) throws IOException, InterruptedException {
            if (key == null) {
                context.getCounter("ERROR", "NULL-KEY").increment(1);
                return;
            }
            if (value == null) {
                context.getCounter("ERROR", "NULL-VALUE").increment(1);
                return;
            }

            // The row key is the DocId bytes derived from the URL, so records with the same URL
            // target the same row.
            docid = (new DocId(value.url)).getDocIdBytes();
            ImmutableBytesWritable rowKey = new ImmutableBytesWritable(docid);

            // Finds the Fetch-Time line among the attributes, using ':' as the separator. Without
            // it the page has no version for its cells and is skipped.
            String fetchTimeValue = PageParseUtil.getValueByKeyName(
                    value.attributes, "Fetch-Time", ":");
            if (fetchTimeValue == null) {
                context.getCounter("ERROR", "PAGEATTR-FETCHTIME-NULL")
                        .increment(1);
                return;
            }

            // The fetch time is parsed in GMT+8 (cal's zone), then read back as epoch millis and
            // used as the version of every cell of the page.
            long timestamp = 0;
            fetchTimeFormatter.setTimeZone(cal.getTimeZone());
            try {
                Date fetchTime = fetchTimeFormatter.parse(fetchTimeValue);
                cal.setTime(fetchTime);
                timestamp = cal.getTimeInMillis();
            } catch (ParseException e) {
                if (!parseErrorLogged) {
                    e.printStackTrace();
                    parseErrorLogged = true;
                }
                context.getCounter("ERROR",
                        "PAGEATTR-FETCHTIME-PARSEEXCEPTION").increment(1);
                return;
            }
            // A timestamp is accepted only from pastTimeMillisCheck up to the task start time,
            // both ends included.
            if (timestamp > currentTimeMillis) {
                // The page was fetched in the future! Skip.
                context.getCounter("ERROR", "PAGEATTR-FETCHTIME-INTHEFUTURE")
                        .increment(1);
                return;
            }
            if (timestamp < pastTimeMillisCheck) {
                // Too old. Skip.
                context.getCounter("ERROR", "PAGEATTR-FETCHTIME-TOOOLD")
                        .increment(1);
                return;
            }

            // The capacity of 64 only presizes the list; pages with more cells still fit.
            List<KeyValue> outKVs = new ArrayList<KeyValue>(64);

            // OFFPAGE URL
            outKVs.add(new KeyValue(rowKey.get(), Meta.CF_NORMDB_PageInfo,
                    Meta.QF_NORMDB_PageInfo_Url, timestamp, Bytes
                            .toBytes(value.url)));
            context.getCounter("PARSE", "OFFPAGE-URL").increment(1);

            // Every well-formed attribute line, Fetch-Time included, also becomes its own PageInfo
            // column.
            parseOffpageAttrs(value.attributes, outKVs, rowKey, context,
                    timestamp);

            // Types are matched exactly and case-sensitively. Any other type is counted under a
            // counter that carries its name, and then skipped.
            for (OffsumPageWritableV2.ContentItem ci : value.contentItems) {
                if (ci.type.equals("xmlpage")) {
                    parseXmlpageContentItem(ci, outKVs, rowKey, context,
                            timestamp);
                } else if (ci.type.equals("snapshot")) {
                    parseSnapshotContentItem(ci, outKVs, rowKey, context,
                            timestamp);
                } else {
                    context.getCounter("ERROR",
                            "UNRECOGNIZED-CI-" + ci.type).increment(1);
                }
            }

            // All cells share one row key; the sort reducer set up in run orders them before they
            // reach the HFiles.
            for (KeyValue kv : outKVs) {
                context.write(rowKey, kv);
            }
        }

        /**
         * Splits each line at its first colon and trims both sides, so "X: 1:2" yields key "X" and
         * value "1:2". Lines with no colon, an empty key or an empty value are counted and
         * dropped. The key becomes the column qualifier as UTF-8 bytes.
         */
        private void parseOffpageAttrs(List<String> attrs, List<KeyValue> outKVs,
                ImmutableBytesWritable rowKey, Context context, long timestamp) {

            for (String attrLine : attrs) {
                int idxSep = attrLine.indexOf(':');
                if (idxSep == -1) {
                    context.getCounter("ERROR", "PAGEATTR-NOSEP")
                            .increment(1);
                    continue;
                }
                String attrKey = attrLine.substring(0, idxSep).trim();
                String attrVal = attrLine.substring(idxSep + 1).trim();
                if (attrKey.length() == 0) {
                    context.getCounter("ERROR", "PAGEATTR-KEYZERO").increment(1);
                    continue;
                }
                if (attrVal.length() == 0) {
                    context.getCounter("ERROR", "PAGEATTR-VALZERO")
                            .increment(1);
                    continue;
                }
                outKVs.add(new KeyValue(rowKey.get(), Meta.CF_NORMDB_PageInfo,
                        Bytes.toBytes(attrKey), timestamp, Bytes
                                .toBytes(attrVal)));
                context.getCounter("PARSE", "PAGEINFO-ATTR").increment(1);
            }
        }

        /**
         * Stores the first storeSize bytes of the item unchanged, without inflating them, in the
         * XmlPage content column.
         */
        private void parseXmlpageContentItem(OffsumPageWritableV2.ContentItem ci,
                List<KeyValue> outKVs, ImmutableBytesWritable rowKey,
                Context context, long timestamp) {

            outKVs.add(new KeyValue(rowKey.get(), Meta.CF_NORMDB_XmlPage,
                    Meta.QF_NORMDB_XmlPage_Content, 0,
                    Meta.QF_NORMDB_XmlPage_Content.length, timestamp,
                    KeyValue.Type.Put, ci.content, 0, ci.storeSize, zeroBytes));
            context.getCounter("PARSE", "XMLPAGE-CONTENT").increment(1);
        }

        /**
         * Expects content[0, storeSize) to be a zlib stream that inflates to exactly originalSize
         * bytes of HTTP response, and stores header and body as two separately deflated SpiderPage
         * cells. On any failure it increments an ERROR counter and adds nothing for this item.
         */
        private void parseSnapshotContentItem(OffsumPageWritableV2.ContentItem ci,
                List<KeyValue> outKVs, ImmutableBytesWritable rowKey,
                Context context, long timestamp) {
            if (ci.originalSize > inflateBuffer.length) {
                context.getCounter("ERROR", "SNAPSHOT-HUGEPAGE").increment(1);
                return;
            }

            Inflater inflater = new Inflater();
            inflater.setInput(ci.content, 0, ci.storeSize);

            int resultLength = -1;
            try {
                // A single inflate call fills at most the 4 MiB buffer. Output shorter than
                // originalSize, such as from a truncated stream, is handled like corrupt data.
                resultLength = inflater.inflate(inflateBuffer);
                if (resultLength != ci.originalSize) {
                    throw new DataFormatException("MISMATCH");
                }
            } catch (DataFormatException e) {
                context.getCounter("ERROR", "SNAPSHOT-INFLATE").increment(1);
                return;
            } finally {
                // Frees the inflater's native memory on every path, including both early returns.
                inflater.end();
            }

            // Searches for the first empty line, written as \r\n\r\n, \n\n or \n\r\n.
            // indexEndOfHeader stops on the first byte of that terminator, so the header excludes
            // it, and indexOfPayload points just past it. For "A\r\n\r\nB" (6 bytes): index 0 is
            // 'A', and at index 1 \r\n is followed by \r\n, so the payload starts at 5, the header
            // is 1 byte and the body 1 byte.
            int indexEndOfHeader = 0, indexOfPayload = -1;
            // This bound keeps index + 1 inside the inflated data.
            while (indexEndOfHeader < resultLength - 1) {
                if (inflateBuffer[indexEndOfHeader] != rByte
                        && inflateBuffer[indexEndOfHeader] != nByte) {
                    indexEndOfHeader++;
                    continue;
                }
                if (inflateBuffer[indexEndOfHeader] == rByte
                        && inflateBuffer[indexEndOfHeader + 1] == nByte) {
                    // With fewer than four bytes left, or no second \r\n, this is an ordinary line
                    // end inside the header, so both bytes are stepped over.
                    if (indexEndOfHeader > resultLength - 4
                            || inflateBuffer[indexEndOfHeader + 2] != rByte
                            || inflateBuffer[indexEndOfHeader + 3] != nByte) {
                        indexEndOfHeader += 2;
                    } else {
                        indexOfPayload = indexEndOfHeader + 4;
                        break;
                    }
                } else if (inflateBuffer[indexEndOfHeader] == nByte) {
                    // index + 2 is read only when index < resultLength - 2, so it stays in range.
                    if (inflateBuffer[indexEndOfHeader + 1] == nByte) {
                        indexOfPayload = indexEndOfHeader + 2;
                        break;
                    } else if (indexEndOfHeader < resultLength - 2
                            && inflateBuffer[indexEndOfHeader + 1] == rByte
                            && inflateBuffer[indexEndOfHeader + 2] == nByte) {
                        indexOfPayload = indexEndOfHeader + 3;
                        break;
                    } else {
                        indexEndOfHeader++;
                    }
                } else { // inflateBuffer[indexEndOfHeader] == rByte
                    // invalid
                    indexEndOfHeader++;
                }
            }
            // If no empty line is found, which includes snapshots of 0 or 1 bytes where the loop
            // never runs, neither the header cell nor the body cell is written.
            if (indexOfPayload < 0) {
                context.getCounter("ERROR", "SNAPSHOT-NO-PAYLOAD").increment(1);
                return;
            }

            // The header bytes [0, indexEndOfHeader) are deflated as one complete stream; finish
            // marks the input as whole, so a single deflate call produces the full stream.
            Deflater deflater = new Deflater();
            deflater.setInput(inflateBuffer, 0, indexEndOfHeader);
            deflater.finish();
            int deflatedLength = deflater.deflate(deflateBuffer);

            outKVs.add(new KeyValue(rowKey.get(), Meta.CF_NORMDB_SpiderPage,
                    Meta.QF_NORMDB_SpiderPage_HttpHeader, 0,
                    Meta.QF_NORMDB_SpiderPage_HttpHeader.length, timestamp,
                    KeyValue.Type.Put, deflateBuffer, 0, deflatedLength, zeroBytes));
            context.getCounter("PARSE", "SPIDERPAGE-HTTPHEADER").increment(1);
            // Raw and stored sizes are summed across the task, so their ratio gives the header
            // compression.
            context.getCounter("PARSE", "SPIDERPAGE-HTTPHEADER-ORIGINALSIZE")
                    .increment(indexEndOfHeader);
            context.getCounter("PARSE", "SPIDERPAGE-HTTPHEADER-STORESIZE")
                    .increment(deflatedLength);

            // reset starts a new, independent stream for the body, which is written into
            // deflateBuffer again after the header cell has been built from it.
            deflater.reset();
            deflater.setInput(inflateBuffer, indexOfPayload, resultLength
                    - indexOfPayload);
            deflater.finish();
            deflatedLength = deflater.deflate(deflateBuffer);

            outKVs.add(new KeyValue(rowKey.get(), Meta.CF_NORMDB_SpiderPage,
                    Meta.QF_NORMDB_SpiderPage_Content, 0,
                    Meta.QF_NORMDB_SpiderPage_Content.length, timestamp,
                    KeyValue.Type.Put, deflateBuffer, 0, deflatedLength, zeroBytes));
            context.getCounter("PARSE", "SPIDERPAGE-CONTENT").increment(1);
            context.getCounter("PARSE", "SPIDERPAGE-CONTENT-ORIGINALSIZE")
                    .increment(resultLength - indexOfPayload);
            context.getCounter("PARSE", "SPIDERPAGE-CONTENT-STORESIZE")
                    .increment(deflatedLength);
            // Frees the deflater's native memory.
            deflater.end();
        }
    }

    /**
     * Expects exactly an input path and an output path; otherwise it prints the usage line and
     * exits the JVM with status 1.
     */
    public int run(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("./OffpageToHBaseBulk <input> <output>");
            System.exit(1);
        }
        Path output = new Path(args[1]);

        Job job = Job.getInstance(getConf(), "OffpageToHBaseBulk");
        job.setJarByClass(getClass());
        // The table is opened so that configureIncrementalLoad can read its region boundaries and
        // column family settings.
        HTable htable = new HTable(getConf(), Meta.TN_NORMDB);

        job.setInputFormatClass(OffsumPageInputFormatV2.class);
        job.setMapperClass(Map.class);
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(KeyValue.class);

        FileInputFormat.setInputPaths(job, args[0]);
        FileOutputFormat.setOutputPath(job, output);

        // Sets the partitioner, the sort reducer and the HFile output, so that each reduce task
        // writes HFiles for one region of the table under the output path.
        HFileOutputFormat2.configureIncrementalLoad(job, htable);

        return job.waitForCompletion(true) ? 0 : 1;
    }

    /**
     * HBaseConfiguration.create adds the HBase settings; ToolRunner removes generic options such
     * as -D before it calls run.
     */
    public static void main(String[] args) throws Exception {
        Tool tool = new OffpageToHBaseBulk();
        System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
    }
}
