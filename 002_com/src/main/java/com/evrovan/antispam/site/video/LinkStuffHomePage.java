/*
 * Runs a Hadoop job that computes link and keyword features for crawled pages and writes them per
 * domain for site home pages only. Each map call parses one stored page on a single worker thread
 * with a two-second limit. It then computes the largest group of same-domain links under one
 * parent, plus four dictionary checks on the title, the navigation blocks, the footer and the
 * title again. Dictionaries are loaded into prefix tries in setup, from four GBK files whose paths
 * run puts in the configuration. Only pages whose URL is a bare site root are written. The reducer
 * passes every value through unchanged, grouped by domain.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;
import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;
import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkStuffHomePage extends Configured implements Tool {
  static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
  /**
   * Matches dot-separated digit groups such as 10.0.0.1.
   */
  static Pattern ip_pattern = Pattern.compile("(\\d+\\.)+\\d+");
  public static void main(String[] args) throws Exception {
    int status = ToolRunner.run(new LinkStuffHomePage(), args);
    System.exit(status);
  }

  @Override
  public int run(String[] args) throws Exception {
    // The input, output and reducer count are read from the end of the argument list, so earlier
    // arguments are ignored; fewer than three exits with status 1.
    if (args.length < 3) {
      System.err.println("./LinkStuffHomePage -files <configure> <urls> <result> <#task>");
      System.exit(1);
    }

    Configuration conf = getConf();
    // These relative paths are opened in each map task's working directory, so the four dictionary
    // files must be present there, for example shipped with -files.
    conf.set("title","./title.conf");
    conf.set("foot_nonu", "./foot_nonu.conf");
    conf.set("foot_verb", "./foot_verb.conf");
    conf.set("title_fake", "./title_fake.conf");

    Path input = new Path(args[args.length - 3]);
    Path output = new Path(args[args.length - 2]);
    int numTasks = Integer.parseInt(args[args.length - 1]);

    Job job = new Job(conf, "LinkStuffHomePage");
    job.setJarByClass(LinkStuffHomePage.class);
    job.setMapperClass(DumpMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setReducerClass(DumpReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    // Sets the number of reduce tasks, and so the number of output part files.
    job.setNumReduceTasks(numTasks);

    job.setInputFormatClass(OffsumPageInputFormatV3.class);

    OffsumPageInputFormatV3.setInputPaths(job, new Path[] { input });
    FileOutputFormat.setOutputPath(job, output);

    boolean succeed = job.waitForCompletion(true);
    // Returns 0 on success and 2 on job failure, and main passes the value to System.exit.
    return succeed ? 0 : 2;

  }

  public static class DumpMapper extends
  Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
    static int numReducers;
    /**
     * Reused for every output record; context.write serialises their current contents, so the next
     * call may overwrite them.
     */
    static Text keyText = new Text();
    static Text valueText = new Text();
    /**
     * Holds the current record so the anonymous Callable can read it on the worker thread; it is
     * set just before the task is submitted.
     */
    static OffsumPageWritableV3 offsumPage; 

    /**
     * Title, navigation and footer dictionaries; each holds every non-blank line of its file as a
     * key, untrimmed, with an empty value.
     */
    private Trie<String> title_trie = new PrefixTrie<String>();
    private Trie<String> foot_nonu_trie = new PrefixTrie<String>();
    private Trie<String> foot_verb_trie = new PrefixTrie<String>();
    private Trie<String> title_fake_trie = new PrefixTrie<String>();
    
    /**
     * Single worker that runs page parsing; it is replaced after every record, so a parse that
     * overran its limit cannot hold up the next one.
     */
    private ExecutorService executor;

    @Override
    protected void setup(Context context) throws IOException,
    InterruptedException {
      super.setup(context);
      
      executor = Executors.newSingleThreadExecutor();

            //load title
            InputStreamReader isr = new InputStreamReader(new FileInputStream(context.getConfiguration().
                    get("title")), Charset.forName("GBK"));
            // Each dictionary is read as GBK from the path stored under its configuration key;
            // blank lines are skipped, but other lines keep their surrounding whitespace.
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
              if (line.trim().length() > 0) {
                title_trie.put(line, "");
              }
            }
            br.close();
            isr.close();
            
            //load foot_nonu
            isr = new InputStreamReader(new FileInputStream(context.getConfiguration().
                    get("foot_nonu")), Charset.forName("GBK"));
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
              if (line.trim().length() > 0) {
                foot_nonu_trie.put(line, "");
              }
            }
            br.close();
            isr.close();
            
            //load foot_verb
            isr = new InputStreamReader(new FileInputStream(context.getConfiguration().
                    get("foot_verb")), Charset.forName("GBK"));
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
              if (line.trim().length() > 0) {
                foot_verb_trie.put(line, "");
              }
            }
            br.close();
            isr.close();
            
            //load_title_fake
            isr = new InputStreamReader(new FileInputStream(context.getConfiguration().
                    get("title_fake")), Charset.forName("GBK"));
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
              if (line.trim().length() > 0) {
                title_fake_trie.put(line, "");
              }
            }
            br.close();
            isr.close();
    }

    @Override
    protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value,
        Context context) throws IOException, InterruptedException {
      Counter counter = null;
      Counter counter1 = null;
      Counter counter2 = null;
      Counter counter_test_1 = null;
      Counter counter_test_2 = null;
      Counter counter_test_3 = null;
      Counter counter_test_4 = null;
      Counter counter_test_5 = null;
      
      // The "dump offsum pages" counter is bumped for every map call, including null values that
      // return right after.
      counter = context.getCounter("LinkStuffingJudge", "dump offsum pages");
      counter1 = context.getCounter("LinkStuffingJudge", "judge link stuffing pages");
      counter2 = context.getCounter("LinkStuffingJudge", "jsoup parse timeout");
      counter_test_1 = context.getCounter("LinkStuffingJudge", "test line 1 ");
      counter_test_2 = context.getCounter("LinkStuffingJudge", "test line 2 ");
      counter_test_3 = context.getCounter("LinkStuffingJudge", "test line 3 ");
      counter_test_4 = context.getCounter("LinkStuffingJudge", "test line 4 ");
      counter_test_5 = context.getCounter("LinkStuffingJudge", "test line 5 ");
      
      counter.increment(1);
      
      if (value == null) { 
        return;
      }
      
      offsumPage = value;
      try {
        // parse the page on a worker thread so a slow parse can be abandoned
        FutureTask<Page> future = new FutureTask<Page>(
                new Callable<Page>() {
                    public Page call() throws Exception {
                        return offsumPage.toPage();
                    }
                });
        
        executor.execute(future);

        Page page = null;
        try{
          // Waits at most two seconds for the parse; on any of the three failures page stays null
          // and the record produces no output.
          page = future.get(2000, TimeUnit.MILLISECONDS);
        }catch (InterruptedException e1){
          future.cancel(true);
          counter_test_4.increment(1);
        } catch (ExecutionException e1){
          future.cancel(true);
          counter_test_5.increment(1);
        } catch (TimeoutException e1){
          String url = value.url;
          // On timeout the URL is appended, tab-separated, to the error_url setting in this task's
          // configuration; when the key was unset, the string starts with the text null.
          String error=context.getConfiguration().get("error_url");
          error=error+"\t"+url;
          context.getConfiguration().set("error_url", error);
          counter2.increment(1);

          future.cancel(true);
        }finally{
          // Runs however the wait ended: shutdownNow interrupts a still-running parse, and a fresh
          // executor is made, so a stuck parse is abandoned rather than left ahead of the next
          // record.
          executor.shutdownNow();
          executor = Executors.newSingleThreadExecutor();
        }
        // Test counters trace progress: 1 counts records past the parse attempt, 2 those with a
        // parsed page, and 3 those whose features were computed.
        counter_test_1.increment(1);
        if(page != null) {
          counter_test_2.increment(1);
          
          Document doc =page.getDocument();
          
          // Features are computed for every parsed page, though only home pages are written below.
          int big=judgeBigLiNum(doc,WebUtils.domainOf(page.getUrl()));
          int title=0;
          int menu=0;
          int foot=0;
          int company=0;
          if(judgeFoot(doc,foot_nonu_trie,foot_verb_trie)) foot=1;
          if(judgeTitle(doc,title_trie)) title=1;
          if(judgeMenu(doc,title_trie)) menu=1;
          if(judgeCompany(doc,title_fake_trie)) company=1;

          counter_test_3.increment(1);
          keyText.set(WebUtils.domainOf(page.getUrl()));
          // Value layout: the largest same-domain link group, then 0/1 flags for title, menu,
          // footer and company hits.
          valueText.set(String.valueOf(big)
              +"\t"+String.valueOf(title) 
              +"\t"+String.valueOf(menu) 
              +"\t"+String.valueOf(foot)
              +"\t"+String.valueOf(company)
              );
          // Only the bare root URL of a domain is written; other pages only show up in the
          // counters.
          if(isHomePage(page.getUrl())){
                counter1.increment(1);
                context.write(keyText, valueText);
           }
        }
      }catch (Exception e) {
        e.printStackTrace();
      }
    }
    @Override
    protected void cleanup(Context context) throws IOException,
    InterruptedException {
      // Interrupts any parse still running in the last executor made by map.
      executor.shutdownNow();
    }
  }

  public static class DumpReducer extends
  Reducer<Text, Text, Text, Text> {
    @Override
    protected void setup(Context context) throws IOException,
    InterruptedException {
      super.setup(context);
    }
    @Override
    protected void reduce(Text key, Iterable<Text> values,
        Context context)
    throws IOException, InterruptedException {
      // Identity reduce: every value is written under its domain, so a domain seen more than once
      // yields several lines.
      for (Text value : values) {
        context.write(key, value);
      }
    }
    @Override
    protected void cleanup(Context context) throws IOException,
    InterruptedException {
      super.cleanup(context);
    }
  }

    // true if the first href under the element stays on the given domain
    private static boolean findHrefNode(Element e,String domain){
      Element el;
      Elements childrens = e.children();
      if (childrens == null){
        return false;
      }
      // getElementsByAttribute searches the element itself and then its descendants in document
      // order, so for an a element its own href is the one checked.
      childrens = e.getElementsByAttribute("href");
      Iterator iterator = childrens.iterator();   
      if (iterator.hasNext()) {
        el = (Element) iterator.next();
        String href=el.attr("href");
        // A relative href counts as on-domain; only an absolute http or https link whose domainOf
        // differs from the given domain returns false. For example, "/about" gives true whatever
        // domainOf returns.
        if(!WebUtils.domainOf(href).equalsIgnoreCase(domain) && (href.startsWith("http://") || href.startsWith("https://"))){
          return false;
        }else{
          return true;
        }
      }
      return false;
    }
    
    /**
     * True when the trie finds a dictionary entry in the page title; the code treats a returned
     * entry with an empty key as no match.
     */
    private static boolean judgeTitle(Document doc,Trie<String> titleTrie){
      StringBuffer title = new StringBuffer();
      title.append(doc.title());
      Map.Entry<String,String> hitWord= titleTrie.find(title.toString());
      if(!hitWord.getKey().equals("")){
        return true;
      }
      return false;
    }
    
    /**
     * Joins the text of navigation-like blocks (nav elements, .nav, .menu, and divs whose class
     * starts or id ends with nav) and searches it with the title dictionary. A page with no such
     * blocks searches an empty string.
     */
    private static boolean judgeMenu(Document doc,Trie<String> titleTrie){
      StringBuffer menu = new StringBuffer();
      Elements el = doc.select("div.nav,div.menu,ul.nav,nav,div[class^=nav],div[id$=nav]");
      if(el !=null)
      for(Element e:el){
        menu.append(e.text());
      }
      Map.Entry<String,String> hitWord= titleTrie.find(menu.toString());
      if(!hitWord.getKey().equals("")){
        return true;
      }
      return false;
    }

    
    /**
     * Same title search as judgeTitle, but against the title_fake dictionary; it feeds the company
     * flag.
     */
    private static boolean judgeCompany(Document doc,Trie<String> fakeTrie){
      StringBuffer title = new StringBuffer();
      title.append(doc.title());
      Map.Entry<String,String> hitWord= fakeTrie.find(title.toString());
      if(!hitWord.getKey().equals("")){
        return true;
      }
      return false;
    }
    
    private static boolean judgeFoot(Document doc,Trie<String> footNonuTrie,Trie<String> footVerbTrie){
      StringBuffer foot = new StringBuffer();
      Elements el= doc.select(".copyright,.footer,.foot,#copyright,#footer,#foot,[^id=foot],[^id=footer],[^id=copyright],div[id^=footer]");
      for(Element e:el){
        foot.append(e.text());
      }
      Map.Entry<String,String> hitNonu= footNonuTrie.find(foot.toString());
      Map.Entry<String,String> hitVerb= footVerbTrie.find(foot.toString());
      if(!hitNonu.getKey().equals("") && !hitVerb.getKey().equals("")){
          return true;
      }
      return false;
    }
    /**
     * Returns the largest count of same-domain links found under one parent, scanning li, then dd,
     * then a elements in document order with findHrefNode. Worked example: a ul of three on-site
     * li gives counts 1, 2, 3 and big 3. The a elements inside them each sit under a different li,
     * so their counts never pass 1 and big stays 3.
     */
    private static int judgeBigLiNum(Document doc,String domain){
        int count = 0;
        int big = 0;
        boolean re;
        Element parent=null;
        Element current=null;
        Elements el = doc.getElementsByTag("li");  
        // Keyed by object identity; it lets an li list resume its count when nested lists
        // interrupt its items, which the dd and a passes do not do.
        Map<Element,Integer> liCounts = new IdentityHashMap<Element,Integer>();
        for(Element e:el){
          re = findHrefNode(e,domain);
          if(e.parent()!=current){
            current = e.parent();
            count = liCounts.containsKey(current) ? liCounts.get(current) : 0;
          }
          if(re){
            count++;
            liCounts.put(current, count);
          }
          // big follows the record-holding parent: a different parent takes over only with a
          // higher count, while later items under the current holder overwrite big with their
          // running count.
          if(e.parent()!=parent &&count>big){
            big=count;
            parent=e.parent();
          }else if(e.parent()==parent){
            big=count;
          }
        }
        // current and count are reset, but parent and big carry over, so the dd and a passes must
        // beat the li result to change it.
        count=0;
        current=null;
        el = doc.getElementsByTag("dd");  
        for(Element e:el){
          re = findHrefNode(e,domain);
          if(e.parent()!=current){
            current = e.parent();
            count=0;
          }
          if(re){
            count++;
          }
          if(e.parent()!=parent &&count>big){
            big=count;
            parent=e.parent();
          }else if(e.parent()==parent){
            big=count;
          }
        }
        count=0;
        current=null;
        el = doc.getElementsByTag("a");  
        for(Element e:el){
          re = findHrefNode(e,domain);
          if(e.parent()!=current){
            current = e.parent();
            count=0;
          }
          if(re){
            count++;
          }
          if(e.parent()!=parent &&count>big){
            big=count;
            parent=e.parent();
          }else if(e.parent()==parent){
            big=count;
          }
        }
        return big;
    }

    private static boolean isHomePage(String url){
      String domain = WebUtils.domainOf(url);
      String homepage = new String("http://");
      if(url.equalsIgnoreCase(homepage+"www."+domain+"/")||
         url.equalsIgnoreCase(homepage+domain+"/")){
        return true;
      }else
      return false;
    }
}
