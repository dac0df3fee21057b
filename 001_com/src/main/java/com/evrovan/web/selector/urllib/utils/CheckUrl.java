/*
 * Hadoop command-line tool that looks up URLs in the HBase table web_url_lib and prints what is
 * stored for them. main hands a new instance to ToolRunner, whose run ignores its arguments and
 * calls checkUrl. checkUrl reads URLs from standard input, turns each into a row key with
 * DocId.url2docId, fetches that row's CF_V family and prints the decoded record. scan is not
 * reached from run; it prints every row whose key shares the URL docid's first 11 bytes. Both
 * lookups build their own HBaseConfiguration rather than the one kept by setConf.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@Deprecated
public class CheckUrl implements Tool{
    private Configuration conf;

    public static void main(String[] args) throws Exception {
        // ToolRunner applies generic Hadoop options, passes the configuration to setConf and then
        // calls run; the exit code run returns is dropped here.
        ToolRunner.run(new CheckUrl(), args);

    }

    /**
     * Reads one URL per line from standard input, up to its end, and prints the stored row for
     * each. The returned record is always a fresh empty UrlRecord, not any record that was
     * read.
     */
    public static final UrlRecord checkUrl() throws IOException{
        // A new HTable is opened on each call, using a configuration loaded from the classpath.
        HTable table = new HTable(HBaseConfiguration.create(), "web_url_lib");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String url;
        while ((url = reader.readLine()) != null) {
            byte[] docid = null;
            docid = DocId.url2docId(url);

            Get get = new Get(docid);
            // All stored versions are requested, but each getValue below returns only the newest
            // cell of its column.
            get.setMaxVersions();
            get.addFamily(MetaConst.CF_V);

            Result r = table.get(get);
            // getValue gives null for an absent column, and for every column when the row does not
            // exist, so each field below is guarded.
            byte[] data = r.getValue(MetaConst.CF_V, MetaConst.QF_URL);
            byte[] info = r.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
            byte[] la = r.getValue(MetaConst.CF_V, MetaConst.QF_LA);
            byte[] pa = r.getValue(MetaConst.CF_V, MetaConst.QF_PA);
            byte[] user = r.getValue(MetaConst.CF_V, MetaConst.QF_USER);
            UrlRecord record = new UrlRecord();
            if (info !=null) {
                record.urlProperty = UrlProperty.getFromBytes(info);
            }
            if (la != null) record.laProperty = LaProperty.getFromBytes(la); else record.laProperty = null;
            if (pa != null) record.paProperty = PaProperty.getFromBytes(pa); else record.paProperty = null;
            if (user != null) record.userProperty = UserProperty.getFromBytes(user); else record.userProperty = null;
            // An absent URL column prints as "UNKNOWN", while absent property columns print as
            // whatever UrlRecord shows for null.
            if (data != null) record.url = Bytes.toString(data); else record.url = "UNKNOWN";

            // Each output line holds the input URL, the docid in BytesWritable's hex text, the
            // docid length and the record.
            System.out.println("url:" + url + ", docid: " +
                    new BytesWritable(docid).toString() + "," + docid.length + "," +
                    (record.toString()));

        }
        return new UrlRecord();
    }

    public static final Result scan(String url) throws IOException {
        HTable table = new HTable(HBaseConfiguration.create(), "web_url_lib");
        // row range covering every docid that shares the first 11 bytes
        byte[] docid_begin = DocId.url2docId(url);
        for (int i = 11; i < docid_begin.length; ++i) docid_begin[i] = 0;
        Scan scan = new Scan();
        // At most 30 columns come back per Result, so a wide row can arrive as several Results.
        scan.setBatch(30);

        scan.setStartRow(docid_begin);
        byte[] docid_end = docid_begin.clone();
        // The stop row is exclusive, so a key whose tail is all 0xFF bytes is not returned.
        for (int i = 11; i < docid_end.length; ++i) docid_end[i] = -1;
        scan.setStopRow(docid_end);

        ResultScanner scanner = table.getScanner(scan);
        while (true) {
            Result r = scanner.next();
            // The loop ends only when the scanner is exhausted, so the method returns null or
            // throws.
            if (r == null) return null;
            byte[] data = r.getValue(MetaConst.CF_V, MetaConst.QF_URL);
            byte[] info = r.getValue(MetaConst.CF_V, MetaConst.QF_INFO);

            UrlRecord record = new UrlRecord();
            // Both values go straight into getFromBytes and Bytes.toString, without the null
            // checks that checkUrl uses.
            record.urlProperty = UrlProperty.getFromBytes(info);
            record.url = Bytes.toString(data);
            System.out.println(record.toString());
        }

    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        return this.conf;
    }

    @Override
    public int run(String[] args) throws Exception {
        checkUrl();
        return 0;
    }
}
