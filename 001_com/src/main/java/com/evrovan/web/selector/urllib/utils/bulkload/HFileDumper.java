/*
 * Reads one HBase HFile cell by cell and prints the decoded value of each cell whose column family
 * and qualifier match one of the known url-library columns, skipping all others. The file location
 * comes from the PATH configuration key, which ToolRunner lets callers set with -D. The run opens
 * the file through a FileSystem chosen by that URI, scans from the first cell to the last, then
 * closes the reader and stops the block cache. Output goes to standard output, one line per
 * matched cell.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.net.URI;
import java.net.URL;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HFileDumper extends Configured implements Tool{
	/**
	 * Configuration key holding the full URI of the HFile to dump, scheme included, since the
	 * FileSystem is picked from it.
	 */
	public static final String PATH = "com.evrovan.web.selector.hfile_dumper.path";

	public static void main(String[] args) throws Exception{
		ToolRunner.run(HBaseConfiguration.create(), new HFileDumper(), args);
	}

	@Override
	public int run(String[] args) throws Exception {
		// The JVM accepts a URL stream handler factory only once, so a second call to run in the
		// same process fails here with an Error.
		URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
		// the HFile to dump: setting PATH (-D), by default the one the tool was written for
		URI pathURI = new URI(getConf().get(PATH, "hdfs://namenode.example:6230/user/someuser/user_result_bulk/20130225/3/f8c8996fef8545ddbb63f6227a9132f9"));
		
		// With the HDFS cache off, FileSystem.get below builds a fresh instance instead of sharing
		// a cached one.
		getConf().set("fs.hdfs.impl.disable.cache", "true");
        FileSystem fs = FileSystem.get(pathURI, getConf());
        
        Path path = new Path(pathURI);
        HFile.Reader hfileReader = HFile.createReader(fs, path, new CacheConfig(getConf()), getConf());
        // File info is loaded before the scanner is taken from the reader.
        hfileReader.loadFileInfo();
        // The arguments ask to cache blocks as they are read and to use streaming rather than
        // positional reads.
        HFileScanner scanner = hfileReader.getScanner(true, false);
        // seekTo() stands on the first cell: read it before next() moves on
        boolean more = scanner.seekTo();

        // Compares byte arrays lexicographically; 0 means the family or qualifier is identical.
        Bytes.ByteArrayComparator comp = new Bytes.ByteArrayComparator();
        
        // seekTo returns false for a file with no cells, so an empty HFile prints nothing and the
        // method still returns 0.
        while(more){
        	// ensureKeyValue gives a KeyValue view of the scanner's current cell so its family,
        	// qualifier, row and value can be read.
        	KeyValue kv = KeyValueUtil.ensureKeyValue(scanner.getKeyValue());
        	byte[] family = kv.getFamily();
        	byte[] qualifier = kv.getQualifier();
        	byte[] docid = kv.getRow();
        	UrlLibrary.ToHexString(docid);
        	
        	if( (comp.compare(family, MetaConst.CF_URL_LIB_1) == 0) 
        	&&  (comp.compare(qualifier, MetaConst.QF_URL_LIB_1_URL) == 0) ){
		    	// The URL column is decoded with the ASCII charset of ProcessRecord.
		    	String url = new String(kv.getValue(), ProcessRecord.CHARSET_URL_ASCII);  
		    	System.out.println(url);
        	}
        	
        	if( (comp.compare(family, MetaConst.CF_URL_LIB_1) == 0)
        	&&  (comp.compare(qualifier, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY) == 0) ){
		    	// The property columns are parsed by their own getFromBytes and printed through
		    	// toString.
		    	FirstProperty fp = FirstProperty.getFromBytes(kv.getValue());
		    	System.out.println(fp);
        	}
        	
        	if( (comp.compare(family, MetaConst.CF_URL_LIB_0) == 0) 
        	&&  (comp.compare(qualifier, MetaConst.QF_URL_LIB_0_PA_PROPERTY) == 0) ){
		    	PaProperty pa = PaProperty.getFromBytes(kv.getValue());
		    	System.out.println(pa);
        	}
        	
        	if( (comp.compare(family, MetaConst.CF_URL_LIB_0) == 0) 
        	&&  (comp.compare(qualifier, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY) == 0) ){
		    	FetchProperty fp = FetchProperty.getFromBytes(kv.getValue());
		    	System.out.println(fp);
        	}
        	
        	if( (comp.compare(family, MetaConst.CF_URL_LIB_IO) == 0)
        	&&  (comp.compare(qualifier, MetaConst.QF_URL_LIB_I_RULE_PROPERTY) == 0) ){
            	// The rule column is taken as Text, which decodes its bytes as UTF-8.
            	Text t = new Text(kv.getValue());
        		System.out.println(t.toString());
        	}
        	
        	if( (comp.compare(family, MetaConst.CF_URL_LIB_2) == 0) 
        	&&  (comp.compare(qualifier, MetaConst.QF_URL_LIB_2_LA_PROPERTY) == 0) ){
		    	LaProperty lp = LaProperty.getFromBytes(kv.getValue());
		    	System.out.println(lp);
        	}
        	
        	if( (comp.compare(family, MetaConst.CF_URL_LIB_3) == 0) 
        	&&  (comp.compare(qualifier, MetaConst.QF_URL_LIB_3_USER_PROPERTY) == 0) ){
		    	UserProperty up = UserProperty.getFromBytes(kv.getValue());
		    	System.out.println(up);
        	}
        	// next returns false once the last cell has been read, which ends the loop.
        	more = scanner.next();
        }

        hfileReader.close();

        // Stops the block cache that a CacheConfig built from this configuration reports, if there
        // is one, once the reader is closed.
        BlockCache bc = new CacheConfig(getConf()).getBlockCache();
        if (bc != null) {
          bc.shutdown();
        }
		return 0;
	}

}
