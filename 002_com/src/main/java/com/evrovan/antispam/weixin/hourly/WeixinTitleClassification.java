/*
 * Reads tab-separated article lines and writes a tagged line for each title that one of three
 * rules flags, keyed by the inner URL in the second field. Two rules take the top prediction of a
 * bigram text classifier. The third counts how often the strings in rule.txt occur in the title.
 * setup loads the model, category list and rule strings from the task's working directory before
 * any map call. A title can trigger more than one rule, giving one output line per rule.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.thunlp.text.classifiers.BasicTextClassifier;
import org.thunlp.text.classifiers.ClassifyResult;
import org.thunlp.text.classifiers.LinearBigramChineseTextClassifier;

public class WeixinTitleClassification extends Configured implements Tool {

        private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
              /**
               * Static, so all mapper instances in one JVM share it, and each setup call reloads
               * the categories and model into it.
               */
              public static BasicTextClassifier classifier = new BasicTextClassifier();
              /**
               * Filled from rule.txt in setup; trimming and the set merge duplicate lines.
               */
              HashSet<String> special_chars = new HashSet<String>(); 

              /**
               * Counts non-overlapping occurrences of str1 in str from start onward. For example,
               * "aaaa" with "aa" gives 2, and "aXaXa" with "a" gives 3. After a match at the very
               * end, start equals the length and the loop stops.
               */
              public static int Times(String str,  String str1,  int start)
              { 
                 int count = 0;
                 // an empty pattern would never advance the search position
                 if (str1.isEmpty())
                 {
                      return count;
                 }
                 while( (str.indexOf(str1, start))>=0 && (start<str.length()))
                 { 
                      count++;
                      start=str.indexOf(str1,start)+str1.length();
                 } 
                 return count;
              }

              @Override 
              protected void setup(Context context) throws IOException,
                                InterruptedException {
                      // Relative names resolve against the task's working directory, so these
                      // files must be there when the task starts. The category count is known only
                      // after the list is loaded, which is why the classifier is created after it.
                      classifier.loadCategoryListFromFile("category");   
                      classifier.setTextClassifier(new LinearBigramChineseTextClassifier(classifier.getCategorySize()));
                      classifier.getTextClassifier().loadModel("./");

                      InputStreamReader isr = new InputStreamReader(new FileInputStream("rule.txt"), "utf8");
                      BufferedReader reader = new BufferedReader(isr);
                      String inString = "";
                      while ((inString = reader.readLine()) != null) {
                          // A blank line becomes "" after trimming, and Times counts 0 for it.
                          special_chars.add(inString.trim());
                      }
                      System.out.println("special_chars.size()" + special_chars.size());
              }

              @Override
                      protected void map(Object key, Text value, Context context)
                      throws IOException, InterruptedException {
                            // Decodes only getLength() bytes, because the Text's backing array can
                            // be longer than its content.
                            String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
                            String[] items = line.split("\t");
                            // Lines with fewer than four fields are dropped silently; extra fields
                            // are ignored.
                            if(items.length >= 4)
                            {

                                String url = items[0];
                                String inner_url = items[1];
                                String openid = items[2];
                                String title = items[3];
                                int topN = 3; 
                                // Only the top result is checked below, so it must be the
                                // highest-ranked of the topN returned.
                                ClassifyResult[] newTextResult = classifier.classifyText(items[3], topN);
                                // Label 0 needs probability above 0.8 and a title longer than 39
                                // characters. A 40-character title at 0.85 passes, but the same
                                // title at 39 characters does not.
                                if(newTextResult[0].label == 0 && newTextResult[0].prob > 0.8 &&
                                    title.length() > 39)
                                {
                                    context.write(new Text(inner_url),
                                            new Text(url + "\t" + title + 
                                                "\tbet rule\tlength:" + title.length() + "\tprob:" + newTextResult[0].prob));
                                }

                                // Label 1 uses the same probability bar with a shorter minimum,
                                // more than 33 characters.
                                if(newTextResult[0].label == 1 && newTextResult[0].prob > 0.8 &&
                                    title.length() > 33)
                                {
                                    context.write(new Text(inner_url),
                                            new Text(url + "\t" + title + 
                                                "\tsex rule\tlength:" + title.length() + "\tprob:" + newTextResult[0].prob));
                                }

                                int times = 0;
                                boolean Stuffing = false;
                                // Sums the occurrences of every rule string. For example, a
                                // 20-character title with four of one listed string and two of
                                // another gives 6, which meets the threshold below.
                                for(String s : special_chars)
                                {
                                    times += Times(title, s, 0);
                                }
                                
                                if(times >= 6)
                                {
                                    Stuffing = true;
                                }
                                
                                // Both the minimum length of 17 and at least 6 counted occurrences
                                // are required.
                                if(title.length() >= 17 && Stuffing)
                                {
                                    context.write(new Text(inner_url),
                                            new Text(url + "\t" + title + 
                                                "\t stuff rule\tlength:" + title.length() + "\tchar num:" + times));
                                }
                            }
                      }

              @Override
              protected void cleanup(Context context) throws IOException,
                                InterruptedException {
                      super.cleanup(context);
              }

        }

        private static class ParseReducer extends
                Reducer<Text, Text, Text, Text> {

              /**
               * The empty body means grouped values are consumed and nothing is written.
               */
              @Override
              protected void reduce(Text key, Iterable<Text> values,
                              Context context) throws IOException, InterruptedException {
              }
        }

        public static void main(String[] args) throws Exception {
                int ret = ToolRunner.run(new WeixinTitleClassification(), args);
                System.exit(ret);
        }

        public int run(String[] args) throws Exception {
                // ToolRunner has already removed generic options such as -files, so args holds
                // only input paths, the output path and the reducer count.
                if (args.length < 3) {
                        System.out
                                        .println("./WeixinTitleClassification -files <input> <output> <reducetasks> ");
                        System.out.println(Arrays.toString(args));
                        System.exit(1);
                }

                // All but the last two arguments are input paths. For example, {a, b, out, 5}
                // gives inputs a and b, output out and 5 reducers.
                Path[] inputPaths = new Path[args.length - 2];
                for (int i = 0; i < inputPaths.length; i++) {
                        inputPaths[i] = new Path(args[i]);
                }
                String to = args[args.length - 2];
                int numReduceTasks = Integer.parseInt(args[args.length - 1]);

                Configuration conf = getConf();
                Job job = new Job(conf);

                job.setJobName("WeixinTitleClassification");
                job.setJarByClass(WeixinTitleClassification.class);

                job.setMapperClass(ParseMapper.class);
                job.setMapOutputKeyClass(Text.class);
                job.setMapOutputValueClass(Text.class);

                job.setReducerClass(ParseReducer.class);
                job.setOutputKeyClass(Text.class);
                job.setOutputValueClass(Text.class);

                job.setNumReduceTasks(numReduceTasks);

                // Set on the job's own configuration, because the Job copied conf when it was
                // created.
                job.getConfiguration().set("mapred.output.compress", "true");
                job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
                job.getConfiguration().set("mapred.output.compression.codec",
                                "com.hadoop.compression.lzo.LzopCodec");

                FileInputFormat.setInputPaths(job, inputPaths);
                FileOutputFormat.setOutputPath(job, new Path(to));

                boolean success = job.waitForCompletion(true);
                return success ? 0 : 2;
        }

}
