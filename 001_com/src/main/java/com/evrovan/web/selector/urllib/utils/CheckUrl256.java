/*
 * Diagnostic helpers that look into several HBase tables for one URL. checkUrl(table, docid) reads
 * four url_lib families into a ProcessRecord. CheckInfoidx loads header data and the site's info
 * library through an InfoLibLoader and works out the URL's info index. CheckRecommend,
 * CheckRecommendExhaustSingle and CheckRecommendExhaust read recommendation rows keyed by host
 * bytes of the URL's docid plus an info index, and ParseRecommendLine turns each stored value into
 * RecommendItem objects. CheckUrlCoOcc collects same-host co-occurrence counts. run replaces the
 * configuration with a fresh HBaseConfiguration and calls CheckUrl, whose body throws an Error
 * carrying a fixed message.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.recommend.MR_Merge_Infoidx;
import com.evrovan.web.selector.recommend.RecommendItem;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.web.selector.urllib.selector.InfoLibLoader;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RetriesExhaustedException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CheckUrl256 implements Tool {
    private Configuration conf;

    private static boolean useOffline = false;

    static MessageDigest md = null;

    static {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static class CheckResult {
        ProcessRecord procRecord = null;
        int infoindex = 0;
    }

    /**
     * eResult starts as a new ExhaustResult, so callers get a non-null value even when no index is
     * found; CheckInfoidx fills eResultList.
     */
    public static class CheckInfoidxResult {
        public InfoLibrary.ExhaustResult eResult = new InfoLibrary.ExhaustResult();
        public InfoLibrary infolib = null;
        public List<InfoLibrary.ExhaustResult> eResultList = null;
    }

    public static CheckInfoidxResult CheckInfoidx(InfoLibLoader loader, ProcessRecord procRecord)
            throws RetriesExhaustedException, IOException {
        CheckInfoidxResult checkResult = new CheckInfoidxResult();
        checkResult.eResultList = new ArrayList<InfoLibrary.ExhaustResult>();

        // The domain used for library loading comes from parsing the record's URL, while the
        // header scans use the domain and site getters of the ProcessRecord.
        UrlInfo ui = new UrlInfo(procRecord.getRecord().url);
        String domain = ui.getDomain();

        // Domain headers are scanned and pushed into the loader, then site headers, before any
        // info library is loaded.
        List<ProcessRecord.ExtraData> extraList = loader.scanDomainHeader(procRecord
                .getDomain());
        loader.pushToCacheAndClear(extraList);

        extraList = loader.scanSiteHeader(procRecord.getSite());
        loader.pushToCacheAndClear(extraList);

        Map<String, InfoLibrary> domainInfolibs = new TreeMap<String, InfoLibrary>();
        loader.loadInfoLibsForDomain(domain, domainInfolibs, true);

        checkResult.infolib = loader.loadInfoLib(procRecord.getSite(), true);

        // Without a site library that has a root pattern, eResult keeps its default and
        // eResultList stays empty.
        if (checkResult.infolib != null
                && checkResult.infolib.getRootPattern() != null) {
            checkResult.eResult = checkResult.infolib
                    .getInfoidxForUrl(procRecord.getRecord().url);
            checkResult.eResultList.addAll(checkResult.infolib
                    .getInfoidxForUrlExhaust(procRecord.getRecord().url));
            // The flags value is filled through the MutableLong argument and printed together with
            // the index.
            MutableLong flags = new MutableLong();
            int infoidx = checkResult.infolib.getInfoidxForUrl(
                    procRecord.getRecord().url, flags);

            System.out.println("infoidx: " + infoidx + " flags: "
                    + flags.longValue());
        }
        
        // The list is ordered with ExhaustResultQualityComparator; an empty list passes through
        // unchanged.
        Collections.sort(checkResult.eResultList, new InfoLibrary.ExhaustResultQualityComparator());
        return checkResult;
    }

    static List<RecommendItem> ParseRecommendLine(String recValue) {
        List<RecommendItem> recommendList = new ArrayList<RecommendItem>();

        // A null value gives an empty list; an empty string still gives one item with an empty
        // url, uv 0 and title "__UNKNOWN__".
        if (recValue == null)
            return recommendList;
        String splits[] = recValue.split("\t");
        for (String entry_line : splits) {
            int pos_space = entry_line.indexOf(' '); // click_url
                                                     // space
                                                     // title
            int pos_bar = entry_line.indexOf('-'); // click - url
            String title = "__UNKNOWN__";
            // With no space, or a space at position 0, the title stays "__UNKNOWN__" and the url
            // runs to the end of the entry.
            if (pos_space > 0) {
                title = entry_line.substring(pos_space + 1);
            } else {
                pos_space = entry_line.length();
            }

            long uv = 0;
            String url_target = "";
            // A click count is parsed only when a '-' sits after position 0 and before the first
            // space.
            if (pos_bar > 0 && pos_bar < pos_space) {
                String click_s = entry_line.substring(0, pos_bar);
                try {
                    uv = Long.parseLong(click_s);

                } catch (NumberFormatException e) {
                    // A non-numeric prefix before the '-' gives uv 0, but the text after the '-'
                    // is still used as the url.
                    uv = 0;
                }
            } else {
                pos_bar = -1;
            }
            // A '-' that appears after the first space belongs to the title and is not taken as
            // the click separator.
            url_target = entry_line.substring(pos_bar + 1, pos_space);
            RecommendItem recItem = new RecommendItem();
            recItem.url = url_target;
            recItem.uv = uv;
            recItem.title = title;
            recommendList.add(recItem);
        }
        return recommendList;
    }

    /**
     * Reads every CF_RECOMMEND_PAT_EXHAUST row from the key built for this host and infoidx up to
     * the exclusive key built with infoidx plus 1. Each result is keyed by the ExhaustResult
     * decoded from its row key.
     */
    public static Map<InfoLibrary.ExhaustResult, List<RecommendItem>> CheckRecommendExhaustSingle(
            HTable table, String url, InfoLibrary.ExhaustResult eResult)
            throws NoSuchAlgorithmException, IOException {
        Map<InfoLibrary.ExhaustResult, List<RecommendItem>> results = new TreeMap<InfoLibrary.ExhaustResult, List<RecommendItem>>();

        MR_Merge_Infoidx.MergeKeyExhaust keyExhaustBegin = new MR_Merge_Infoidx.MergeKeyExhaust();
        // A fresh MD5 digest is made on each call; bytes 8 to 15 of the docid become the hostID in
        // both the start key and the stop key.
        byte[] docid = DocId256.url2docId(url, MessageDigest.getInstance("MD5"));
        System.arraycopy(docid, 8, keyExhaustBegin.hostID, 0, 8);
        keyExhaustBegin.eResult.infoidx = eResult.infoidx;

        MR_Merge_Infoidx.MergeKeyExhaust keyExhaustEnd = new MR_Merge_Infoidx.MergeKeyExhaust();
        keyExhaustEnd.hostID = keyExhaustBegin.hostID.clone();
        keyExhaustEnd.eResult.infoidx = eResult.infoidx + 1;

        Scan scan = new Scan();
        scan.setStartRow(keyExhaustBegin.toBytes());
        scan.setStopRow(keyExhaustEnd.toBytes());
        scan.addFamily(MetaConst.CF_RECOMMEND_PAT_EXHAUST);

        ResultScanner resultScanner = table.getScanner(scan);
        Result result = null;
        while ((result = resultScanner.next()) != null) {
            byte[] byteKey = result.getRow();
            MR_Merge_Infoidx.MergeKeyExhaust key = new MR_Merge_Infoidx.MergeKeyExhaust();
            key.fromBytes(byteKey);

            KeyValue exhaustKV = result.getColumnLatest(
                    MetaConst.CF_RECOMMEND_PAT_EXHAUST,
                    MetaConst.QF_RECOMMEND_PAT_URL);
            long ts = exhaustKV.getTimestamp();
            // A row whose latest cell is older than this fixed millisecond cutoff is skipped.
            if (ts < 1334505600000L)
                continue; // not newest

            byte[] v = exhaustKV.getValue();
            String s = Bytes.toString(v);

            List<RecommendItem> recList = ParseRecommendLine(s);
            // Because the map is a TreeMap, rows that decode to equal ExhaustResult keys leave
            // only the last one read.
            results.put(key.eResult, recList);
        }

        return results;
    }

    public static Map<InfoLibrary.ExhaustResult, List<RecommendItem>> CheckRecommendExhaust(
            HTable table, String url, List<InfoLibrary.ExhaustResult> infoidxList)
            throws NoSuchAlgorithmException, IOException {

        Map<InfoLibrary.ExhaustResult, List<RecommendItem>> result = new TreeMap<InfoLibrary.ExhaustResult, List<RecommendItem>>();

        // Each index gets its own scan; putAll lets a later part replace an earlier entry with an
        // equal key, and an empty list returns an empty map.
        for (InfoLibrary.ExhaustResult er : infoidxList) {
            Map<InfoLibrary.ExhaustResult, List<RecommendItem>> partResult = CheckRecommendExhaustSingle(
                    table, url, er);
            result.putAll(partResult);
        }

        return result;
    }

    /**
     * Makes a single Get on the CF_RECOMMEND_PAT family, keyed by the docid's host bytes 8 to 15
     * and the given infoidx, and parses the stored URL value.
     */
    public static List<RecommendItem> CheckRecommend(HTable table, String url,
            int infoidx) throws NoSuchAlgorithmException, IOException {
        MR_Merge_Infoidx.MergeKey key = new MR_Merge_Infoidx.MergeKey();
        byte[] docid = DocId256.url2docId(url, MessageDigest.getInstance("MD5"));
        System.arraycopy(docid, 8, key.hostID, 0, 8);
        key.infoidx = infoidx;
        Get get = new Get(key.toBytes());
        get.addFamily(MetaConst.CF_RECOMMEND_PAT);

        Result r = table.get(get);
        byte[] v = r.getValue(MetaConst.CF_RECOMMEND_PAT,
                MetaConst.QF_RECOMMEND_PAT_URL);
        String s = Bytes.toString(v);

        List<RecommendItem> recList = ParseRecommendLine(s);

        return recList;
    }

    public static Map<String, Integer> CheckUrlCoOcc(HTable table, String url)
            throws IOException {
        Map<String, Integer> coOcc = new TreeMap<String, Integer>();
        // A null table gives an empty map rather than an exception.
        if (table == null)
            return coOcc;

        Scan scan = new Scan();

        // Row keys have the form "src\ttgt". Since '\t' and '\n' are adjacent characters, the
        // range from "url\t" to "url\n" holds exactly the keys that start with the URL followed by
        // a tab.
        scan.setStartRow(Bytes.toBytes(url + '\t'));
        scan.setStopRow(Bytes.toBytes(url + '\n'));
        scan.addFamily(MetaConst.CF_RECOMMEND_URL_COOCC_ABC);

        // Up to 1000 columns per Result and 1000 rows per round trip are fetched.
        scan.setBatch(1000);
        scan.setCaching(1000);

        ResultScanner rs = table.getScanner(scan);
        Result r = null;
        while ((r = rs.next()) != null) {
            String key_string = Bytes.toString(r.getRow());
            int pos_tab = key_string.indexOf('\t');
            // A key with no tab, or with a tab at position 0, has no source part and is skipped.
            if (pos_tab <= 0)
                continue;
            String srcUrl = key_string.substring(0, pos_tab);
            String tgtUrl = key_string.substring(pos_tab + 1);

            // The key is split at its first tab, so a URL that itself holds a tab splits to a
            // different source and is dropped here.
            if (!url.equals(srcUrl))
                continue;

            String srcHost = URLUtils.getDomainWithoutPort(srcUrl);
            String tgtHost = URLUtils.getDomainWithoutPort(tgtUrl);

            // Only targets on the same host as the source, ignoring the port, are kept.
            if (!srcHost.equals(tgtHost))
                continue;

            // The count is read as a big-endian 4-byte int; a later row with the same target URL
            // replaces the earlier count.
            int coocc = Bytes
                    .toInt(r.getValue(MetaConst.CF_RECOMMEND_URL_COOCC_ABC,
                            MetaConst.QF_RECOMMEND_URL_COOCC_ABC_O));
            coOcc.put(tgtUrl, coocc);
        }

        return coOcc;
    }

    /**
     * Gets all versions of the four url_lib families for one docid, and returns null when the row
     * is missing or when fromHBaseResult reports a negative code.
     */
    public static final ProcessRecord checkUrl(HTable table, byte[] docid)
            throws IOException {
        Get get = new Get(docid);
        get.setMaxVersions();
        get.addFamily(MetaConst.CF_URL_LIB_0);
        get.addFamily(MetaConst.CF_URL_LIB_1);
        get.addFamily(MetaConst.CF_URL_LIB_2);
        get.addFamily(MetaConst.CF_URL_LIB_3);

        Result r = table.get(get);
        if (r == null || r.getRow() == null)
            return null;
        ProcessRecord procRecord = new ProcessRecord();
        int rc = ProcessRecord.fromHBaseResult(r.getRow(), r, procRecord);
        if (rc < 0)
            return null;
        return procRecord;
    }

    public static final void CheckUrl(Configuration configuration)
            throws IOException, NoSuchAlgorithmException {
        throw new Error("Unresolved compilation problem: \n" +
                "\tThe field ProcessRecord.useOffline is not visible\n");
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public int run(String[] args) throws Exception {
        // Any configuration passed in through ToolRunner is replaced by
        // HBaseConfiguration.create() before CheckUrl is called.
        setConf(HBaseConfiguration.create());
        CheckUrl(getConf());
        return 0;
    }

    public static void main(String[] args) throws Exception {
        ToolRunner.run(new CheckUrl256(), args);
    }
}
