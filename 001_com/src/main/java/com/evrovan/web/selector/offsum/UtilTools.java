/*
 * Static helpers for URLs, queries and text files, sharing no state, so any method can be called
 * alone in any order. URL helpers take host or domain offsets from UrlInfo, screen URLs, detect
 * home pages, and rewrite scheme-less URLs for a few hosts so that parameter variants collapse to
 * one key. Query helpers trim, lowercase and widen characters, and test digit and id formats.
 * splitForSiteTitle and mySplitMultiChar run a three-state scanner that asks isSplitChar about
 * each character. File helpers stream whole files, and like most methods here they catch
 * exceptions instead of throwing.
 */
package com.evrovan.web.selector.offsum;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Base64;

public class UtilTools {
	
	
	/**
	 * 根据url提取其网站site（主机名部分）
	 * @param url
	 * @return
	 */
	public static String getSite(String url)
	{
		// UrlInfo supplies the host offsets; substring treats the head as inclusive and the tail
		// as exclusive.
		UrlInfo urlinfo = new UrlInfo(url);
		String site = url.substring(urlinfo.getHostHead(), urlinfo.getHostTail());
		// Diagnostic output to stdout, printed when the head offset is negative or the tail
		// reaches the URL length.
		if(urlinfo.getHostHead()<0 || urlinfo.getHostTail()>= url.length())
		{
			System.out.println(urlinfo.getHostHead()+"\t"+urlinfo.getHostTail()+"\t"+url.length());
			System.out.println(url);
		}
		return site;
	}
	
	/**
	 * 根据url提取其domain
	 * @param url
	 * @return
	 */
	public static String getDomain(String url)
	{
		UrlInfo urlinfo = new UrlInfo(url);
		// Same offset convention as getSite, using UrlInfo's domain bounds instead of its host
		// bounds.
		String site = url.substring(urlinfo.getDomainHead(), urlinfo.getDomainTail());
		return site;
	}
	
	
	/**
	 * Shannon entropy in nats, the sum of -p·ln(p) over the map's counts. Example: two sites with
	 * 5 documents each and doc_count 10 give p = 0.5 twice, so the result is 2·0.5·ln2 ≈ 0.693. A
	 * zero count gives 0·ln(0), which is NaN in Java doubles and makes the whole sum NaN.
	 */
	public static double getEntropy(HashMap<String, Integer> hashForCompute, int doc_count)
	{
		double entropy = 0;
		for(Map.Entry<String, Integer> entry:hashForCompute.entrySet())
		{
			Integer siteDocNum = entry.getValue();
			// doc_count is not checked against the sum of the counts, so the probabilities need
			// not add up to 1.
			double prop = (double)siteDocNum/doc_count;//该site的文档数占总的文档数的比率
			entropy += -(prop)*Math.log(prop);			
		}
		return entropy;
	}
	
	public static boolean maybeValidUrl(String url) {
        if (url == null)
            return false;
        if (!url.startsWith("http://"))
            return false;
        if (url.length() > 1000)
            return false;
        String site = siteOf(url);
        if (site.indexOf('%') >= 0)
            return false;
        if (site.indexOf(' ') >= 0)
            return false;
        if (site.indexOf('\t') >= 0)
            return false;
        if (site.indexOf('\r') >= 0)
            return false;
        if (site.indexOf('.') < 0)
            return false;
        return true;
    }
	
	//取"http://"之后到第一个'/'之前的部分
	public static String siteOf(String url) {
		int i = url.indexOf('/', 7);
		if (i < 0)
			return url.substring(7);
		return url.substring(7, i);
	}
	
