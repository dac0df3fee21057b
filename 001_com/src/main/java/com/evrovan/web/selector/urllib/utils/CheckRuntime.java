/*
 * For each tab-separated host, index and type line on standard input, reads the matching row of
 * "url_lib", decodes its extra field into a PropBase and prints the runtime string plus three
 * old-heap and old-sent limits. Check(HTable, …) fetches the row and decodes it into a
 * ProcessRecord. The no-argument Check drives the loop and the printing.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 对selector的内部数据做一些checking。这里我们所检查的内容有：
 * (1) 给定host，type，infoidx取得对应HBase中的数值； 
 * 
 */
public class CheckRuntime implements Tool {
    private Configuration conf;
    
    static MessageDigest md = null;
    static { 
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    
    public static void main(String[] args) throws Exception {
        ToolRunner.run(new CheckRuntime(), args);
    }
    
    /**
     * With index 0 and type 32, 33 or 34, the host's default id replaces the index, so "host 0 33"
     * reads the same row as passing that id explicitly; other types keep 0. All versions of the
     * family are requested, and the row and Result go to fromHBaseResult, which fills a new
     * ProcessRecord.
     */
    public static ProcessRecord Check(HTable htable, String host, long infoidx, int type)
            throws IOException {
        // 默认类型且未给出infoidx时，使用host的默认id
        if (infoidx == 0 &&
                (type == 32 ||
                        type == 33 ||
                        type == 34)) {
            infoidx = InfolibUtility.idIntToLong(InfolibUtility.getDefaultID(md, host));
        }
        
        // 构造HBase行键
        byte[] key = InfolibUtility.getKeyForHBase(md, host, infoidx, type);
        
        Get get = new Get(key);

        get.setMaxVersions();
        get.addFamily(MetaConst.CF_URL_LIB_I);
        Result r = htable.get(get);
                                
        // 取得当前数值
        ProcessRecord procRecord = new ProcessRecord();
        ProcessRecord.fromHBaseResult(r.getRow(), r, procRecord);
        
        return procRecord;
    }
    
    public static final void Check() throws IOException, NoSuchAlgorithmException {
        HTable table = new HTable(HBaseConfiguration.create(), "url_lib");
        // Lines are parsed as in CheckRule; a missing field or a non-numeric index or type throws
        // and stops the run.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        while ((line = reader.readLine()) != null) {
            String[] split = line.split("\t");
            String host = split[0];
            long infoidx = Long.parseLong(split[1]);
            int type = Integer.parseInt(split[2]);
            
            ProcessRecord procRecord = Check(table, host, infoidx, type);
            
            PropBase pb = new PropBase();
            // The record's extra value holds the serialized prop, decoded here into a new
            // PropBase.
            pb.fromBytes(procRecord.getExtra().val);
            
            
            StringBuilder sb = new StringBuilder();
            sb.append(pb.toRuntimeString());
            sb.append("; ");
            // Limits use an empty InfoEntry, 0.0 and a dead level fixed at 1.0 rather than the
            // prop's own, so they can differ from the heap columns of CheckAllInOne. The HBase
            // limit uses the plain decrement constants, the selector limits use the daemon ones,
            // and the sent limit adds the sent decrements.
            sb.append(new StringBuilder("OldHeapHBase: ").append(pb.getOldHeapLimit(new InfoEntry(), 0.0, 1.0, PropBase.OLD_HEAP_DECRE1, PropBase.OLD_HEAP_DECRE2, PropBase.OLD_HEAP_DECRE3, PropBase.OLD_HEAP_DECRE4)).toString());
            sb.append("; ");
            sb.append(new StringBuilder("OldHeapSelector: ").append(pb.getOldHeapLimit(new InfoEntry(), 0.0, 1.0, PropBase.OLD_HEAP_DECRE1_DAEMON, PropBase.OLD_HEAP_DECRE2_DAEMON, PropBase.OLD_HEAP_DECRE2_DAEMON, PropBase.OLD_HEAP_DECRE4)).toString());
            sb.append("; ");
            sb.append(new StringBuilder("OldSentSelector: ").append(pb.getOldSentLimit(new InfoEntry(), 0.0, 1.0, PropBase.OLD_HEAP_DECRE1_DAEMON, PropBase.OLD_HEAP_DECRE2_DAEMON, PropBase.OLD_HEAP_DECRE2_DAEMON, PropBase.OLD_HEAP_DECRE4, PropBase.OLD_SENT_DECRE1, PropBase.OLD_SENT_DECRE2)).toString());
            
            System.out.println(sb.toString());
        }
    }
    
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return this.conf;
    }

    public int run(String[] args) throws Exception {
        Check();
        return 0;
    }
}
