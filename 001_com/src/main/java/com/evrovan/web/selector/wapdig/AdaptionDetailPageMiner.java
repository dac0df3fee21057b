/*
 * Compares the pc-crawled and wap-crawled copies of a fixed list of pages as a Hadoop job. The
 * mapper keeps only records whose URL is listed in urls.txt. It inflates and decodes the stored
 * page and parses it with TagSoup into a title, tags and metas. It then emits the lowercased URL
 * with an eight-field tab-separated value whose first field, pcua or wapua, comes from the input
 * directory name. The reducer keeps the latest crawl per UA kind. When both kinds are present, it
 * writes edit distances between their tags and between their metas, plus flags for NULL metas,
 * wap-only errors and wap-only redirects.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.web.selector.wapcoverage.PageSimilarityCalculator;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;

public class AdaptionDetailPageMiner extends Configured implements Tool {
    private static class ScanMapper extends
            Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {
        /* 临时变量，提高效率 */
        Text url = new Text();
        Text val = new Text();
        Text title = new Text();
        Text title_parser = new Text();
        Text page_size = new Text();

        private CodepageDetectorProxy codepageDetectorProxy;
        private Parser parser;
        private HtmlContentHandler htmlContentHandler;
        /**
         * Parses Fetch-Time values given as English weekday, month name, day, time and year. A
         * value in any other layout ends in the ParseException branch below.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        /**
         * URLs to keep, loaded once per task in setup and matched exactly and case-sensitively
         * against each record's URL.
         */
        HashSet<String> urls;

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {

            FileSplit fs = (FileSplit) context.getInputSplit();
            System.out.println(fs.getPath());

	    codepageDetectorProxy = CodepageDetectorProxy.getInstance();
	    codepageDetectorProxy.add(new ByteOrderMarkDetector());
	    codepageDetectorProxy.add(JChardetFacade.getInstance());
            parser = new Parser();
            htmlContentHandler = new HtmlContentHandler();
            parser.setContentHandler(htmlContentHandler);
            urls = new HashSet<String>();
            // urls.txt is read from the task's working directory, with each line trimmed before it
            // is stored. A missing file fails setup and so the task.
            BufferedReader reader = new BufferedReader(new FileReader(new File("urls.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                urls.add(line.trim());
            }
            reader.close();
        }

        @Override
        protected void map(ImmutableBytesWritable key, OriginPageWritable value,
                Context context) throws IOException, InterruptedException {
            title.clear();
            title_parser.clear();

            if (null == key) {
                context.getCounter("SCANNER", "NullKey").increment(1);
                return;
            }
            if (null == value) {
                context.getCounter("SCANNER", "NullValue").increment(1);
                return;
            }
            // The set is checked against the URL as stored, before the lowercasing applied to the
            // output key.
            url = value.url;
            if (!urls.contains(url.toString())) {
                return;
            }
            // A fresh handler per record keeps the title, tags and metas of a previous page out of
            // this one.
            htmlContentHandler = new HtmlContentHandler();
            parser.setContentHandler(htmlContentHandler);

            String error_reason = "";
            if (value.body.getLength() > 0) {
                int rc = 0;
                try {
                    Inflater decompresser = new Inflater();
                    // rc: 1 = page too large, 2 = page not fully inflated
                    OriginPageWritable.Attribute originSizeAttr = value
                            .getAttribute("Original-Size");
                    // Without Original-Size no buffer size is known, so the record takes the error
                    // path with rc 0 and page size 0.
                    if (originSizeAttr == null) {
                        page_size.set("0");
                        throw new IOException("NULL Original-Size");
                    } else {
                        page_size.set(originSizeAttr.val.toString());
                    }
                    int originalSize = Integer.parseInt(originSizeAttr.val
                            .toString());
                    // The limit is 4 MiB (4,194,304 bytes); a larger page is never inflated.
                    if (originalSize > 4 * 1024 * 1024) {
                        rc = 1;
                        throw new Exception("error");
                    }

                    decompresser.setInput(value.body.get(),
                            value.body.getOffset(), value.body.getLength());
                    // The buffer is exactly the declared size, so a short compressed stream makes
                    // inflate return less and triggers rc 2.
                    byte[] output = new byte[originalSize];
                    int resultLength = decompresser.inflate(output);
                    if (resultLength != originalSize) {
                        rc = 2;
                        throw new Exception("error");
                    }
                    decompresser.end();

		    ByteArrayInputStream in = new ByteArrayInputStream(output);
		    Charset charset = codepageDetectorProxy.detectCodepage(in, 50000);
		    String htmlPage = new String(output, 0, resultLength,
							  charset);
		    // Either marker phrase in the page sets error_reason to 1, which the reducer treats as
		    // an error on that side. The value stays 1 even if parsing fails afterwards.
		    if (htmlPage.indexOf("您访问的页面无手机页面") >= 0 || htmlPage.indexOf("Your phone to access the page without the page") >= 0) {
                        context.getCounter("Monitor", "no mobile version").increment(1);
                        error_reason = "1";
                    }
                    parser.parse(new InputSource(new StringReader(htmlPage)));
                    title_parser.set(htmlContentHandler.title.toString().trim());
                } catch (Throwable e) {
                    title_parser.set("___ERROR___:" + rc);
                    context.getCounter("SCANNER", "ErrorContent:" + rc)
                            .increment(1);
                }
            } else {
                // With an empty body nothing is parsed, so title_parser stays cleared and is
                // written as NULL further down.
                title.set("NULL");
            }

            OriginPageWritable.Attribute fetchTimeAttr = value
                    .getAttribute("Fetch-Time");
            // Records lacking a fetch time, or carrying any Error-Reason, produce no output.
            if (fetchTimeAttr == null) {
                return;
            }
            String err_reason = "";
            OriginPageWritable.Attribute errorCodeAttr = value
                    .getAttribute("Error-Reason");
            if (errorCodeAttr != null) {
                err_reason = "Error-Reason: " + errorCodeAttr.val;
                return;
            }

	    // The UA kind comes from the split file's parent directory: a path ending in pcua means a
	    // pc crawl, and anything else a wap crawl.
	    String path = ((FileSplit)context.getInputSplit()).getPath().getParent().toString();
            String ua = "";
	    if (path.endsWith("pcua")) {
                ua = "pcua";
	    } else {
                ua = "wapua";
                OriginPageWritable.Attribute crawl_ua = value.getAttribute("User-Agent");
                // Wap crawls made with either of these User-Agent markers are counted and dropped.
                if (crawl_ua != null && crawl_ua.val.toString().indexOf("Android") >=0) {
                    context.getCounter("Monitor", "wap android ua").increment(1);
                    return;
                }
                if (crawl_ua != null && crawl_ua.val.toString().indexOf("Sogou mobile spider") >= 0) {
                    context.getCounter("Monitor", "sogou mobile spider ua").increment(1);
                    return;
                }
	    }

            try {
                Date date = format.parse(fetchTimeAttr.val.toString());
                if(title_parser.getLength()==0)
                    title_parser.set("NULL");
                // Tags and metas come from this page's parse; when this page was not parsed they
                // are empty.
                String tags = htmlContentHandler.tags.toString();
                if (tags.length()==0) {
                    tags = "NULL";
                }
                String metas = htmlContentHandler.metas.toString();
                if (metas.length()==0) {
                    metas = "NULL";
                }

                if (error_reason.length()==0) {
                    error_reason = "0";
                }
                String has_redirect = "0";
                OriginPageWritable.Attribute redirected_url = value.getAttribute("Final-Redirect");
                if(redirected_url != null){
                    has_redirect = "1";
                }

                // The reducer depends on this field order: 0 ua, 1 page size, 2 fetch time in
                // epoch milliseconds, 3 title, 4 tags, 5 metas, 6 error_reason (0 or 1), 7
                // redirect flag (1 when Final-Redirect exists).
                val.set(ua + "\t" + page_size + "\t" + date.getTime() + "\t" + title_parser
                                + "\t" + tags + "\t" + metas + "\t"
                                + error_reason + "\t" + has_redirect);
                // Lowercasing lets pc and wap crawls of URLs that differ only in case meet in one
                // reduce call.
                context.write(new Text(url.toString().toLowerCase()), val);
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable fetch time is counted and the record is dropped.
                context.getCounter("SCANNER", "ErrorContent:invalid_date")
                        .increment(1);
            }
        }
    }

    private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
        public void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            HashMap<String, String> ua2info = new HashMap<String, String>();
            // Per UA kind only the record with the largest fetch time survives, and on equal times
            // the first one seen stays. For example, wapua records at 100 then 200 keep the one at
            // 200.
            for (Text val : values) {
                String[] segs = val.toString().split("\t");
                String ua = segs[0];
                if (ua2info.containsKey(ua)) {
                    String info = ua2info.get(ua);
                    String[] segs2 = info.split("\t");
                    long crawl_time = new Long(segs[2]);
                    long crawl_time2 = new Long(segs2[2]);
                    if (crawl_time2 < crawl_time) {
                         ua2info.put(ua, val.toString());
                    }
                } else {
                    ua2info.put(ua, val.toString());
                }
            }

            String pc_tags = "";
            String wap_tags = "";
	    String pc_metas = "";
	    String wap_metas = "";
            String pc_error_reason = "";
            String wap_error_reason = "";
            String pc_has_redirect = "";
            String wap_has_redirect = "";
            if (ua2info.containsKey("pcua")) {
                String[] segs = ua2info.get("pcua").split("\t");
                pc_tags = segs[4];
		pc_metas = segs[5];
                pc_error_reason = segs[6];
                pc_has_redirect = segs[7];
            }
            if (ua2info.containsKey("wapua")) {
                String[] segs = ua2info.get("wapua").split("\t");
                wap_tags = segs[4];
		wap_metas = segs[5];
                wap_error_reason = segs[6];
                wap_has_redirect = segs[7];
            }
            // Output requires both UA kinds; a kind with no record leaves its tags empty.
            if (pc_tags.length() > 0 && wap_tags.length() > 0) {
                Double d1 = PageSimilarityCalculator.minEditDistance(pc_tags, wap_tags);
                Double d2 = PageSimilarityCalculator.minEditDistance(pc_metas, wap_metas);
                // Bit flags: 1 when pc metas are NULL and 2 when wap metas are NULL, so both NULL
                // gives 3.
                int page_character = 0;
                if (pc_metas.equals("NULL")) {
                    page_character += 1;
                }
                if (wap_metas.equals("NULL")) {
                    page_character += 2;
                }
                int wap_is_error = 0;
                // Set only when the wap copy has a nonzero error_reason and the pc copy has 0.
                if (!wap_error_reason.equals("0") && pc_error_reason.equals("0")) {
                    wap_is_error = 1;
                }
                int wap_is_redirect = 0;
                // Set only when the wap crawl redirected and the pc crawl did not.
                if (pc_has_redirect.equals("0") && wap_has_redirect.equals("1")) {
                    wap_is_redirect = 1;
                }
                // Five columns follow the URL: tag distance, meta distance, meta flags, wap error
                // and wap redirect.
                context.write(key, new Text(d1.toString() + "\t" + d2.toString() + "\t" + page_character + "\t" + wap_is_error + "\t" + wap_is_redirect));
            }
        }
    }

    public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "AdaptionDetailPageMiner");
        job.setJarByClass(getClass());
        job.setMapperClass(ScanMapper.class);
        job.setReducerClass(ScanReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setInputFormatClass(OriginPageInputFormatV3.class);
        job.setOutputFormatClass(GBKOutputFormat.class);
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new AdaptionDetailPageMiner();
        System.exit(ToolRunner.run(tool, args));
    }
}