    /**
     * url标准化
	 * @param url
	 * @return
	 */
	public static String baiduUrlNormalize(String url)
	{
	    // Inputs here carry no scheme and start with the host, either raw or with "/"
	    // percent-encoded as "%2F". For this host everything from the first "&fr=" or its encoded
	    // form "%26fr%3D" is cut. Example: "host/p/1?a=b&fr=x" becomes "host/p/1?a=b".
	    if (url.startsWith("tieba.baidu.com/") || url.startsWith("tieba.baidu.com%2F"))
	    {
	        int splitPos = url.indexOf("&fr=");
	        if (splitPos > 0)
	            return url.substring(0, splitPos);
	        splitPos = url.indexOf("%26fr%3D");
	        if (splitPos > 0)
	            return url.substring(0, splitPos);
	    }
	    else if (url.startsWith("baike.baidu.com/") || url.startsWith("baike.baidu.com%2F"))
	    {
	        String temp_url = url;
	        // Encoded input is decoded with GBK first so that '?', '&' and '=' become visible; if
	        // decoding fails, the raw string is parsed instead.
	        if (url.startsWith("baike.baidu.com%2F"))
            {
	            try
	            {
	                temp_url = URLDecoder.decode(url, "gbk");
	            }
	            catch (Exception e)
	            {
	                ; // do nothing
	            }
            }
	        int splitPos = temp_url.indexOf("?");
	        if (splitPos > 0)
	        {
	            //分离出问题
	            String head = temp_url.substring(0, splitPos);
	            String paras = temp_url.substring(splitPos + 1);
	            String items[] = paras.split("&");
	            String fromenter = "";
	            String redirect = "";
	            for(String item: items)
	            {
	                // A parameter counts only if it has exactly one '=' and a non-empty value;
	                // every parameter other than fromenter and redirected is dropped.
	                String[] key_value = item.split("=");
	                if (key_value.length != 2 || key_value[1].compareTo("") == 0)
	                {
	                    continue;
	                }
	                else if (key_value[0].equals("fromenter"))
	                {
	                    fromenter = key_value[1];
                        int pos = fromenter.indexOf("#");
                        // The fragment is removed only when '#' is not the value's first char.
                        if (pos > 0)
                        {
                            fromenter = fromenter.substring(0, pos);
                        }
	                }
	                else if (key_value[0].equals("redirected"))
	                {
	                    // The value of redirected is discarded and replaced by a fixed token, so
	                    // every redirect variant maps to the same key.
	                    redirect = "seachword";
	                }
	            }
	            try
	            {
	                // The rebuilt URL is GBK URL-encoded even when the input was raw. Example:
	                // "host/v/1.htm?fromenter=abc&sp=2" becomes the encoded form of
	                // "host/v/1.htm?fromenter=abc", i.e. "host%2Fv%2F1.htm%3Ffromenter%3Dabc".
	                if (fromenter.equals(""))
	                {
	                    if (!redirect.equals(""))
	                    {
	                        //只有重定向
	                        return URLEncoder.encode(String.format("%s?%s", head, "redirected=" + redirect), "gbk");
	                    }
	                    else
	                    {
	                        //无任何参数，保持原样
	                        return url;
	                    }
	                    
	                }
	                else
	                {
	                    if (redirect.equals(""))
                        {
	                        //没有重定向，只有fromenter
	                        return URLEncoder.encode(String.format("%s?%s", head, "fromenter=" + fromenter), "gbk");
                        }
	                    else
	                    {
	                        //都有
	                        return URLEncoder.encode(String.format("%s?%s&%s", head, "fromenter=" + fromenter, "redirected="+redirect), "gbk");
	                    }
	                }
	            }
	            catch (Exception e)
	            {
	                // An encoding failure, or a URL without '?', falls through to the final return
	                // of the input unchanged.
	                ;// do nothing
	            }
	        }
	    }
        else if (url.startsWith("zhidao.baidu.com/") || url.startsWith("zhidao.baidu.com%2F"))
        {
            // For this host everything from the first ".html" on is cut, extension included.
            // Example: "host/question/12.html?x=1" becomes "host/question/12".
            int splitPos = url.indexOf(".html");
            if (splitPos > 0)
                return url.substring(0, splitPos);
        }
        else if (url.startsWith("www.qiyi.com/") || url.startsWith("www.qiyi.com%2F"))
        {
            String temp_url = url;
            if (url.startsWith("www.qiyi.com%2F"))
            {
                try
                {
                    temp_url = URLDecoder.decode(url, "gbk");
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
            // For this host the whole query string is dropped and the head is returned
            // GBK-encoded; without a '?' the input comes back unchanged.
            int splitPos = temp_url.indexOf("?");
            if (splitPos > 0)
            {
                //分离出问题
                String head_url = temp_url.substring(0, splitPos);
                try {
                    return URLEncoder.encode(head_url, "gbk");
                }
                catch (Exception e)
                {
                    return url;
                }
            }
        }
        return url;
	}
	
	/**
	 * 将query中的空白字符统一，并转换成全角
	 * @param oriQuery
	 * @return
	 */
	public static String queryNormalize(String oriQuery)
	{
		oriQuery = oriQuery.trim();
		oriQuery = oriQuery.replaceAll("[ 	]+", " ");
		oriQuery = oriQuery.toLowerCase();
		oriQuery = ToSBC(oriQuery);
		return oriQuery;
	}
	
	//半角转全角：
	public static String ToSBC(String input) {
		// A space becomes U+3000, and every other char below 0x7F is shifted up by 65248 (0xFEE0):
		// for example 'a' (0x61) becomes U+FF41. Control chars below 0x20 are shifted too, for
		// example tab becomes U+FEE9.
		char c[] = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] < '\177') {
				c[i] = (char) (c[i] + 65248);

			}
		}
		return new String(c);
	}
	//全角转半角：
	public static String ToDBC(String input) {
		// Inverse of ToSBC for U+3000 and U+FF01..U+FF5E: U+FF01 − 65248 gives 0x21 '!'. Printable
		// ASCII therefore survives a ToSBC/ToDBC round trip.
		char c[] = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uff00' && c[i] < '\uff5f') {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}
	
	public static boolean isVrid(String inputStr)
	{
		// Accepts only strings of 4 to 8 chars made entirely of ASCII digits: "12345" passes,
		// while "123" and "12a4" fail.
		if(inputStr.length()<4 || inputStr.length()>8)
			return false;
		for(int i=0;i<inputStr.length();i++)
		{
			// The two subtractions amount to c < '0' or c > '9'.
			if(((int)inputStr.charAt(i)- (int)'0')<0 || ((int)inputStr.charAt(i)-(int)'9')>0)
				return false;
		}
		return true;
	}
	
	public static String vridNormalize(String vrid)
	{
		//将6位数字转换成8位，如123456转变成10023456，否则不变化
		if(vrid.length()==6)
		{
			String head = vrid.substring(0,1);
			String body = vrid.substring(1);
			return String.format("%s00%s", head, body);
		}
		else
			return vrid;
	}
	
	public static boolean isAscii(String inputStr)
	{
		for(int i=0;i< inputStr.length() ;i++)
		{
			char c = inputStr.charAt(i);
			// The limit is 255, so Latin-1 chars such as 'é' also pass; an empty string returns
			// true.
			if(c>255)
				return false;
		}
		return true;
	}
	
	/**
	 * 判断输入字符串是否由数字组成
	 * @param inputStr
	 * @return
	 */
	public static boolean isDigit(String inputStr)
	{
		// Only ASCII '0'..'9' count, so full-width digits fail, as do null and "".
		if(inputStr==null || inputStr.length()==0)
			return false;
		for(int i=0;i< inputStr.length() ;i++)
		{
			char c = inputStr.charAt(i);
			if(c<'0' || c>'9')
				return false;
		}
		return true;
	}
	
	
	
	/**
	 * 将黑白名单中以'|'分隔的记录中的query进行编码，并转换为urlserver的输入格式：
	 * prefix + 编码后的query + '\t' + url
	 * @param line
	 */
	public static String transferBlackWhiteLine(String line, String prefix)
	{
		if(line==null)
			return null;
		// The '|' is wrapped in a character class so that it matches literally rather than acting
		// as regex alternation. Trailing empty fields are dropped by split, so "a|b|" has only 2
		// items and yields null.
		String items[] = line.split("[|]");
		if(items.length<3)
			return null;
		try
		{
			String query = items[1];
			String encodeQuery = URLEncoder.encode(query, "gbk");
			String url = items[2];
			return new String(prefix + encodeQuery + "\t" + url + "\n");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 将0x00这个分隔符替换为制表符
	 * @param filePath
	 */
	public static void removeSplashZero(String filePath, String outPath)
	{
		try
		{
			FileInputStream fis = new FileInputStream(filePath);
			FileOutputStream fos  = new FileOutputStream(outPath);
			// The file is processed in 64 KiB chunks, and each zero byte is replaced in place
			// before the chunk is written.
			byte[] buf = new byte[1024*64];
			int readLength = 0;
			while((readLength = fis.read(buf))!=-1)
			{
				for(int i=0;i<readLength;i++)
				{
					if(buf[i]==(byte)0)
					{
						buf[i]=(byte)0x09;
					}
				}
				// Only readLength bytes are written, so stale bytes from an earlier, longer chunk
				// are never copied.
				fos.write(buf, 0, readLength);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void fromGBKToUTF8(String filePath, String outPath)
	{
		try
		{
			FileInputStream fis = new FileInputStream(filePath);
			FileOutputStream fos  = new FileOutputStream(outPath);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "gbk"));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "utf8"));
			
			String line;
			// readLine drops "\n" or "\r\n" and each line is written back with "\n", so CRLF
			// becomes LF and the last line always ends with a newline.
			while((line=br.readLine())!=null)
			{
				bw.write(line+"\n");
			}
			br.close();
			bw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void fromUTF8ToGBK(String filePath, String outPath)
	{
		try
		{
			FileInputStream fis = new FileInputStream(filePath);
			FileOutputStream fos  = new FileOutputStream(outPath);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "utf8"));
			// Same line handling as fromGBKToUTF8; chars that GBK cannot encode are written by
			// OutputStreamWriter as its replacement byte.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "gbk"));
			
			String line;
			while((line=br.readLine())!=null)
			{
				bw.write(line+"\n");
			}
			br.close();
			bw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	public static String[] splitUrl(String inputStr)
	{
		String []segments = null;
		try
		{
			// Splits on runs of one or more chars from the class, which also holds ASCII
			// punctuation, tab and space. A leading separator yields an empty first element, while
			// trailing empty elements are dropped by split.
			segments = inputStr.split("[\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u754c\uff03\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6854\uff3d\uff3f\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7d530\t,_\\-\\|\\[\\]\\(\\)\\<\\> ]+");
			inputStr.indexOf("");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 	segments;
	}
	
    public static String[] splitForSiteTitle(String inputStr)
    {
		String []items = null;
        try
        {
            ArrayList<String> segList = new ArrayList<String> ();
            // State 0 is the first char, 1 is inside a separator run, and 2 is inside a text run;
            // the buffer is emitted at each switch between runs. Separator runs are kept as items,
            // so joining the result gives back the input. Example with ' ' and '-' as separators:
            // "ab - cd" gives ["ab", " - ", "cd"].
            int status = 0;
            StringBuffer strBuf = new StringBuffer();
            for(int i=0;i<inputStr.length();i++)
            {
                char c=inputStr.charAt(i);
                switch(status)
                {
                    case 0:
                    {
                        strBuf.append(c);
                        // The set is matched char by char, not as a regex, so the backslashes
                        // written before '-', '|' and the brackets are separators here as well.
                        if(isSplitChar(c, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u754c\uff03\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6854\uff3d\uff3f\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7d530\t,_\\-\\|\\[\\]\\(\\)\\<\\> "))
                            status=1;
                        else
                            status=2;
                        break;
                    }
                    case 1:
                    {
                        if(isSplitChar(c, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u754c\uff03\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6854\uff3d\uff3f\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7d530\t,_\\-\\|\\[\\]\\(\\)\\<\\> "))
                        {
                            //状态不变，不涉及到输出信息
                            strBuf.append(c);
                            status=1;
                        }
                        else
                        {
                            status=2;
                            segList.add(strBuf.toString());
                            strBuf.delete(0, strBuf.length());
                            strBuf.append(c);
                        }
                        break;                            
                    }
                    case 2:
                    {
                        if(isSplitChar(c, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u754c\uff03\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6854\uff3d\uff3f\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7d530\t,_\\-\\|\\[\\]\\(\\)\\<\\> "))
                        {
                            status=1;
                            segList.add(strBuf.toString());
                            strBuf.delete(0, strBuf.length());
                            strBuf.append(c);
                        }
                        else
                        {
                            //状态不变，不涉及到输出信息
                            status=2;
                            strBuf.append(c);
                        }
                        break;                            
                    }						                      						   	
                }
            }
            // Flushes the final run. An empty input gives an empty array, while an exception gives
            // null.
            if(strBuf.length()!=0)
            {
                segList.add(strBuf.toString());
                strBuf.delete(0, strBuf.length());
            }
			items = new String[segList.size()];
			segList.toArray(items);
        }
        catch(Exception e)
        {
            e.toString();
        }
        return items;
    }
	
	/**
	 * 判断输入字符是否为分隔符,逐个字符比较
	 * @param inputChar, 输入字符
	 * @param splitStr, 分隔符组成的字符串
	 * @return
	 */
	public static boolean isSplitChar(char inputChar, String splitStr)
	{
		try
		{
			// Linear scan of splitStr, which acts as a plain set of chars; a null splitStr is
			// caught and yields false.
			for(int i=0;i<splitStr.length();i++)
			{
				char c=splitStr.charAt(i);
				if(c==inputChar)
					return true;
			}
			return false;
		}
		catch(Exception e)
		{
			e.toString();
		}
		return false;
	}
	
	/**
	 * 根据分隔字符串进行分割,并删除最后的空分割片段
	 * @param inputStr
	 * @param splitStr
	 * @return
	 */

    public static String[] mySplit(String inputStr, String splitStr)
    {
		try
		{	
		    int startPos=0;
		    int splitPos=0;
		    ArrayList<String> buf=new ArrayList<String>(1000);
		    // Literal, non-regex split; splitStr must be non-empty. Empty pieces between adjacent
		    // separators are kept, but a trailing separator adds no empty last piece. Example:
		    // ("a,,b,", ",") gives ["a", "", "b"].
		    while((splitPos=inputStr.indexOf(splitStr, startPos))!=-1){
		            String segStr=inputStr.substring(startPos, splitPos);
		            buf.add(segStr);
		            startPos=splitPos+splitStr.length();
		     }
		     if(startPos!=inputStr.length())
		     {
		        //不等于说明最后还有片段
		        String segStr=inputStr.substring(startPos);
		        buf.add(segStr);
		     }
		     String[]retArray=new String[buf.size()];
		     buf.toArray(retArray);
		     return retArray;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
    }
	
    public static String[] mySplitMultiChar(String inputStr, String splitCharSequence)
    {
		String []items = null;
        try
        {
            ArrayList<String> segList = new ArrayList<String> ();
            int status = 0;
            StringBuffer strBuf = new StringBuffer();
            for(int i=0;i<inputStr.length();i++)
            {
                char c=inputStr.charAt(i);
                switch(status)
                {
                    case 0:
                    {
                        strBuf.append(c);
                        if(isSplitChar(c, splitCharSequence))
                            status=1;
                        else
                            status=2;
                        break;
                    }
                    case 1:
                    {
                        if(isSplitChar(c, splitCharSequence))
                        {
                            //状态不变，不涉及到输出信息
                            strBuf.append(c);
                            status=1;
                        }
                        else
                        {
                            // Unlike splitForSiteTitle, a separator run is cleared instead of
                            // emitted, so only text runs reach the result.
                            status=2;
                            strBuf.delete(0, strBuf.length());
                            strBuf.append(c);
                        }
                        break;                            
                    }
                    case 2:
                    {
                        if(isSplitChar(c, splitCharSequence))
                        {
                            status=1;
                            segList.add(strBuf.toString());
                            strBuf.delete(0, strBuf.length());
                            strBuf.append(c);
                        }
                        else
                        {
                            //状态不变，不涉及到输出信息
                            status=2;
                            strBuf.append(c);
                        }
                        break;                            
                    }						                      						   	
                }
            }
            if(strBuf.length()!=0)
            {
                // The last buffer is added only when it holds text, so trailing and leading
                // separators never appear. Example with ",;": "a,;b;" gives ["a", "b"], and an
                // input made only of separators gives an empty array.
                if (status==2)
                    segList.add(strBuf.toString());
            }
			items = new String[segList.size()];
			segList.toArray(items);
        }
        catch(Exception e)
        {
            e.toString();
        }
        return items;
    }
	
	public static byte[] getMD5(byte[] source)
	{
		// Returns the first 4 of the 16 MD5 bytes, e.g. d4 1d 8c d9 for an empty input; if MD5 is
		// unavailable, 4 zero bytes come back.
		byte[] buf = new byte[4];
		try
		{
			 MessageDigest md = MessageDigest.getInstance("MD5");
			 md.update(source);
			 byte[] tmp =  md.digest();
			 for(int i=0;i<4;i++)
			 {
				 buf[i]=tmp[i];
			 }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return buf ;
	}
	
	
	public static String metasearchDecode(String encoded, String charSet) 
	{
		
		//解码密钥（占位值）
		byte[] keyA = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		byte[] keyB = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		// Base64 comes from HBase's util package. The decoded array must be non-empty, because
		// byte 0 seeds prevValue and is never emitted itself.
		byte[] target = Base64.decode(encoded);
		int dCount = 1, strLen = target.length;
		int prevValue = target[0];
		ArrayList<Byte> retBuf = new ArrayList<Byte> ();
		for (int i = 1; i < strLen; ++i) {
			// While the previous value is a multiple of 150, the next byte only becomes the new
			// previous value: nothing is output and dCount grows.
			while (prevValue % 150 == 0 && i < strLen) {
				prevValue = target[i];
				while (prevValue < 0)            //转换为无符号值
					prevValue += 256;
				++i;
				++dCount;
			}

			if (i >= strLen)
				break;
			int num1 = target[i];
			while(num1 < 0)
				num1 += 256;
			
			// Each skip raises both i and dCount, so this index equals the count of bytes emitted
			// so far plus one, taken modulo 10.
			int idxkeyA = (i + 1 - dCount) % keyA.length;

			// The index comes from the previous byte's value. The first prevValue is a signed
			// byte, which can make this negative, and the check below lifts it back into range.
			int idxkeyB = prevValue % keyB.length;

			prevValue = num1;

			if (idxkeyA < 0)
				idxkeyA += keyA.length;

			if (idxkeyB < 0)
				idxkeyB += keyB.length;

			// Each output byte is the input byte minus one entry from each table, wrapped back
			// into 0..255.
			num1 -= keyA[idxkeyA] + keyB[idxkeyB];

			while (num1 < 0)
				num1 += 256;
			retBuf.add((byte)num1);
		}
		
		byte []bytes = new byte[retBuf.size()];
		int counter = 0;
		for(Byte b: retBuf)
		{
			bytes[counter++] = b;
		}
		try
		{
			   // Bytes are decoded with the caller's charset; an unsupported name gives null.
			   return new String(bytes, charSet);	   
		}
		catch(Exception e)
		{
			return null;
		}	
	}
	
	public static void fromURLToDocID(String input, String output)
	{
		BufferedReader br = null;
		BufferedWriter bw = null;
		try
		{
			FileInputStream fis = new FileInputStream(input);
			FileOutputStream fos  = new FileOutputStream(output);
			br = new BufferedReader(new InputStreamReader(fis, "gbk"));
			bw = new BufferedWriter(new OutputStreamWriter(fos, "gbk"));
			String line;
			while((line=br.readLine())!=null)
			{
				// Each GBK line must be "query<TAB>URL", split at the first tab so the URL may
				// itself contain tabs. A line without a tab throws, which ends the loop; the
				// finally block then closes the writer, so lines already written are kept.
				int splitPos = line.indexOf("\t");
				String query = line.substring(0, splitPos);
				String url = line.substring(splitPos+1);
				// Output line format is "query<TAB>docid<TAB>URL", with the docid computed from
				// the URL and rendered as a string by DocId.
				String docid = DocId.bytesToDocid(DocId.url2docId(url));
				bw.write(query+"\t"+docid+"\t"+url+"\n");
			}
		    br.close();
		    bw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { if(br!=null) br.close(); } catch(Exception e) { e.printStackTrace(); }
			try { if(bw!=null) bw.close(); } catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * 得到字符串中ASCII字符的比率
	 * @param str
	 * @return
	 */
	public static double getAsciiProp(String str)
	{
		// Full-width chars are folded to half-width first, so full-width Latin counts as ASCII.
		// Example: "ab中文" gives 2/4 = 0.5; an empty string gives 0/0 = NaN.
		String dbcTitle = ToDBC(str);	
		int asciiCharNum = 0;
		for(int i=0;i<dbcTitle.length();i++)
		{
			if(dbcTitle.charAt(i)<255)
					asciiCharNum++;
		}
		return (double)asciiCharNum/dbcTitle.length();
				
	}
	
	/**
	 * 是否为首页
	 * @param url
	 * @return
	 */
	public static boolean isHomePage(String url)
	{
		 boolean ret = false;
			 if(url.startsWith("http://"))
			 {
				int firstSplash = url.indexOf("/", 7);
				if(firstSplash+1==url.length() || firstSplash<0)
					ret = true;
				else
					ret = false;
			 }
			 else
			 {
				int firstSplash = url.indexOf("/");
				if(firstSplash+1==url.length() || firstSplash<0)
					ret = true;
				else
					ret = false;
			 }
			 return ret;
	}
		
	
		
}
