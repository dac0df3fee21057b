/*
 * Runs a Hadoop MapReduce job that turns crawled page records into URL-keyed feature lines. run
 * attaches every input directory to the mapper and uses a pass-through reduce. Each map task
 * builds one extractor in setup. For each record, getHtml inflates the snapshot, picks a charset
 * and splits headers from HTML, and map hands that HTML to the extractor and writes the URL with
 * the tab-joined feature text.
 */
package com.evrovan.antispam.lowquality.dwarf;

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

public class dwarfPage extends Configured implements Tool {

    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new dwarfPage(), args);
        System.exit(status);
    }

    /**
     * Expects three positional arguments. Each can be overridden by the configuration property of
     * the same name, such as -D reduceNumber=10 parsed by ToolRunner, and the property wins over
     * the argument.
     */
    public int run(String[] args) throws Exception {
        // With fewer than three arguments it prints usage and exits the process with status 1
        // rather than returning.
        if (args.length < 3) {
            System.err.println("./dwarfPage <inputDirs> <outputDir> <reduceNumber>");
            System.exit(1);
        }
        Configuration conf = getConf();
        Job job = Job.getInstance(conf);
        job.setJobName(this.getClass().getName());
        job.setJarByClass(this.getClass());

        int argIndex = 0;
        String inputDirs = args[argIndex++];
        inputDirs = conf.get("inputDirs", inputDirs);
        // Directories are comma-separated, and blank entries such as the gap in "a,,b" are
        // skipped. Every kept path uses the same input format and mapper.
        String inputPathes[] = inputDirs.split(",");
        for (String inputPath : inputPathes) {
            if (!inputPath.trim().isEmpty()) {
                MultipleInputs.addInputPath(job, new Path(inputPath), OffsumPageInputFormatV3.class, dwarftPageFeatureMapper.class);
            }
        }

        String outputDir = args[argIndex++];
        outputDir = conf.get("outputDir", outputDir);
        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);

        int reduceNumber = Integer.parseInt(args[argIndex++]);
        reduceNumber = conf.getInt("reduceNumber", reduceNumber);
        job.setNumReduceTasks(reduceNumber);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        // The base Reducer writes each key and value through unchanged, so the output has one line
        // per emitted feature, sorted by URL within each reducer.
        job.setReducerClass(Reducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return succeed ? 0 : 2;
    }

    public static class dwarftPageFeatureMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {

        private static Text keyText = null;
        private static Text valueText = null;
        private Page page = null;

        FeatureExtractor extractor;


        /**
         * One extractor is created and initialised per map task, not per record, so its setup cost
         * is paid once and its parser is reused across pages.
         */
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            extractor = new dwarftPageFeatureExtractor();
            extractor.init(context.getConfiguration());
        }

        @Override
        protected void map(ImmutableBytesWritable key,
                           OffsumPageWritableV3 value,
                           Context context) throws IOException, InterruptedException {

            // A null record only increments the broken-input counter. Every other record counts as
            // valid, even if later steps drop it.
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
            // Null HTML is only counted and extraction still runs. extract then returns null,
            // because StringReader rejects null and the exception is caught, so nothing is
            // written.
            if (htmlPage == null) {
                Counter brokenHtmlCounter = context.getCounter("UserCounter", "Broken Html Page");
                brokenHtmlCounter.increment(1);
            }
            keyText = new Text();
            keyText.set(value.url);
            Feature feature = extractor.extract(htmlPage);
            // Writes only when the extractor returns a feature whose item list is non-null and
            // non-empty; otherwise the record yields no output.
            if (feature != null && feature.getItems() != null && feature.getItems().size() > 0) {
                valueText = new Text();
                valueText.set(feature.getFeature());
                context.write(keyText, valueText);
            }
        }


        /**
         * Builds a Page from the record's URL and crawler attributes, then decodes each content
         * item of type snapshot; each further snapshot calls setHtml again.
         */
        protected Page getHtml(OffsumPageWritableV3 offsumPage) {
            Page page = new Page();
            page.setUrl(offsumPage.url);
            page.setSpiderHeaders(offsumPage.attributes.toArray(new String[offsumPage.attributes.size()]));
            for (OffsumPageWritableV3.ContentItem ci : offsumPage.contentItems) {
                if (!ci.type.equals("snapshot")) {
                    continue;
                }

                // A snapshot over 3,000,000 uncompressed bytes drops the whole record by returning
                // null, which map skips without counting.
                if (ci.originalSize > 3000000) {
                    return null;
                }

                byte[] output = new byte[ci.originalSize];
                Inflater decompresser = new Inflater();
                decompresser.setInput(ci.content);
                int resultLength;
                try {
                    // The buffer is sized to the recorded original size, and only the resultLength
                    // bytes actually inflated are decoded later. Corrupt zlib data returns null.
                    resultLength = decompresser.inflate(output);
                } catch (DataFormatException e) {
                    e.printStackTrace();
                    return null;
                }
                decompresser.end();

                String charset = "gbk";
                // The charset is sniffed from at most the first 2000 bytes, decoded with the
                // platform default charset and lowercased, so "Charset=UTF-8" matches as well.
                final String headers = new String(output, 0, 2000 <= output.length ? 2000 : output.length).toLowerCase();
                final String lines[] = headers.split("\r\n|\n");
                // Accepts charset= with an optional double or single quote. The first line whose
                // name Java supports wins; otherwise gbk stays. For example, "content-type:
                // text/html; charset=utf-8" selects utf-8.
                Pattern charsetPattern = Pattern.compile("charset=(?:\"|'|)([a-zA-Z0-9][a-zA-Z0-9\\.:_-]*)");
                for (String line : lines) {
                    Matcher matcher = charsetPattern.matcher(line);
                    if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                        charset = matcher.group(1);
                        break;
                    }
                }

                String snapshot = new String(output, 0, resultLength, Charset.forName(charset));
                // The first blank line separates HTTP headers from the body. index + 4 skips the
                // four characters of \r\n\r\n, so the HTML starts right after them; with no blank
                // line the whole snapshot becomes HTML.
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
