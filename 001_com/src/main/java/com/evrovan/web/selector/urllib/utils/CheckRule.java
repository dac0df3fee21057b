/*
 * Reads lines of host, info index and type from standard input, then fetches the stored rule text
 * for each from the "url_lib" HBase table and parses it into an InfoLibrary. checkRule drives the
 * loop and Check does one lookup. Domain entries, written with a leading dot, are remapped to type
 * 1 and the domain's default id.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.MetaConst;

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
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 对selector的内部数据做一些checking。按照标准输入中的
 * host, infoindex, type 读取HBase中的规则并构造infolib。
 * 
 */
public class CheckRule implements Tool {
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
        ToolRunner.run(new CheckRule(), args);
    }
    
    /**
     * The row key comes from host, index and type through the static digest; all versions of the
     * family are requested. The rule property is copied into sb_rule, replacing its contents, so
     * the caller gets the raw text as well as the parsed library.
     */
    public static InfoLibrary Check(HTable htable, String host, long infoidx, int type, StringBuffer sb_rule)
            throws IOException {
        // 取得infolib
        byte[] key = InfolibUtility.getKeyForHBase(md, host, infoidx, type);
        
        Get get = new Get(key);

        get.setMaxVersions();
        get.addFamily(MetaConst.CF_URL_LIB_I);
        Result r = htable.get(get);
        
        byte[] rule_b = r.getValue(MetaConst.CF_URL_LIB_I, MetaConst.QF_URL_LIB_I_RULE_PROPERTY);
        Text rule = new Text(rule_b);
        sb_rule.replace(0, sb_rule.length(), rule.toString());
                
        InfoLibrary infolib = InfolibUtility.buildFromValue(host, rule.toString());
        
        return infolib;
        
    }
    
    public static final void checkRule() throws IOException, NoSuchAlgorithmException {
        HTable table = new HTable(HBaseConfiguration.create(), "url_lib");
        // This local digest computes default ids, separate from the static one that Check uses for
        // row keys.
        MessageDigest md = MessageDigest.getInstance("MD5");
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Each line needs at least three tab-separated fields; an index or type that is not a
            // number throws NumberFormatException, which ends the loop.
            String[] split = line.split("\t");
            String host = split[0];
            long infoidx = Long.parseLong(split[1]);
            int type = Integer.parseInt(split[2]);
            
            // 以"."开头的是domain，使用domain的默认id
            if (host.startsWith(".")) {
                // E.g. ".example.org", 0, 5 becomes type 1 with the domain's default id, whatever
                // index and type were given.
                type = 1;
                infoidx = InfolibUtility.idIntToLong(InfolibUtility.getDefaultID(md, host));
            }
            StringBuffer sb_rule = new StringBuffer();
            Check(table, host, infoidx, type, sb_rule);
        }
    }
    
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return this.conf;
    }

    public int run(String[] args) throws Exception {
        checkRule();
        return 0;
    }
}
