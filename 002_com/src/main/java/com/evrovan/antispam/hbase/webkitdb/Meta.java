package com.evrovan.antispam.hbase.webkitdb;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class Meta {

	/**
	 * Table lives in the antispam namespace, which must exist before the table is built.
	 */
	public static final TableName TN_WEBKITDB = TableName
			.valueOf("antispam:webkitdb");

    /**
     * ColumnFamily “Attributes”.   version: 3        size: 262144   DataBlockEncoding: FAST_DIFF  
     * CN: “u”                String 
     */
    public static final byte[] CF_WEBKITDB_Attributes = Bytes.toBytes("at");
    /**
     * Holds the page URL; the bulk loader writes it with the fetch time as timestamp.
     */
    public static final byte[] QF_WEBKITDB_Attributes_url = Bytes.toBytes("u");
    
    /**
     * ColumnFamily “Header”.            version: 3        size: 262144   DataBlockEncoding: FAST_DIFF  
     * CN: “string”            value: string
     */
    public static final byte[] CF_WEBKITDB_Header = Bytes.toBytes("hd");

    /**
    * ColumnFamily “Body”            version: 1        size: 1048576     DataBlockEncoding: PREFIX  
    * CN: “bo”            value: 二进制
    */
    public static final byte[] CF_WEBKITDB_Body = Bytes.toBytes("by");
    /**
     * The only qualifier in the Body family, holding the raw page bytes.
     */
    public static final byte[] QF_WEBKITDB_Body_Html = Bytes.toBytes("bo");

}
