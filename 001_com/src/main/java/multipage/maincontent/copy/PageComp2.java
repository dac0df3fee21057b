/*
 * Compares main-content text pulled from pages with cluster-level XPath rules against reference
 * text stored per URL and XPath, and counts how often they differ. It first loads three
 * tab-separated lookup files into maps, then streams compressed pages from a local record file,
 * inflating, charset-detecting and parsing each into a DOM. For each XPath of the page's cluster
 * it extracts and normalizes text, counts common and differing results, and keeps a random sample
 * of at most 20 differing cases, printed with the totals at the end.
 */
package multipage.maincontent.copy;

import com.evrovan.web.selector.maincontent.RuleBasedMainContentExtractor;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.ccil.cowan.tagsoup.Parser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PageComp2 {
	public static void main( String[] args ) throws IOException, InterruptedException, ParserConfigurationException {
		// clustering
		BufferedReader reader2 = new BufferedReader(new FileReader(new File("sample_url.txt")));
		// Each line is URL, tab, cluster id; a repeated URL keeps its last cluster.
		HashMap<String,String> url2cluster = new HashMap<String,String>();
		String line;
		while ((line=reader2.readLine()) != null) {
			String[] segs = line.split("\t");
			url2cluster.put(segs[0],segs[1]);
		}
		reader2.close();
		
		reader2 = new BufferedReader(new FileReader(new File("cluster_maincontent.txt")));
		// Each line is a cluster id followed by any number of XPath expressions; a cluster with no
		// XPaths maps to an empty list, so its pages produce no comparisons.
		HashMap<String, ArrayList<String>> cluster2mc = new HashMap<String,ArrayList<String>>();
		while ((line=reader2.readLine()) != null) {
			String[] segs = line.split("\t");
			ArrayList<String> mcs = new ArrayList<String>();
			for (int i=1; i<segs.length; ++i) mcs.add(segs[i]);
			cluster2mc.put(segs[0], mcs);
		}
		reader2.close();
		reader2 = new BufferedReader(new FileReader(new File("webkit_maincontent.txt")));
		// Keyed by URL and XPath joined with a tab, the same key built per page below; lines with
		// fewer than three fields are ignored.
		HashMap<String, String> webkit2mc = new HashMap<String,String>();
		while ((line=reader2.readLine()) != null) {
			String[] segs = line.split("\t");
			if (segs.length<3) continue;
			webkit2mc.put(segs[0]+"\t"+segs[1], segs[2]);
		}
		reader2.close();
		
		// Sampling state: sample_result never holds more than 20 entries, while sample_cnt counts
		// every differing case seen.
		Random ran = new Random();
		ArrayList<String> sample_result = new ArrayList<String>(); 
		int sample_cnt = 0;
		int common_cnt = 0;
		int diff_cnt = 0;
		// opw
		HashMap<String,String> xpath2text = new HashMap<String,String>();
		// The reader covers the whole local file as one split because the stream is set directly
		// and both fileLength and end are the file size.
		OriginPageInputFormatV3.OriginPageRecordReader reader = new OriginPageInputFormatV3.OriginPageRecordReader();
		FileSystem fs = FileSystem.getLocal(new Configuration());
		FSDataInputStream fdis = fs.open(new Path("pages1"));
		File file = new File("pages1");
		fdis.available();		
		reader.dis = fdis;
		reader.fileLength = file.length();
		reader.end = file.length();
		
		CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy.getInstance();
		// One buffer is reused for every page; the extra byte lets a page of exactly 4 MiB inflate
		// fully, and only the first resultLength bytes belong to the current page.
		byte[] output = new byte[4*1024*1024+1];
		codepageDetectorProxy.add(new ByteOrderMarkDetector());
	    codepageDetectorProxy.add(JChardetFacade.getInstance());
	    new RuleBasedMainContentExtractor();
	    XPathFactory xpathFac = XPathFactory.newInstance();
    	XPath xpath = xpathFac.newXPath();
    	int progress=0;
		// A record failing any check below is skipped without output, and exceptions in decoding
		// or parsing are swallowed, so bad pages simply drop out of both counts.
		while( reader.nextKeyValue() ) {
			progress++;
			if (progress%1000==0) 
				System.err.println("Progress: "+progress);
			
			reader.getCurrentKey();
			OriginPageWritable opw = reader.getCurrentValue(); 
			if( opw == null ) continue;
			// URLs longer than 256 characters are skipped.
			if (opw.url.toString().length()>256) continue;
		
			OriginPageWritable.Attribute err_reason = opw.getAttribute( "Error-Reason" ); 
			if( err_reason != null ) { continue; }
	       
			if( opw.body.getLength() <= 0 ) {
				continue;
			}      
			int rc = 0;
			try {
			// decompress 
			OriginPageWritable.Attribute originSizeAttr = opw.getAttribute( "Original-Size" );         	
			if( originSizeAttr == null ) { throw new IOException( "NULL Original-Size" ); }
			
			// Pages whose declared size exceeds the buffer are rejected before inflating.
			int originalSize = Integer.parseInt(originSizeAttr.val.toString());
			if (originalSize>4*1024*1024) {
				rc=1;
				throw new Exception("error");
			}
			Inflater decompresser = new Inflater();	      
			decompresser.setInput( opw.body.get(), opw.body.getOffset(), opw.body.getLength() );			
			
		    int resultLength=0;
		    try {
		    	// A single inflate call must yield the whole page; on corrupt data resultLength
		    	// stays 0, and any length other than Original-Size skips the page.
		    	resultLength = decompresser.inflate(output);
		    } catch (DataFormatException e) { 
		    	e.printStackTrace();
		    }
		    if (resultLength!= originalSize) {
		    	rc=2;
		    	throw new Exception("error");
		    }
			decompresser.end();
			
			// detect char-set for the raw data
			ByteArrayInputStream in = new ByteArrayInputStream(output);
			// Charset detection reads at most 50000 bytes: a 120000-byte page is sniffed from its
			// first 50000, a 3000-byte page from all 3000.
			int len = resultLength<50000 ? resultLength :50000;
			Charset charset = codepageDetectorProxy.detectCodepage(in,len);
			String htmlPage = new String(output,0, resultLength, charset);
		    try {
		        InputSource is = new InputSource(new StringReader(htmlPage));
		        // TagSoup turns arbitrary HTML into SAX events and the identity transform builds a
		        // W3C DOM from them, so standard XPath can run on the result.
		        XMLReader xmlreader = new Parser();
	            xmlreader.setFeature("http://xml.org/sax/features/namespaces", false);
	            Transformer transformer = TransformerFactory.newInstance().newTransformer();
	            DOMResult result = new DOMResult();
	            
	            transformer.transform(new SAXSource(xmlreader,is) , result );
	            Node htmlNode = result.getNode();
			
	    		// Pages whose URL has no cluster, or whose cluster has no XPath list, are skipped
	    		// by continuing the outer record loop.
	    		String clusterid = url2cluster.get(opw.url.toString());
	    		ArrayList<String> mcs = cluster2mc.get(clusterid);
	    		if (mcs==null) continue;
	    		for (String mc :mcs) {
	    			NodeList nodes = (NodeList) xpath.evaluate(mc,
	    						htmlNode, XPathConstants.NODESET);
	    			String s2 = "";
	    			// With no match, s2 stays empty, nothing is stored, and the empty text is
	    			// still compared below.
	    			if (nodes.getLength()==0) {
	    				//not calc
	    			} else {
	    				for ( int i = 0; i < nodes.getLength(); i++ ) {
		    				Node node = nodes.item(i);
		    				// Text of all matched nodes is concatenated in the order the node list
		    				// returns them.
		    				s2 += node.getTextContent();			
	    				}
		    			// Each optional group may match empty, so this removes single whitespace
		    			// characters and literal "&nbsp;" and "&gt;" sequences.
		    			s2 = s2.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?","");
		    			xpath2text.put(opw.url.toString()+"\t"+mc, s2);
	    			}
	    			String text = webkit2mc.get(opw.url.toString()+"\t"+mc);
	    			boolean is_diff = false;
	    			if (text!=null) {
	    				// Only lengths are compared: a difference above 10 counts as differing, so
	    				// reference 120 against extracted 105 differs by 15, while 120 against 112
	    				// counts as common.
	    				if (Math.abs(text.length()-s2.length())>10) {
	    					diff_cnt++;
	    					is_diff = true;
	    				} else {
	    					common_cnt++;
	    				}
	    			} else {
	    				// With no reference text, a non-empty extraction counts as differing and
	    				// an empty one enters neither total.
	    				if (s2!=null && s2.length()>0) {
	    					diff_cnt++;
	    					is_diff = true;
	    				}
	    			}
	    			if (is_diff) {
	    				sample_cnt++;
	    				// Reservoir sampling: the first 20 differing cases fill the list, then the
	    				// k-th one replaces a random slot with probability 20/k, e.g. the 40th is
	    				// kept when nextInt(40) returns 0 to 19.
	    				if (sample_cnt<=20) {
	    					// A sample is a header of "1", URL and XPath, then the reference text
	    					// (printed as null when absent), then the extracted text.
	    					sample_result.add("1\t"+opw.url.toString()+"\t"+mc+"\n"+text+"\n"+s2+"\n");
	    				} else {
	    					int index = ran.nextInt(sample_cnt);
	    					if (index<20) {
	    						sample_result.set(index, "1\t"+opw.url.toString()+"\t"+mc+"\n"+text+"\n"+s2+"\n");
	    					}
	    					
	    				}
	    			}
	    			
	    		}
		    }catch( Exception exc2 ) {}  	
			} catch( Exception exc ) {}
		}
		for (String sr : sample_result) {
			System.out.println(sr);
		}
		// Final line gives the common count and the differing count, tab-separated.
		System.out.println(common_cnt+"\t"+diff_cnt);
	}
}
