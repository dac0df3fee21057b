/*
 * Compares main-content text extracted from stored pages with reference text and prints difference
 * statistics. main loads three tab-separated files into maps: URL to cluster, cluster to XPath
 * list, and URL plus XPath to reference text. It then streams records from the local file pages1,
 * inflates, decodes and parses each body, and applies each XPath of the page's cluster. Each
 * result counts as common or different, and up to 20 differing results are sampled and printed
 * with the counts.
 */
package multipage.maincontent;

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
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PageComp2
{
	public static void	main(String args[]) throws IOException, InterruptedException, ParserConfigurationException
	{
		// Each line must hold at least a URL and a cluster id, and a repeated URL keeps its last
		// cluster.
		BufferedReader	reader2= new BufferedReader(new FileReader(new File("sample_url.txt")));
		String	line;
		HashMap<String,String>	url2cluster= new HashMap<String,String>();
		while	((line=reader2.readLine())!=null)
		{
			String[]	segs= line.split("\t");
			url2cluster.put(segs[0], segs[1]);
		}
		reader2.close();

		// Field 0 is the cluster id and every later field is one XPath expression.
		reader2= new BufferedReader(new FileReader(new File("cluster_maincontent.txt")));
		HashMap<String, ArrayList<String>>	cluster2mc= new HashMap<String, ArrayList<String>>();
		while	((line=reader2.readLine())!=null)
		{
			String[]	segs= line.split("\t");
			ArrayList<String>	mcs= new ArrayList<String>();
			for	(int i= 1; i<segs.length; i++)
				mcs.add(segs[i]);
			cluster2mc.put(segs[0], mcs);
		}
		reader2.close();

		// Keys join URL and XPath with a tab, matching the lookup key built below; shorter lines
		// are dropped.
		reader2= new BufferedReader(new FileReader(new File("webkit_maincontent.txt")));
		HashMap<String, String>	webkit2mc= new HashMap<String, String>();
		while	((line=reader2.readLine())!=null)
		{
			String[]	segs= line.split("\t");
			if	(segs.length<3)
				continue;
			webkit2mc.put(new StringBuilder(String.valueOf(segs[0])).append("\t").append(segs[1]).toString(),
				segs[2]);
		}
		reader2.close();

		//对比
		Random	ran= new Random();
		ArrayList<String>	sample_result= new ArrayList<String>();
		int	sample_cnt= 0, common_cnt= 0, diff_cnt= 0;
		HashMap<String, String>	xpath2text= new HashMap<String, String>();
		// The stream and both length bounds are set directly so the reader's range spans the whole
		// local file.
		OriginPageInputFormatV3.OriginPageRecordReader reader = new OriginPageInputFormatV3.OriginPageRecordReader();
		FileSystem fs = FileSystem.getLocal(new Configuration());
		FSDataInputStream fdis = fs.open(new Path( "pages1"));
		File	file= new File("pages1");
		fdis.available();
		reader.dis = fdis;
		reader.fileLength = file.length();
        reader.end = file.length();
        
        CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy.getInstance();	
		// The buffer is one byte larger than the biggest accepted Original-Size, so an oversized
		// inflated body fills it and cannot match the declared size.
		byte[] output = new byte[4194305];
		codepageDetectorProxy.add(new ByteOrderMarkDetector());
	    codepageDetectorProxy.add(JChardetFacade.getInstance());
	    
	    RuleBasedMainContentExtractor dt_extractor= new RuleBasedMainContentExtractor();
	    XPathFactory xpathFac = XPathFactory.newInstance();
		javax.xml.xpath.XPath xpath= xpathFac.newXPath();
		int	progress= 0;
		while	(reader.nextKeyValue())
		{
			++progress;
			if	(0==progress%1000)
				System.err.println(new StringBuilder("Progress: ").append(progress).toString());
			reader.getCurrentKey();
			OriginPageWritable	opw	= reader.getCurrentValue();
			if	(null==opw)
				continue;
			// Records with a URL over 256 characters, an Error-Reason attribute or an empty body
			// are skipped uncounted.
			if	(opw.url.toString().length()>256)
				continue;
			int	rc= 0;
			OriginPageWritable.Attribute err_reason = opw.getAttribute("Error-Reason");
			if(err_reason != null){
				continue;
			}else if(opw.body.getLength() > 0){
				// Any exception here, such as a missing or non-numeric Original-Size, drops the
				// rest of this page and moves on.
				try {
					OriginPageWritable.Attribute originSizeAttr = opw.getAttribute("Original-Size");
					if(originSizeAttr == null)throw new IOException("NULL Original-Size");
					int originalSize = Integer.parseInt(originSizeAttr.val.toString());
					if(originalSize > 4194304){
						rc= 1;
						throw new Exception("error");
					}
					Inflater decompresser = new Inflater();
					decompresser.setInput(opw.body.get(), opw.body.getOffset(), opw.body.getLength());
					int resultLength = 0;
					try {
						// On a DataFormatException resultLength stays 0, so the size check rejects
						// the page unless Original-Size is 0.
						resultLength = decompresser.inflate(output);
					} catch (DataFormatException e) {
						e.printStackTrace();
					}
					if(resultLength != originalSize){
						rc= 2;
						throw new Exception("error");
					}
					decompresser.end();
					ByteArrayInputStream in= new ByteArrayInputStream(output);
					int len = 0;
					// Charset detection reads at most 50000 bytes: a 120000-byte page is judged by
					// its first 50000.
					if (resultLength < 50000) {
						len = resultLength;
					} else {
						len = 50000;
					}
					Charset charset = codepageDetectorProxy.detectCodepage(in, len);
					String htmlPage = new String(output, 0, resultLength, charset);
					try
					{
						// TagSoup parses possibly malformed HTML with namespaces off, and an
						// identity transformer builds the DOM.
						InputSource	is= new InputSource(new StringReader(htmlPage));
						XMLReader	xmlreader= new org.ccil.cowan.tagsoup.Parser();
						xmlreader.setFeature("http://xml.org/sax/features/namespaces", false);
						javax.xml.transform.Transformer	transformer= TransformerFactory.newInstance().newTransformer();
						DOMResult	result= new DOMResult();
						transformer.transform(new SAXSource(xmlreader, is), result);
						Node html_node = result.getNode();
						
						// A URL with no cluster, or a cluster with no XPath list, yields no
						// counts; continue moves to the next record.
						String	clusterid= url2cluster.get(opw.url.toString());
						ArrayList<String>	mcs= cluster2mc.get(clusterid);
						if	(null==mcs)
							continue;
						for	(String mc: mcs)
						{
							NodeList nodes= (NodeList)xpath.evaluate(mc, html_node, XPathConstants.NODESET);
							String	s2= "";
							if	(0!=nodes.getLength())
							{
								for	(int i= 0; i<nodes.getLength(); ++i)
								{
									Node node= nodes.item(i);
									s2= new StringBuilder(String.valueOf(s2)).append(node.getTextContent()).toString();
								}
								// Every part of the pattern is optional, so each space, tab, CR
								// and LF and each literal &nbsp; or &gt; is removed.
								s2= s2.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?", "");
								xpath2text.put(new StringBuilder(String.valueOf(opw.url.toString())).append("\t").append(mc).toString(), s2);
							}

							//fetch webkit result
							String	text= webkit2mc.get(new StringBuilder(String.valueOf(opw.url.toString())).append("\t").append(mc).toString());
							boolean	is_diff= false;
							// With reference text, lengths within 10 count as common: 100 against
							// 110 is common, 100 against 111 different; without it, only a
							// non-empty extraction counts as different.
							if	(null!=text)
							{
								if	(Math.abs(text.length()-s2.length())>10)
								{
									++diff_cnt;
									is_diff= true;
								}else{
									++common_cnt;
								}
							}else if	(null!=s2&&s2.length()>0){
								++diff_cnt;
								is_diff= true;
							}
							// Reservoir sampling: the first 20 differences are appended, then the
							// k-th replaces a random slot with probability 20/k, so the 40th has
							// chance one half.
							if	(is_diff)
							{
								++sample_cnt;
								if	(sample_cnt<=20)
								{
									sample_result.add(new StringBuilder("1\t").append(opw.url.toString()).append("\t").append(mc).append("\n").
										append(text).append("\n").append(s2).append("\n").toString());
								}else{
									int index= ran.nextInt(sample_cnt);
									if	(index<20)
									{
										sample_result.set(index, new StringBuilder("1\t").append(opw.url.toString()).append("\t").append(mc).append("\n").
											append(text).append("\n").append(s2).append("\n").toString());
									}
								}
							}
						}
					}catch(Exception e)	{
					}
				}catch(Exception e)	{
				}
			}
		}

		// Each sample is 1, URL and XPath, then reference text (null when absent), then extracted
		// text; last comes common and different counts.
		for	(String sr: sample_result)
			System.out.println(new StringBuilder("").append(sr).toString());
		System.out.println(new StringBuilder(String.valueOf(common_cnt)).append("\t").append(diff_cnt).toString());
	}
}
