/*
 * Runs a Hadoop MapReduce job that emits, for each crawled page, its URL and the short visible
 * texts that match a keyword list. run attaches the input directories to the mapper and uses a
 * pass-through reduce. setup loads NonConsumableFeatureExtractor once per task. map then calls
 * getHtml to inflate and decode the snapshot, passes the HTML to the extractor and writes the
 * tab-joined matches.
 */
package com.evrovan.antispam.lowquality.nonsumable;

import com.evrovan.antispam.lowquality.Feature;
import com.evrovan.antispam.lowquality.FeatureExtractor;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class NonComsumablePage extends Configured implements Tool {

    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new NonComsumablePage(), args);
        System.exit(status);
    }

    /**
     * Takes inputDirs, outputDir and reduceNumber positionally, and a configuration property of
     * the same name overrides each one. It returns 0 when the job succeeds and 2 when it fails.
     */
    public int run(String[] args) throws Exception {
        // With fewer than three arguments it prints usage and exits the process with status 1.
        if (args.length < 3) {
            System.err.println("./NonComsumablePage <inputDirs> <outputDir> <reduceNumber>");
            System.exit(1);
        }
        Configuration conf = getConf();
        Job job = Job.getInstance(conf);
        job.setJobName(this.getClass().getName());
        job.setJarByClass(this.getClass());

        int argIndex = 0;
        String inputDirs = args[argIndex++];
        inputDirs = conf.get("inputDirs", inputDirs);
        // A comma-separated list in which empty or blank entries are ignored, so "a, ,b" adds two
        // paths.
        String inputPathes[] = inputDirs.split(",");
        for (String inputPath : inputPathes) {
            if (!inputPath.trim().isEmpty()) {
                MultipleInputs.addInputPath(job, new Path(inputPath), OffsumPageInputFormatV3.class, NonComsumablePageFeatureMapper.class);
            }
        }

        String outputDir = args[argIndex++];
        outputDir = conf.get("outputDir", outputDir);
        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);

        // A non-numeric argument throws NumberFormatException here, before the property override
        // is read.
        int reduceNumber = Integer.parseInt(args[argIndex++]);
        reduceNumber = conf.getInt("reduceNumber", reduceNumber);
        job.setNumReduceTasks(reduceNumber);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        // The base Reducer passes each URL and feature line through unchanged.
        job.setReducerClass(Reducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return succeed ? 0 : 2;
    }

    public static class NonComsumablePageFeatureMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {

        private static Text keyText = null;
        private static Text valueText = null;
        private Page page = null;

        FeatureExtractor extractor;


        /**
         * The keyword file is read once per map task here, so a missing nonconsumable_keywords
         * setting or file fails the task at setup.
         */
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            extractor = new NonConsumableFeatureExtractor();
            extractor.init(context.getConfiguration());
        }

        @Override
        protected void map(ImmutableBytesWritable key,
                           OffsumPageWritableV3 value,
                           Context context) throws IOException, InterruptedException {

            // A null record is counted as broken input and skipped; any other record is counted
            // valid before parsing.
            if (value == null) {
                Counter brokenPageCounter = context.getCounter("UserCounter", "Broken MapInput Page");
                brokenPageCounter.increment(1);
                return;
            } else {
                Counter validPageCounter = context.getCounter("UserCounter", "Valid MapInput Page");
                validPageCounter.increment(1);
            }

            page = null;
            page = getHtml(value);
            if (page == null) {
                return;
            }

            String htmlPage = page.getHtml();
            // Missing HTML is counted but not skipped; extract then catches the exception from
            // StringReader and returns null, so nothing is written.
            if (htmlPage == null) {
                Counter brokenHtmlCounter = context.getCounter("UserCounter", "Broken Html Page");
                brokenHtmlCounter.increment(1);
            }
            keyText = new Text();
            keyText.set(value.url);
            Feature feature = extractor.extract(htmlPage);
            // extract returns null for abnormal or failed pages. Otherwise the items come from
            // NonConsumableFeatureExtractor, which always sets a list, so a page with no keyword
            // hits writes nothing.
            if (feature != null && feature.getItems().size() > 0) {
                valueText = new Text();
                valueText.set(feature.getFeature());
                context.write(keyText, valueText);
            }
        }


        /**
         * Only content items of type snapshot are decoded into the Page; records without one
         * return a Page whose HTML was never set here.
         */
        protected Page getHtml(OffsumPageWritableV3 offsumPage) {
            Page page = new Page();
            page.setUrl(offsumPage.url);
            page.setSpiderHeaders(offsumPage.attributes.toArray(new String[offsumPage.attributes.size()]));
            for (OffsumPageWritableV3.ContentItem ci : offsumPage.contentItems) {
                if (!ci.type.equals("snapshot")) {
                    continue;
                }

                // Snapshots larger than 3,000,000 bytes uncompressed discard the record with null,
                // which map skips silently.
                if (ci.originalSize > 3000000) {
                    return null;
                }

                byte[] output = new byte[ci.originalSize];
                Inflater decompresser = new Inflater();
                decompresser.setInput(ci.content);
                int resultLength;
                try {
                    // Inflates into a buffer of the recorded original size; invalid compressed
                    // data prints the error and discards the record.
                    resultLength = decompresser.inflate(output);
                } catch (DataFormatException e) {
                    e.printStackTrace();
                    return null;
                }
                decompresser.end();

                String charset = "gbk";
                // Charset detection looks at no more than 2000 bytes; a 500-byte snapshot is
                // scanned whole. The text is lowercased so the pattern matches any case.
                final String headers = new String(output, 0, 2000 <= output.length ? 2000 : output.length).toLowerCase();
                final String lines[] = headers.split("\r\n|\n");
                // The name may be quoted with " or ', or not at all, and must be one Java
                // supports. The first match wins, and gbk is used when none matches.
                Pattern charsetPattern = Pattern.compile("charset=(?:\"|'|)([a-zA-Z0-9][a-zA-Z0-9\\.:_-]*)");
                for (String line : lines) {
                    Matcher matcher = charsetPattern.matcher(line);
                    if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                        charset = matcher.group(1);
                        break;
                    }
                }

                String snapshot = new String(output, 0, resultLength, Charset.forName(charset));
                // Splits at the first \r\n\r\n. The text before it becomes response headers split
                // on CRLF or LF, and the text from index + 4 on becomes the HTML.
                int index = snapshot.indexOf("\r\n\r\n");
                if (index >= 0) {
                    page.setHtml(snapshot.substring(index + 4));
                    page.setResponseHeaders(snapshot.substring(0, index).split("\r\n|\n"));
                } else {
                    page.setHtml(snapshot);
                }
            }
            return page;
        }
    }

    public static class NonComsumablePageFeatureReducer extends Reducer<Text, Text, Text, Text> {
    }
}
