/*
 * Builds an HTML report of one host's selector data: the prop value, significance flag, click,
 * view, index and meta counts, fetch statistics and old-heap and old-sent limits for every info
 * index. Check loads the host's infolib, domain, site and site-index libraries through
 * InfoLibLoader and pairs each one with a map of runtime props. CheckResult.toHtmlTable turns each
 * pair into one sortable table. When run as a Hadoop tool, checkAll runs the check for a fixed
 * host, prints the HTML and then each site-index runtime string.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.selector.InfoLibLoader;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 对selector的内部数据做一些checking。这里我们所检查的内容有：
 * 
 * (1) prop数值
 * (2) info指标
 * (3) old heap上限、sent上限等
 * (4) 其他query调度的基础数据 
 * 
 */
public class CheckAllInOne implements Tool {
    /**
     * Set by ToolRunner before run is called; checkAll opens the HBase table with it.
     */
    private Configuration conf;
    
    /**
     * Shared MD5 digest that toHtmlTable uses to derive the site key; if MD5 is unavailable, the
     * stack trace is printed and md stays null.
     */
    static MessageDigest md = null;
    static { 
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Holds one host's libraries, each with its runtime props keyed by info index; Check fills
     * every field, and toHtmlTable reads the site, site-index, domain and infolib pairs.
     */
    public static class CheckResult {
        /** infolib内容 */
        InfoLibrary infolib = null;
        /** infolib运行期数值 */
        Map<Integer, PropBase> infolibRefines = null; 
        
        /** domain级别的信息内容 */
        InfoLibrary domainInfo = null;
        /** domain级别的信息运行期数值 */
        Map<Integer, PropBase> domainRefines = null; 
        
        /** site级别的信息内容 */
        InfoLibrary siteInfo = null;
        /** site级别的信息运行期数值 */
        Map<Integer, PropBase> siteRefines = null;
        
        /** site-index级别的信息运行期数值 */
        Map<Integer, PropBase> siteIndexRefines = null;
        
        /** domain-infolib信息 */
        Map<String, InfoLibrary> domainInfolibs = null;
        
        /** domain-infolib运行期数值 */
        Map<Integer, PropBase> domainInfolibRefines = null;
        
        /**
         * Every index in infolib must have an entry in refines, and so must every index collected
         * for its children, because the props are dereferenced without a null check.
         */
        static String ToHtmlTable(InfoLibrary infolib, Map<Integer, PropBase> refines, String caption) {
            StringBuilder sb = new StringBuilder();
            
            sb.append("<table border=\"1\" class=\"sortable\">");
            sb.append(new StringBuilder("<caption>").append(caption).append("</caption>").toString());
            
            // THEAD
            sb.append("<tr>");
                                   // 一级指标 
            sb.append("<th>id</th>");
            sb.append("<th>pat</th>");
            sb.append("<th>iv</th>");
            sb.append("<th>iv</th>");
            sb.append("<th>rf</th>");
            sb.append("<th>clk</th>");
            sb.append("<th>view</th>");
            sb.append("<th>idx</th>");
            sb.append("<th>meta</th>");
            
                                    // 二级指标
                                    // 抓取统计 
            sb.append("<th>osucc</th>");
            sb.append("<th>ofail</th>");
            sb.append("<th>ifilt</th>");
            sb.append("<th>exact</th>");
            sb.append("<th>nexact</th>");
            sb.append("<th>heap</th>");
            sb.append("<th>sent</th>");
            sb.append("<th>heap_d</th>");
            sb.append("<th>sent_dl</th>");
            
            sb.append("<th>f-1</th>");
            sb.append("<th>f-1-f</th>");
            sb.append("<th>f-1-c</th>");
            sb.append("<th>f-1-n</th>");
            
            sb.append("<th>f-3</th>");
            sb.append("<th>f-3-f</th>");
            sb.append("<th>f-3-c</th>");
            sb.append("<th>f-3-n</th>");
            
            sb.append("<th>f-7</th>");
            sb.append("<th>f-7-f</th>");
            sb.append("<th>f-7-c</th>");
            sb.append("<th>f-7-n</th>");
            
            sb.append("<th>f-14</th>");
            sb.append("<th>f-14-f</th>");
            sb.append("<th>f-14-c</th>");
            sb.append("<th>f-14-n</th>");
            
            sb.append("<th>f-28</th>");
            sb.append("<th>f-28-f</th>");
            sb.append("<th>f-28-c</th>");
            sb.append("<th>f-28-n</th>");
            
            sb.append("<th>f-84</th>");
            sb.append("<th>f-84-f</th>");
            sb.append("<th>f-84-c</th>");
            sb.append("<th>f-84-n</th>");

            sb.append("<th>f-252</th>");
            sb.append("<th>f-252-f</th>");
            sb.append("<th>f-252-c</th>");
            sb.append("<th>f-252-n</th>");
            
            sb.append("<th>f-+</th>");
            sb.append("<th>f-+-f</th>");
            sb.append("<th>f-+-c</th>");
            sb.append("<th>f-+-n</th>");
            
            sb.append("</tr>");
            sb.append('\n');
            
            // The indices are copied into a list and sorted, so rows come out in ascending numeric
            // order whatever order getAllIndices returns them in.
            List<Integer> all = new ArrayList<Integer>();
            all.addAll(infolib.getAllIndices());
            Collections.sort(all);
            for (Integer infoidx : all) {
                if (infoidx == 4954643)
                ;
                
                sb.append("<tr>");
                
                // 一级指标
                sb.append(new StringBuilder("<td>").append(infoidx).append("</td>").toString());
                sb.append(new StringBuilder("<td class=\"pat\">").append(infolib.getInfoEntry((int) infoidx).pat).append("</td>").toString());
                
                // 二级指标
                PropBase prop = refines.get(infoidx);
                
                // Denominator for the percentage cells: old success plus fail plus filtered,
                // clamped to 1 when zero so the division stays finite; e.g. 90 + 20 + 10 gives
                // 120, and a fetch count of 30 then shows as 25.0%.
                long total = prop.baseEntry.oldSuccNum.get() + prop.baseEntry.oldFailNum.get() + prop.baseEntry.oldFiltNum.get();
                if (total == 0) {
                    total = 1L;
                }
                
                // prop值
                Formatter formatter = new Formatter();
                // A new Formatter is made for each value because a Formatter accumulates its
                // output, and reusing one would run earlier numbers together; append takes the
                // formatted text through toString.
                sb.append(new StringBuilder("<td>").append(formatter.format("%.6f", prop.getIndexValue())).append("</td>").toString());
                formatter.close();
                // The second iv column is always written as 0.0.
                sb.append("<td>0.0</td>");
                
                long pat_not_exact = prop.baseEntry.matchNotExact.get();
                // Sums old success, fail and filtered counts over the set that
                // getAllChildrenIndices fills for this index; this sum and the not-exact match
                // count decide the significance flag shown in the rf column.
                long pat_parent_total_with_sub = 0L;
                Set<Integer> infoWithChildren = new HashSet<Integer>();
                infolib.getAllChildrenIndices(infoidx, infoWithChildren);
                for (Integer infoChildIdx : infoWithChildren) {
                    PropBase childProp = refines.get(infoChildIdx);
                    pat_parent_total_with_sub += childProp.baseEntry.oldSuccNum.get();
                    pat_parent_total_with_sub += childProp.baseEntry.oldFailNum.get();
                    pat_parent_total_with_sub += childProp.baseEntry.oldFiltNum.get();
                }
                boolean isSig = InfolibUtility.IsSignificant(pat_not_exact, pat_parent_total_with_sub);
                
                // 抓取统计信息
                sb.append(new StringBuilder("<td>").append(isSig).append("</td>").toString());   // 显著性
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.clickNum.get()).append("</td>").toString()); // 搜索点击
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.viewNum.get()).append("</td>").toString());  // 搜索展现
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.indexNum.get()).append("</td>").toString()); // 建索引 
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.metaNum.get()).append("</td>").toString());  // 建meta
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.oldSuccNum.get()).append("</td>").toString());
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.oldFailNum.get()).append("</td>").toString());
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.oldFiltNum.get()).append("</td>").toString());
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.matchExact.get()).append("</td>").toString());
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.matchNotExact.get()).append("</td>").toString());
                
                // 调度信息
                sb.append(new StringBuilder("<td>").append(prop.getOldHeapLimit(infolib.getInfoEntry((int) infoidx), 0.0, prop.getDeadLevel(), 
                                    PropBase.OLD_HEAP_DECRE1, PropBase.OLD_HEAP_DECRE2, PropBase.OLD_HEAP_DECRE3, PropBase.OLD_HEAP_DECRE4)).append("</td>").toString());
                sb.append(new StringBuilder("<td>").append(prop.baseEntry.oldSentCnt.get()).append("</td>").toString());
                // heap_d uses the daemon decrement constants where heap uses the plain ones; both
                // pass 0.0 and the prop's own dead level.
                sb.append(new StringBuilder("<td>").append(prop.getOldHeapLimit(infolib.getInfoEntry((int) infoidx), 0.0, prop.getDeadLevel(), 
                                    PropBase.OLD_HEAP_DECRE1_DAEMON, PropBase.OLD_HEAP_DECRE2_DAEMON, PropBase.OLD_HEAP_DECRE2_DAEMON, PropBase.OLD_HEAP_DECRE4)).append("</td>").toString());
                // sent_dl is computed with the same daemon heap constants plus the two sent
                // decrement constants.
                sb.append(new StringBuilder("<td>").append(prop.getOldSentLimit(infolib.getInfoEntry((int) infoidx), 0.0, prop.getDeadLevel(), 
                                    PropBase.OLD_HEAP_DECRE1_DAEMON, PropBase.OLD_HEAP_DECRE2_DAEMON, PropBase.OLD_HEAP_DECRE2_DAEMON, PropBase.OLD_HEAP_DECRE4, 
                                    PropBase.OLD_SENT_DECRE1, PropBase.OLD_SENT_DECRE2)).append("</td>").toString());
                
                // Eight windows, i from 0 to 7, line up with the f-1 through f-+ header groups;
                // each window adds fetch, fail, change and new cells, each showing the counter's
                // string form and then its share of total to one decimal place.
                for (int i = 0; i <= 7; ++i) {
                    formatter = new Formatter();
                    sb.append(new StringBuilder("<td>").append(prop.baseEntry.fetchCntDays[i]).append("(").append(formatter.format("%.1f", (double) prop.baseEntry.fetchCntDays[i].get() * 100.0 / total)).append("%)").append("</td>").toString());
                    formatter.close();
                    
                    formatter = new Formatter();
                    sb.append(new StringBuilder("<td>").append(prop.baseEntry.failCntDays[i]).append("(").append(formatter.format("%.1f", (double) prop.baseEntry.failCntDays[i].get() * 100.0 / total)).append("%)").append("</td>").toString());
                    formatter.close();
                    
                    formatter = new Formatter();
                    sb.append(new StringBuilder("<td>").append(prop.baseEntry.chgCntDays[i]).append("(").append(formatter.format("%.1f", (double) prop.baseEntry.chgCntDays[i].get() * 100.0 / total)).append("%)").append("</td>").toString());
                    formatter.close();
                    
                    formatter = new Formatter();
                    sb.append(new StringBuilder("<td>").append(prop.baseEntry.newCntDays[i]).append("(").append(formatter.format("%.1f", (double) prop.baseEntry.newCntDays[i].get() * 100.0 / total)).append("%)").append("</td>").toString());
                    formatter.close();
                }
                sb.append("</tr>");
                sb.append('\n');
            }
            
            sb.append("</table>");
            sb.append('\n');
            
            
            return sb.toString();
        }
        
        /**
         * Output order is the site key in hex, then SITEINFO, SITEINFO-INDEX (the same site
         * library with the type-42 props), DOMAININFO and INFOLIB; domainInfolibs is not rendered,
         * and siteInfo must already be set by Check.
         */
        public String toHtmlTable() {
            StringBuilder sb = new StringBuilder();
            String site = siteInfo.key;
            ImmutableBytesWritable siteKey = InfolibUtility.getKeySite(md, site);
            
            sb.append(new StringBuilder("<p>SiteKey: ").append(UrlLibrary.ToHexString(siteKey.copyBytes())).append("</p>").toString());
            sb.append(ToHtmlTable(siteInfo, siteRefines, "SITEINFO"));
            sb.append(ToHtmlTable(siteInfo, siteIndexRefines, "SITEINFO-INDEX"));
            sb.append(ToHtmlTable(domainInfo, domainRefines, "DOMAININFO"));
            sb.append(ToHtmlTable(infolib, infolibRefines, "INFOLIB"));
            
            return sb.toString();
        }
    }
    
    public static void main(String[] args) throws Exception {
        // ToolRunner passes the HBase configuration to setConf before it calls run.
        ToolRunner.run(HBaseConfiguration.create(), new CheckAllInOne(), args);
    }
    
    /**
     * Runs the loader against the host and its domain and returns all libraries and prop maps in
     * one CheckResult.
     */
    public static CheckResult Check(HTable htable, String host)
            throws IOException {
        // infolib, domain, site的运行期更新数据
        Configuration conf = HBaseConfiguration.create();
        // The loader gets its own newly created HBase configuration.
        InfoLibLoader loader = new InfoLibLoader(conf);
        
        // 准备infolib, domain, site的运行期更新数据
        UrlInfo ui = new UrlInfo(new StringBuilder("http://").append(host).append("/").toString());
        String domain = ui.getDomain();
        
        // The type set {42} goes with both header scans; the domain headers and then the site
        // headers are pushed into the loader's cache before the loads and refines below.
        Set<Integer> additional = new TreeSet<Integer>();
        additional.add(42);
        
        loader.pushToCacheAndClear(loader.scanDomainHeader(domain), additional);
        loader.pushToCacheAndClear(loader.scanSiteHeader(host), additional);
        
        Map<String, InfoLibrary> domainInfolibs = new TreeMap<String, InfoLibrary>();
        // The domain's infolibs are collected into a TreeMap, so they are ordered by key.
        loader.loadInfoLibsForDomain(domain, domainInfolibs, true);
        
        CheckResult checkResult = new CheckResult();
        
        // 读取infolib指标库
        InfoLibrary infolib = loader.loadInfoLib(host, true);
        Map<Integer, PropBase> runtimeResults = new TreeMap<Integer, PropBase>();
        // If the host has no infolib of its own, the domain's default library is used and refined
        // with type 32; otherwise the host's library is refined with type 16. In both cases the
        // props go into runtimeResults.
        if (infolib == null) {
            infolib = loader.buildDefaultInfoLibForDomain(domain);
            // 用site级别的运行期信息prop更新infolib构造的infolib, 注意type为32
            loader.refineWithRuntime(infolib, 32, runtimeResults);
        } else {
            // 用site级别的运行期信息prop更新infolib, 注意type为16
            loader.refineWithRuntime(infolib, 16, runtimeResults);
        }
        
        // domain层次指标库
        InfoLibrary domainInfo = loader.buildDefaultInfoLibForDomain(domain);
        // Domain (33), site (34) and site-index (42) props each go into a separate TreeMap; site
        // and site-index share the same siteInfo library, which is built from the host by the
        // domain builder.
        Map<Integer, PropBase> runtimeDomain = new TreeMap<Integer, PropBase>();
        loader.refineWithRuntime(domainInfo, 33, runtimeDomain);

        // site层次指标库
        InfoLibrary siteInfo = loader.buildDefaultInfoLibForDomain(host);
        Map<Integer, PropBase> runtimeSite = new TreeMap<Integer, PropBase>();
        loader.refineWithRuntime(siteInfo, 34, runtimeSite);
        
        Map<Integer, PropBase> runtimeSiteIndex = new TreeMap<Integer, PropBase>();
        loader.refineWithRuntime(siteInfo, 42, runtimeSiteIndex);

        
        checkResult.infolib = infolib;
        checkResult.infolibRefines = runtimeResults;
        checkResult.domainInfo = domainInfo;
        checkResult.domainRefines = runtimeDomain;
        checkResult.siteInfo = siteInfo;
        checkResult.siteRefines = runtimeSite;
        checkResult.siteIndexRefines = runtimeSiteIndex;
        checkResult.domainInfolibs = domainInfolibs;
        // Left as an empty map.
        checkResult.domainInfolibRefines = new TreeMap<Integer, PropBase>();
        
        return checkResult;
    }
    
    void checkAll() throws IOException {
        // Opens "url_lib" with getConf, so setConf must have been called first.
        HTable htable = new HTable(getConf(), "url_lib");
        CheckResult checkResult = Check(htable, "www.sample-host.example");
        System.out.println(checkResult.toHtmlTable());
        
        // After the HTML, prints the runtime string of each site-index prop in index order.
        for (PropBase pb : checkResult.siteIndexRefines.values()) {
            System.out.println(pb.toRuntimeString());
        }
    }
    
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return this.conf;
    }

    public int run(String[] args) throws Exception {
        checkAll();
        return 0;
    }
}
