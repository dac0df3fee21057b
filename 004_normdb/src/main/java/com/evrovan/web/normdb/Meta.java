/*
 * Names the HBase table, and the column families and qualifiers that address normdb cells, as
 * shared byte-array constants.
 */
package com.evrovan.web.normdb;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class Meta {

    /**
     * The part before the colon is the HBase namespace and the part after it is the table name.
     */
    public static final TableName TN_NORMDB = TableName
            .valueOf("arp:normdb");

    /**
     * Family and qualifier are both "sd"; DocToHBaseBulk writes its single select-doc cell under
     * this pair.
     */
    public static final byte[] CF_NORMDB_SelectDoc = Bytes
            .toBytes("sd");
    public static final byte[] QF_NORMDB_SelectDoc_SelectDoc = Bytes
            .toBytes("sd");

    public static final byte[] CF_NORMDB_PageInfo = Bytes.toBytes("pi");
    public static final byte[] QF_NORMDB_PageInfo_Url = Bytes.toBytes("u");

    public static final byte[] CF_NORMDB_XmlPage = Bytes.toBytes("xp");
    public static final byte[] QF_NORMDB_XmlPage_Content = Bytes.toBytes("c");

    /**
     * Content shares the qualifier "c" with the xml-page family, and only the family tells the two
     * cells apart.
     */
    public static final byte[] CF_NORMDB_SpiderPage = Bytes.toBytes("sp");
    public static final byte[] QF_NORMDB_SpiderPage_Content = Bytes.toBytes("c");
    public static final byte[] QF_NORMDB_SpiderPage_HttpHeader = Bytes
            .toBytes("hh");
    
    public static final byte[] CF_NORMDB_RenderTree = Bytes.toBytes("rt");

    public static final byte CF_NORMDB_SignatureInfo[] = Bytes.toBytes("si");
    public static final byte QF_NORMDB_SignatureInfo_FilteredContentLenght[] = Bytes
            .toBytes("fct");
    public static final byte QF_NORMDB_SignatureInfo_Info[] = Bytes.toBytes("i");


}
