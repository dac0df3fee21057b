/*
 * Hadoop command-line tool that looks up URLs in the HBase table url_lib and prints the stored
 * record for each. main runs it through ToolRunner, and run calls checkUrl, which reads URLs from
 * standard input. For each URL, checkUrl hashes it with DocId256.url2docId, gets two column
 * families and decodes the URL, first, pa and fetch columns into a UrlRecordV2. scan, which run
 * does not call, walks the key range that shares the URL docid's first 16 bytes and prints each
 * row's URL, first and pa values. The Configuration stored by setConf is not read by either
 * lookup.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;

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
public class CheckUrl2 implements Tool{
    private Configuration conf;

    public static void main(String[] args) throws Exception {
        ToolRunner.run(new CheckUrl2(), args);

    }

    public static final UrlRecord checkUrl() throws IOException{
        // A new HTable is opened on each call, with a configuration loaded from the classpath.
        HTable table = new HTable(HBaseConfiguration.create(), "url_lib");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        // Lines are read until the end of input, so input piped in slowly is read in full.
        String url;
        while ((url = reader.readLine()) != null) {
            byte[] docid = null;
            // url_lib rows are keyed by the 256-bit docid
            docid = DocId256.url2docId(url);

            Get get = new Get(docid);
            // All versions are asked for, yet getValue below returns only the newest cell of each
            // column.
            get.setMaxVersions();
            get.addFamily(MetaConst.CF_URL_LIB_0);
            get.addFamily(MetaConst.CF_URL_LIB_1);

            Result r = table.get(get);
            // The URL, first and pa columns live in family 1; the fetch column is read from family
            // 0.
            byte[] url_hb = r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL);
            byte[] first = r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY);
            byte[] pa = r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_PA_PROPERTY);
            byte[] fetch = r.getValue(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY);

            UrlRecordV2 record = new UrlRecordV2();
            if (first !=null) {
                record.firstProperty = FirstProperty.getFromBytes(first);
            }
            // A missing property column leaves that field at whatever UrlRecordV2 sets by default.
            if (pa != null) record.paProperty = PaProperty.getFromBytes(pa);
            if (fetch != null) record.fetchProperty = FetchProperty.getFromBytes(fetch);
            // The stored URL has no null guard here, unlike the property fields.
            record.url = Bytes.toString(url_hb);

            // The output line holds the input URL, the docid in BytesWritable's hex text, the
            // docid length and the record.
            System.out.println("url:" + url + ", docid: " +
                    new BytesWritable(docid).toString() + "," + docid.length + "," +
                    (record.toString()));

        }
        // The caller gets a new, empty UrlRecord of the older type, not the UrlRecordV2 that was
        // printed.
        return new UrlRecord();
    }

    public static final Result scan(String url) throws IOException {
        HTable table = new HTable(HBaseConfiguration.create(), "url_lib");
        // row range covering every docid that shares the first 16 bytes (the site id)
        byte[] docid_begin = DocId256.url2docId(url);
        // Zeroing bytes 16 onward gives the smallest key that shares the first 16 docid bytes.
        for (int i = 16; i < docid_begin.length; ++i) docid_begin[i] = 0;
        Scan scan = new Scan();
        // At most 30 columns are returned per Result, so one wide row may be printed as several
        // records.
        scan.setBatch(30);

        scan.setStartRow(docid_begin);
        byte[] docid_end = docid_begin.clone();
        // -1 is 0xFF, the largest unsigned byte value, which marks the top of the 16-byte prefix
        // group.
        for (int i = 16; i < docid_end.length; ++i) docid_end[i] = -1;
        // The stop row is exclusive, so a key whose tail bytes are all 0xFF is left out of the
        // scan.
        scan.setStopRow(docid_end);

        ResultScanner scanner = table.getScanner(scan);
        while (true) {
            Result r = scanner.next();
            // The method leaves only through this return or an exception, so its result is always
            // null.
            if (r == null) return null;

            byte[] url_hb = r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL);
            byte[] first = r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY);
            byte[] pa = r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_PA_PROPERTY);

            // The fetch property is not read during the scan, so printed records carry no fetch
            // data.
            UrlRecordV2 record = new UrlRecordV2();
            if (first !=null) {
                record.firstProperty = FirstProperty.getFromBytes(first);
            }
            if (pa != null) record.paProperty = PaProperty.getFromBytes(pa);
            record.url = Bytes.toString(url_hb);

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
        // Arguments are ignored; the URLs come from standard input instead.
        checkUrl();
        return 0;
    }
}
