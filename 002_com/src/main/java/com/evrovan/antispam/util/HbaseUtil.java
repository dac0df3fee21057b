/*
 * Reads, deletes and inspects rows in HBase tables through a cache of HTable handles keyed by
 * table name, shared by getOneRecord, deleteColumn and getStatus. A handle is created on first use
 * and cached only after the call on it succeeds. The Result helpers pull a zlib-compressed HTML
 * body and string attributes from the column families named in Meta. I/O and decompression errors
 * are printed and turned into null, false or an empty string rather than thrown.
 */
package com.evrovan.antispam.util;

import com.evrovan.antispam.hbase.webkitdb.Meta;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class HbaseUtil {

    /**
     * Built once from the HBase configuration resources on the classpath and used for every table
     * handle.
     */
    private static Configuration conf = HBaseConfiguration.create();
    /**
     * Lets later calls on the same table reuse an open handle instead of building a new HTable.
     */
    private static HashMap<String, HTable> table_map = new HashMap<String, HTable>();
    
    /**
     * Returns null if opening the table or the get fails; a missing row still yields a non-null,
     * empty Result from HBase.
     */
    public static Result getOneRecord (String tableName, byte[] rowKey) {
        HTable table = table_map.get(tableName);
        Result rs = null;
        try {
            if (table == null) {
                table = new HTable(conf, tableName);
            }
            Get get = new Get(rowKey);
            rs = table.get(get);
            table_map.put(tableName, table);                
        } catch (IOException e) { 
          e.printStackTrace();
        }
        return rs;
    }
    
    /**
     * deleteColumns removes every version of the column in that row, not only the newest. Returns
     * false on an IOException, otherwise true.
     */
    public static boolean deleteColumn(String tableName, byte[] rowKey, byte[] family, byte[] qualifier) {
        HTable table = table_map.get(tableName);
        boolean ret = true;
        try {
            if (table == null) {
                table = new HTable(conf, tableName);
            }
            Delete deleteColumn = new Delete(rowKey);
            deleteColumn.deleteColumns(family, qualifier);
            table.delete(deleteColumn);
            table_map.put(tableName, table);
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
    
    
    /**
     * Inflates the value in a single call into a 20 MiB buffer, so any output beyond that size is
     * cut off. The bytes are decoded with the platform default charset. Returns an empty string
     * when the column is absent or the data is not valid zlib.
     */
    public static String getHtml(Result rs) {
        String str = new String();
        byte[] data = rs.getValue(Meta.CF_WEBKITDB_Body, Meta.QF_WEBKITDB_Body_Html);
        if (data != null) {
            Inflater decompresser = new Inflater();
            decompresser.setInput(data, 0, data.length);
            byte[] output = new byte[1024*1024*20];
            try {
                int resultLength = decompresser.inflate(output);
                str = new String(output, 0, resultLength);
                decompresser.end();
            } catch (DataFormatException e) {
                e.printStackTrace();
            } 
        }
        return str;
    }
    
    
    /**
     * Null when the url column is absent; bytes are decoded with the platform default charset.
     */
    public static String getUrl(Result rs) {
        String str = null;
        byte[] data = rs.getValue(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url);
        if (data != null) {
            str = new String(data);
        }
        return str;
    }

    /**
     * Works like getUrl but for any qualifier in the attributes family.
     */
    public static String geAttribute(Result rs, byte[] qualifier) {
        String str = null;
        byte[] data = rs.getValue(Meta.CF_WEBKITDB_Attributes, qualifier);
        if (data != null) {
            str = new String(data);
        }
        return str;        
    }
    
    /**
     * For each region of the table, prints two lines: the region name with its hosting server,
     * then the region id with the same server.
     */
    public static void getStatus(String tableName) {
        HTable table = table_map.get(tableName);
        try {
            if (table == null) {
                table = new HTable(conf, tableName);
            }
            NavigableMap<HRegionInfo, ServerName> map = table.getRegionLocations();
            Set<HRegionInfo> keyset = map.keySet();
            Iterator<HRegionInfo> it = keyset.iterator();
            HRegionInfo info = null;
            ServerName sn = null;
            while (it.hasNext()) {
                StringBuffer sb = new StringBuffer();
                info = it.next();
                sn = map.get(info);
                sb.append(Bytes.toStringBinary(info.getRegionName())).append("\t").append(info.getRegionId())
                .append("\t").append(Bytes.toStringBinary(info.getStartKey())).append("\t").append(Bytes.toStringBinary(info.getEndKey()))
                .append("\t").append(sn.getServerName());
                System.out.println(info.getRegionNameAsString() + "\t" + sn.getServerName());
                System.out.println(info.getRegionId() + "\t" + sn.getServerName());
            }
            table_map.put(tableName, table);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Prints the region layout of a table named in namespace:table form.
     */
    public static void main(String[] args) {
        getStatus("antispam:webkitdb");
    }
    
}
