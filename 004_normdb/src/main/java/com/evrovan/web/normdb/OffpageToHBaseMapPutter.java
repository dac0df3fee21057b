/*
 * Writes OffsumPageWritableV2 page records directly into the table Meta.TN_NORMDB from a map-only
 * job. setup opens the table with client-side write buffering, and cleanup closes it. Each map
 * call turns one page into cells versioned by its Fetch-Time: the URL, the attribute lines,
 * xmlpage items, and the snapshot header and body. It sends them as a single Put. Snapshots are
 * inflated, split at their first empty line, and each half is deflated again. All data reaches the
 * table through the HBase client, not through the map output.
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
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tool whose run configures a map-only job; main supplies an HBase configuration through
 * ToolRunner.
 */
public class OffpageToHBaseMapPutter extends Configured implements Tool {
    
    /**
     * Per-task mapper. The lifecycle is setup, then the map calls, then cleanup, and every call
     * shares the table, buffers, parser and time window.
     */
    private static class Map extends
            Mapper<ImmutableBytesWritable, OffsumPageWritableV2, Text, Text> {
        byte[] docid = new byte[32], zeroBytes = new byte[0];
        /**
         * Each buffer is 4194304 bytes, which bounds both an inflated snapshot and each part
         * deflated again.
         */
        byte[] inflateBuffer = new byte[1024 * 1024 * 4], deflateBuffer = new byte[1024 * 1024 * 4];
        /**
         * CR and LF bytes, used to locate the end of the HTTP header.
         */
        byte rByte = (byte) '\r', nByte = (byte) '\n';
        /**
         * The English locale lets weekday and month names parse regardless of the JVM default. The
         * pattern is weekday, month, day, time, year.
         */
        SimpleDateFormat fetchTimeFormatter = new SimpleDateFormat(
                "EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        /**
         * Taken when the mapper is created; fetch times after this instant are rejected.
         */
        long currentTimeMillis = System.currentTimeMillis();
        long pastTimeMillisCheck = 1262304000000L; // 2010-01-01 00:00:00
        /**
         * The first parse failure prints its stack trace; later ones are only counted.
         */
        boolean parseErrorLogged = false;
        /**
         * Opened in setup and closed in cleanup; map depends on setup having run first.
         */
        HTable htable = null;

        protected void setup(Context context) throws IOException,
                InterruptedException {
            htable = new HTable(context.getConfiguration(), Meta.TN_NORMDB);
            // the fetch time is read in GMT+8 (cal's zone), not the machine's zone
            fetchTimeFormatter.setTimeZone(cal.getTimeZone());
            // With autoflush off, puts collect in the client write buffer and are sent when it
            // fills or when close flushes it. The second false keeps failed puts in the buffer
            // instead of clearing them.
            htable.setAutoFlush(false, false);
        }

        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            // Flushes any puts still buffered, then releases the table.
            htable.close();
        }

        /**
         * Rejects a record before building any cell if its key or value is null, its Fetch-Time is
         * missing or unparsable, or the time is outside the window. An accepted page always gets
         * at least the URL cell.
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

            // The row key is the DocId bytes of the URL, so pages with the same URL land in one
            // row.
            docid = (new DocId(value.url)).getDocIdBytes();
            ImmutableBytesWritable rowKey = new ImmutableBytesWritable(docid);

            String fetchTimeValue = PageParseUtil.getValueByKeyName(
                    value.attributes, "Fetch-Time", ":");
            if (fetchTimeValue == null) {
                context.getCounter("ERROR", "PAGEATTR-FETCHTIME-NULL")
                        .increment(1);
                return;
            }

            long timestamp = 0;
            // The parsed epoch millis become the version of every cell of this page.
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
            // A timestamp is accepted only from pastTimeMillisCheck up to the mapper's creation
            // time, both ends included.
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

            // All cells are collected first so that one Put per page carries them together.
            List<KeyValue> outKVs = new ArrayList<KeyValue>(64);

            // OFFPAGE URL
            outKVs.add(new KeyValue(rowKey.get(), Meta.CF_NORMDB_PageInfo,
                    Meta.QF_NORMDB_PageInfo_Url, timestamp, Bytes
                            .toBytes(value.url)));
            context.getCounter("PARSE", "OFFPAGE-URL").increment(1);

            // Every well-formed attribute line, Fetch-Time included, becomes a PageInfo column.
            parseOffpageAttrs(value.attributes, outKVs, rowKey, context,
                    timestamp);

            // Types are compared exactly; unknown types are counted under their own name and
            // skipped.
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

            // Put outKVs into HBase by a Put instance
            Put put = new Put(rowKey.get());
            // Each KeyValue was built from rowKey's bytes, so its row matches the Put's row, which
            // put.add requires.
            for (KeyValue kv : outKVs) {
                put.add(kv);
            }
            // Buffered on the client, not yet sent, because autoflush is off.
            htable.put(put);
        }

        /**
         * Splits at the first ':' and trims, so "X: 1:2" gives qualifier "X" and value "1:2".
         * Lines with no colon, an empty key or an empty value are counted and dropped. Key and
         * value are stored as UTF-8.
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
         * Copies the first storeSize bytes of the item unchanged into the XmlPage content column,
         * with the empty tags array.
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
         * Inflates the zlib stream and requires exactly originalSize bytes. It then splits header
         * from body and deflates each into its own SpiderPage cell. On any failure it counts an
         * ERROR and adds nothing.
         */
        private void parseSnapshotContentItem(OffsumPageWritableV2.ContentItem ci,
                List<KeyValue> outKVs, ImmutableBytesWritable rowKey,
                Context context, long timestamp) {
            // Checked before inflating so the fixed buffer can hold the whole page; larger pages
            // are skipped.
            if (ci.originalSize > inflateBuffer.length) {
                context.getCounter("ERROR", "SNAPSHOT-HUGEPAGE").increment(1);
                return;
            }

            Inflater inflater = new Inflater();
            inflater.setInput(ci.content, 0, ci.storeSize);

            int resultLength = -1;
            try {
                // One inflate call only. Output shorter than originalSize, such as from a
                // truncated stream, is treated as a DataFormatException.
                resultLength = inflater.inflate(inflateBuffer);
                if (resultLength != ci.originalSize) {
                    throw new DataFormatException("MISMATCH");
                }
            } catch (DataFormatException e) {
                context.getCounter("ERROR", "SNAPSHOT-INFLATE").increment(1);
                return;
            } finally {
                // Runs on every path and frees the inflater's native memory.
                inflater.end();
            }

            // Looks for the first empty line: \r\n\r\n, \n\n or \n\r\n. indexEndOfHeader ends on
            // the terminator's first byte and indexOfPayload just after it. For "H\n\nB" (4
            // bytes), the \n at index 1 is followed by \n, so the header is 1 byte and the body
            // starts at 3.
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
                    // With fewer than four bytes left, or no second \r\n, this is a normal line
                    // end, so both bytes are stepped past.
                    if (indexEndOfHeader > resultLength - 4
                            || inflateBuffer[indexEndOfHeader + 2] != rByte
                            || inflateBuffer[indexEndOfHeader + 3] != nByte) {
                        indexEndOfHeader += 2;
                    } else {
                        indexOfPayload = indexEndOfHeader + 4;
                        break;
                    }
                } else if (inflateBuffer[indexEndOfHeader] == nByte) {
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
            // Without an empty line the snapshot is not split, and neither header nor body is
            // stored.
            if (indexOfPayload < 0) {
                context.getCounter("ERROR", "SNAPSHOT-NO-PAYLOAD").increment(1);
                return;
            }

            // The header bytes [0, indexEndOfHeader) are deflated as one complete stream in a
            // single call into deflateBuffer.
            Deflater deflater = new Deflater();
            deflater.setInput(inflateBuffer, 0, indexEndOfHeader);
            deflater.finish();
            int deflatedLength = deflater.deflate(deflateBuffer);

            outKVs.add(new KeyValue(rowKey.get(), Meta.CF_NORMDB_SpiderPage,
                    Meta.QF_NORMDB_SpiderPage_HttpHeader, 0,
                    Meta.QF_NORMDB_SpiderPage_HttpHeader.length, timestamp,
                    KeyValue.Type.Put, deflateBuffer, 0, deflatedLength, zeroBytes));
            context.getCounter("PARSE", "SPIDERPAGE-HTTPHEADER").increment(1);
            // These counters sum raw and compressed sizes over the whole task.
            context.getCounter("PARSE", "SPIDERPAGE-HTTPHEADER-ORIGINALSIZE")
                    .increment(indexEndOfHeader);
            context.getCounter("PARSE", "SPIDERPAGE-HTTPHEADER-STORESIZE")
                    .increment(deflatedLength);

            // reset begins a fresh stream, so the body is compressed independently of the header
            // and written over deflateBuffer again.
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
            // Releases the deflater's native memory.
            deflater.end();
        }
    }

    /**
     * Map-only job: with zero reducers nothing is shuffled, and all writes happen inside the
     * mapper.
     */
    public int run(String[] args) throws Exception {
        Job job = Job.getInstance(getConf(), "OffpageToHBaseMapPutter");
        job.setJarByClass(getClass());
        job.setInputFormatClass(OffsumPageInputFormatV2.class);
        
        job.setMapperClass(Map.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setNumReduceTasks(0);

        return job.waitForCompletion(true) ? 0 : 1;
    }

    /**
     * The exit code is run's return value: 0 if the job succeeded, otherwise 1.
     */
    public static void main(String[] args) throws Exception {
        Tool tool = new OffpageToHBaseMapPutter();
        System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
    }
}
