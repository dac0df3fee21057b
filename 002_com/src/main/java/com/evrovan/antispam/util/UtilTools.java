/*
 * Collects independent static helpers: URL checks and per-site rewriting, query normalization and
 * half-width/full-width character conversion, string splitters, whole-file copies that re-encode
 * or replace bytes, a short MD5 prefix, a Base64-based byte decoder, and a lookup that maps a URL
 * to a storage node and reads its page record. The methods share no state. The only internal call
 * chains are maybeValidUrl→siteOf, queryNormalize→ToSBC, getAsciiProp→ToDBC, splitForSiteTitle and
 * mySplitMultiChar→isSplitChar, and getOffsum→getHost.
 */
package com.evrovan.antispam.util;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.base.QdbClient;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.page.OffsumPage;
import org.apache.hadoop.hbase.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UtilTools {

    /** The url up to the end of its host: scheme and host, e.g. "http://www.a.com". */
    public static String getSite(String url) {
        // The url is cut at the index UrlInfo reports as the host's end; any failure, such as that
        // index lying outside the string, prints the url to stderr and returns the empty string.
        UrlInfo urlinfo = new UrlInfo(url);
        String site = "";
        try {
            site = url.substring(0, urlinfo.getHostTail());
        } catch (Exception e) {
            System.err.println(url);
        }
        return site;
    }

    public static String getDomain(String url) {
        UrlInfo urlinfo = new UrlInfo(url);
        // Unlike getSite there is no catch here, so a bad index throws
        // StringIndexOutOfBoundsException to the caller.
        String site = url.substring(urlinfo.getDomainHead(), urlinfo
                .getDomainTail());
        return site;
    }
     
    /**
     * Natural-log Shannon entropy of the proportions count/doc_count, so doc_count should be the
     * sum of the map's values; e.g. {a:1, b:1} with doc_count 2 gives 2 × (−0.5·ln 0.5) ≈ 0.693.
     */
    public static double getEntropy(HashMap<String,Integer> hashForCompute,int doc_count){
    	 double entropy = 0;
    	 for(Map.Entry<String, Integer> entry:hashForCompute.entrySet()){
    		 Integer siteDocNum = entry.getValue();
    		 double prop = (double)siteDocNum / doc_count;
    		 entropy += -(prop*Math.log(prop));
    	 } 	      	 
    	 return entropy; 
   }

    /*
    判断url的合法性
     */
    static public boolean maybeValidUrl(String url) {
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
    static public String siteOf(String url) {
        final int i = url.indexOf('/', 7);
        if (i < 0)
            return url.substring(7);
        return url.substring(7, i);
    }

    /*
        特定域名url的归一化
     */
    static public String baiduUrlNormalize(String url)
    {
        // Input urls carry no scheme and may be raw or percent-encoded (the first slash as "%2F");
        // each recognized host has its own rule, and any other url is returned unchanged.
        if(url.startsWith("tieba.baidu.com/") || url.startsWith("tieba.baidu.com%2F"))
        {
            //贴吧url
            int splitPos = url.indexOf("&fr=");
            // Everything from the first "&fr=" is dropped, e.g. "tieba.baidu.com/p/1?x=1&fr=home"
            // becomes "tieba.baidu.com/p/1?x=1"; the encoded "%26fr%3D" is searched only when the
            // raw form is absent.
            if(splitPos > 0)
            {
                url = url.substring(0,splitPos);
            }
            else
            {
                splitPos = url.indexOf("%26fr%3D");
                if(splitPos > 0)
                {
                    url = url.substring(0,splitPos);
                }
            }

        }
        else if(url.startsWith("baike.baidu.com/") || url.startsWith("baike.baidu.com%2F"))
        {
            String temp_url = url;
            if(url.startsWith("baike.baidu.com%2F"))
            {
                try{
                    // If decoding fails, temp_url keeps the encoded url, so no '?' is found and
                    // the url comes back unchanged.
                    temp_url = URLDecoder.decode(url, "gbk");
                }catch(Exception e)
                {

                }

            }

            //百科url
            int splitPos = temp_url.indexOf("?");
            String fromenter = "";
            String redirect = "";
            // A '?' at index 0 is not treated as a query start.
            if(splitPos > 0)
            {
                String head = temp_url.substring(0,splitPos);
                String paras = temp_url.substring(splitPos+1);
                String[] items = paras.split("&");
                for(String item : items)
                {
                    String[] key_value = item.split("=");
                    // Only pairs with exactly one '=' and a non-empty value count; "a=b=c" and
                    // "a=" are ignored.
                    if(key_value.length == 2 && key_value[1].compareTo("") != 0)
                    {
                        if(key_value[0].equals("fromenter"))
                        {
                            fromenter = key_value[1];
                            // pos > 0 means a '#' as the first character of the value is kept.
                            int pos = fromenter.indexOf("#");
                            if(pos>0)
                                fromenter = fromenter.substring(0,pos);
                        }
                        else if(key_value[0].equals("redirected"))
                        {
                            // The value of redirected is discarded; only its presence is kept, as
                            // the fixed value "seachword".
                            redirect = "seachword";
                        }
                    }
                }

                try{
                    // Every other parameter is dropped and the rebuilt url is GBK-encoded, so raw
                    // input comes back percent-encoded:
                    // "baike.baidu.com/view/1.htm?fromenter=abc&redirected=1" becomes
                    // "baike.baidu.com%2Fview%2F1.htm%3Ffromenter%3Dabc%26redirected%3Dseachword";
                    // with neither key the url is left as it was, query included.
                    if(fromenter.equals(""))
                    {
                        if(!redirect.equals(""))
                            url = URLEncoder.encode(String.format("%s?%s",head,"redirected=seachword"),"gbk");
                    }
                    else
                    {
                        if(redirect.equals(""))
                            url = URLEncoder.encode(String.format("%s?%s",head,"fromenter="+fromenter),"gbk");
                        else
                            url = URLEncoder.encode(String.format("%s?%s&%s",head,"fromenter="+fromenter,"redirected=seachword"),"gbk");
                    }
                }catch(Exception e)
                {

                }
            }
        }
        else if(url.startsWith("zhidao.baidu.com/") || url.startsWith("zhidao.baidu.com%2F"))
        {
            // The ".html" itself goes too: "zhidao.baidu.com/question/1.html?fr=x" becomes
            // "zhidao.baidu.com/question/1".
            int splitPos = url.indexOf(".html");
            if(splitPos > 0)
            {
                url = url.substring(0, splitPos);//删除.html之后的东西
            }
        }
        else if(url.startsWith("www.qiyi.com/") || url.startsWith("www.qiyi.com%2F"))
        {
			String temp_url = url;
			if(url.startsWith("www.qiyi.com%2F")) {
				try {						
					temp_url = URLDecoder.decode(url,"gbk");
				} catch (Exception e){
					;	
				}
			}
			// The whole query is removed and the rest GBK-encoded; without a '?' the url is
			// returned as given, since only temp_url was decoded.
			int splitPos = temp_url.indexOf("?");
			if(splitPos > 0) {
				String head_url = temp_url.substring(0, splitPos);//取"?"之前url部分
				try {
					url = URLEncoder.encode(head_url, "gbk");
				} catch (Exception e) {
					;
				}
			}
        }
        return url;
    }
    /*
        特定query的归一化
     */
    static public String queryNormalize(String oriQuery)
    {
        // Whitespace must be collapsed before ToSBC, because afterwards spaces are U+3000, which
        // "[ \t]+" does not match; "  Ab  c " becomes "ab c" and then its full-width form.
        oriQuery = oriQuery.trim();
        oriQuery = oriQuery.replaceAll("[ \t]+", " ");
        oriQuery = oriQuery.toLowerCase();
        oriQuery = ToSBC(oriQuery);
        return oriQuery;
    }

    /*
        半角转全角
     */
    static public String ToSBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Space (32) becomes the ideographic space 12288; every other char below 127, control
            // chars such as tab (9) included, is shifted by 65248, e.g. 'a' 97 → 65345; chars from
            // 127 up are untouched.
            if (c[i] == 32) {
                c[i] = (char) 12288;
            } else if (c[i] < 127) {
                c[i] += 65248;
            }
        }
        return new String(c);
    }
    /*
        全角转半角
     */
    static public String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Reverses the shift only for 65281–65374, e.g. 65345 → 'a'; 12288 becomes a plain
            // space.
            if (c[i] == 12288) {
                c[i] = (char) 32;
            } else if (c[i] > 65280 && c[i] < 65375) {
                c[i] -= 65248;
            }
        }
        return new String(c);
    }
    /*
    vrid是否为4到8位数字
    */
    static public boolean isVrid(String inputStr) {
        // A null input throws NullPointerException.
        if (inputStr.length() < 4 || inputStr.length() > 8)
            return false;

        for (int i = 0; i < inputStr.length(); i++) {
            if (inputStr.charAt(i) - '0' < 0 ||
                    inputStr.charAt(i) - '9' > 0)
                return false;
        }

        return true;
    }

    /*
        vrid规范化
     */
    static public String vridNormalize(String vrid) {
        // Inserts "00" after the first character, e.g. "123456" → "10023456" (8 chars); other
        // lengths pass through, and digits are not checked.
        if (vrid.length() == 6) {
            String head = vrid.substring(0, 1);
            String body = vrid.substring(1);
            return String.format("%s00%s", head, body);
        }
        return vrid;
    }

    static public boolean isAscii(String inputStr) {
        for (int i = 0; i < inputStr.length(); i++) {
            char c = inputStr.charAt(i);
            // The limit is 255, so Latin-1 letters such as 'é' (233) pass; an empty string returns
            // true.
            if (c > 255)
                return false;
        }
        return true;
    }

    static public boolean isDigit(String inputStr) {
        if (inputStr == null || inputStr.length() == 0)
            return false;
        for (int i = 0; i < inputStr.length(); i++) {
            char c = inputStr.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    static public String transferBlackWhiteLine(String line, String prefix) {
        if (line == null)
            return null;
        // String.split drops trailing empty fields, so "x|q|" yields only two items and returns
        // null.
        String[] items = line.split("[|]");
        if (items.length < 3) {
            return null;
        }
        try {
            String query = items[1];
            String encodeQuery = URLEncoder.encode(query, "gbk");
            String url = items[2];
            return new String((prefix + encodeQuery + "\t" + url + "\n"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    static public void removeSplashZero(String filePath, String outPath) {
        try {
            FileInputStream fis = new FileInputStream(filePath);
            FileOutputStream fos = new FileOutputStream(outPath);

            // Copies the file in 64 KiB chunks, writing each NUL byte as a tab, so the output has
            // the same length as the input.
            byte[] buf = new byte[1024 * 64];
            int readLength;
            while ((readLength = fis.read(buf)) != -1) {
                for (int i = 0; i < readLength; ++i) {
                    if (buf[i] == (byte) 0)
                        buf[i] = (byte) '\t';
                }
                fos.write(buf, 0, readLength);
            }

            fis.close();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void fromGBKToUTF8(String filePath, String outPath) {
        try {
            FileInputStream fis = new FileInputStream(filePath);
            FileOutputStream fos = new FileOutputStream(outPath);

            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "gbk"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "utf8"));

            String line;
            // Line-based: every line is written with "\n" whatever its original terminator, so
            // CRLF becomes LF and a last line without a newline gains one.
            while ((line = br.readLine()) != null) {
                bw.write(line + "\n");
            }
            br.close();
            bw.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void fromUTF8ToGBK(String filePath, String outPath) {
        try {
            FileInputStream fis = new FileInputStream(filePath);
            FileOutputStream fos = new FileOutputStream(outPath);

            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "utf8"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "gbk"));

            String line;
            while ((line = br.readLine()) != null) {
                bw.write(line + "\n");
            }
            br.close();
            bw.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public String[] splitUrl(String inputStr) {
        String[] segments = null;
        try {
            // Any run of the listed characters (NUL, tab, comma, underscore, hyphen, pipe,
            // brackets, parentheses, angle brackets, space and the other listed code points) acts
            // as one break; a leading break yields an empty first element, and a null input is
            // caught and returns null.
            segments = inputStr.split("[\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u78e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06e3\u0763\u07e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\0\t,_\\-\\|\\[\\]\\(\\)\\<\\> ]+");
            inputStr.indexOf("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return segments;
    }

    /**
     * A three-state scan (0 start, 1 in a separator run, 2 in a text run) that keeps the separator
     * runs as their own segments, e.g. "a -b" → ["a", " -", "b"]; empty input gives an empty array
     * and null input returns null.
     */
    static public String[] splitForSiteTitle(String inputStr) {
        String[] items = null;
        try {
            int status = 0;
            ArrayList<String> segList = new ArrayList<String>();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < inputStr.length(); ++i) {
                char c = inputStr.charAt(i);
                switch (status) {
                    case 0:
                        strBuf.append(c);
                        // The set is matched char by char, not as a regex, so the backslashes in
                        // this literal are split characters themselves.
                        if (isSplitChar(c, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u78e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06e3\u0763\u07e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\0\t,_\\-\\|\\[\\]\\(\\)\\<\\> "))
                            status = 1;
                        else
                            status = 2;
                        break;
                    case 1:
                        if (isSplitChar(c, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u78e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06e3\u0763\u07e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\0\t,_\\-\\|\\[\\]\\(\\)\\<\\> ")) {
                            status = 1;
                            strBuf.append(c);
                        } else {
                            // Each switch between a separator run and a text run flushes the
                            // buffer as one segment.
                            segList.add(strBuf.toString());
                            strBuf.delete(0, strBuf.length());
                            strBuf.append(c);
                            status = 2;
                        }
                        break;
                    case 2:
                        if (isSplitChar(c, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u78e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06e3\u0763\u07e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\0\t,_\\-\\|\\[\\]\\(\\)\\<\\> ")) {
                            segList.add(strBuf.toString());
                            strBuf.delete(0, strBuf.length());
                            strBuf.append(c);
                            status = 1;
                        } else {
                            status = 2;
                            strBuf.append(c);
                        }
                        break;
                }
            }

            if (strBuf.length() != 0)
                segList.add(strBuf.toString());

            items = new String[segList.size()];
            segList.toArray(items);
        } catch (Exception e) {
            e.toString();
        }
        return items;
    }

    static public boolean isSplitChar(char inputChar, String splitStr) {
        try {
            // Linear scan of the set; an empty set never matches.
            for (int i = 0; i < splitStr.length(); ++i) {
                char c = splitStr.charAt(i);
                if (c == inputChar)
                    return true;
            }
        } catch (Exception e) {
            e.toString();
        }
        return false;
    }

    /**
     * Splits on a literal substring and keeps empty pieces between adjacent separators: "a,,b,"
     * with "," gives ["a", "", "b"].
     */
    static public String[] mySplit(String inputStr, String splitStr) {
        try {
            int startPos = 0;
            int splitPos = 0;
            ArrayList<String> buf = new ArrayList<String>(1000);
            while ((splitPos = inputStr.indexOf(splitStr, startPos)) != -1) {
                String segStr = inputStr.substring(startPos, splitPos);
                buf.add(segStr);
                startPos = splitPos + splitStr.length();
            }
            // The tail is added only when non-empty, so a trailing separator adds nothing and ""
            // gives an empty array.
            if (startPos != inputStr.length()) {
                String segStr = inputStr.substring(startPos);
                buf.add(segStr);
            }
            String[] retArray = new String[buf.size()];
            buf.toArray(retArray);
            return retArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same scan as splitForSiteTitle but separator runs are discarded: "--a-b--" with "-" gives
     * ["a", "b"].
     */
    static public String[] mySplitMultiChar(String inputStr, String splitCharSequence) {
        String[] items = null;
        try {
            int status = 0;
            ArrayList<String> segList = new ArrayList<String>();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < inputStr.length(); ++i) {
                char c = inputStr.charAt(i);
                switch (status) {
                    case 0:
                        strBuf.append(c);
                        if (isSplitChar(c, splitCharSequence))
                            status = 1;
                        else
                            status = 2;
                        break;
                    case 1:
                        if (isSplitChar(c, splitCharSequence)) {
                            status = 1;
                            strBuf.append(c);
                        } else {
                            // The buffered separator run is thrown away when text starts.
                            strBuf.delete(0, strBuf.length());
                            strBuf.append(c);
                            status = 2;
                        }
                        break;
                    case 2:
                        if (isSplitChar(c, splitCharSequence)) {
                            segList.add(strBuf.toString());
                            strBuf.delete(0, strBuf.length());
                            strBuf.append(c);
                            status = 1;
                        } else {
                            status = 2;
                            strBuf.append(c);
                        }
                        break;
                }
            }

            // Requiring state 2 drops a trailing separator run.
            if (strBuf.length() != 0 && status == 2)
                segList.add(strBuf.toString());

            items = new String[segList.size()];
            segList.toArray(items);
        } catch (Exception e) {
            e.toString();
        }
        return items;
    }

    static public byte[] getMD5(byte[] source) {
        // Only the first 4 of the 16 MD5 bytes are returned; if the digest fails, 4 zero bytes
        // come back.
        byte[] buf = new byte[4];
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source);
            byte[] tmp = md.digest();
            for (int i = 0; i < 4; ++i) {
                buf[i] = tmp[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }

    static public String metasearchDecode(String ssss, String charSet) {
        // key bytes (placeholder)
        byte[] c1 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // key bytes (placeholder)
        byte[] c2 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        // A decoded array of length zero throws at target[0], outside any catch.
        byte[] target = Base64.decode(ssss);
        int lastNum = target[0];
        int num1 = 1;
        int strLen = target.length;
        ArrayList<Byte> retBuf = new ArrayList<Byte>();
        for (int i = 1; i < strLen; ++i) {
            // While the previous value is a multiple of 150 (0 included), the next byte is read as
            // a new seed and produces no output; num1 counts these seed bytes, the first one
            // included.
            while (lastNum % 150 == 0 && i < strLen) {
                lastNum = target[i];
                while (lastNum < 0)
                    lastNum += 256;

                i++;
                num1++;
            }

            if (i >= strLen)
                break;

            int num = target[i];
            while (num < 0)
                num += 256;

            // i + 1 − num1 is the count of output bytes including this one, so the first output
            // byte uses c1 index 1.
            int tmp = (i + 1 - num1) % c1.length;
            // The c2 index comes from the previous raw byte value; only the first seed, target[0],
            // may still be negative, which the adjustment below handles.
            int tmp1 = lastNum % c2.length;

            lastNum = num;

            if (tmp < 0)
                tmp += c1.length;

            if (tmp1 < 0)
                tmp1 += c2.length;

            // Both key bytes are subtracted and the result wrapped into 0–255.
            num = num - c1[tmp] - c2[tmp1];
            while (num < 0)
                num += 256;

            retBuf.add((byte) num);
        }

        byte[] xxx = new byte[retBuf.size()];
        int counter = 0;
        for (Byte b : retBuf) {
            xxx[counter++] = b;
        }

        try {
            // An unsupported charSet makes this return null.
            return new String(xxx, charSet);

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads "query<TAB>url" lines in GBK and writes "query<TAB>docid<TAB>url" in GBK, the docid
     * being the DocId string for the url.
     */
    static public void fromURLToDocID(String input, String output) {
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            FileInputStream fis = new FileInputStream(input);
            FileOutputStream fos = new FileOutputStream(output);
            br = new BufferedReader(new InputStreamReader(fis, "gbk"));
            bw = new BufferedWriter(new OutputStreamWriter(fos, "gbk"));

            String line;
            while ((line = br.readLine()) != null) {
                int splitPos = line.indexOf("\t");
                // Each line must contain a tab; a line without one throws, and the rest of the file
                // is abandoned.
                String query = line.substring(0, splitPos);
                // The url is everything after the first tab, so it may contain tabs itself.
                String url = line.substring(splitPos + 1);
                String docid = DocId.bytesToDocid(DocId.url2docId(url));
                bw.write(query + "\t" + docid + "\t" + url + "\n");
            }

            br.close();
            bw.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (br != null) br.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if (bw != null) bw.close(); } catch (Exception e) { e.printStackTrace(); }
        }

    }

    static public double getAsciiProp(String str) {
        // ToDBC first lets full-width ASCII count as ASCII; e.g. "ａb中" → "ab中" gives 2/3 ≈ 0.667,
        // and an empty string gives NaN from 0.0/0.
        String dbcTitle = ToDBC(str);
        int asciiCharNum = 0;
        for (int i = 0; i < dbcTitle.length(); ++i) {
            if (dbcTitle.charAt(i) < 255)
                asciiCharNum += 1;
        }
        return (double) asciiCharNum / dbcTitle.length();
    }

    static public boolean isHomePage(String url) {
        boolean ret = false;
        if (url.startsWith("http://")) {
            int firstSplash = url.indexOf("/", 7);
            if (firstSplash + 1 == url.length() || firstSplash < 0) {
                ret = true;
            }
        } else {
            int firstSplash = url.indexOf("/");
            if (firstSplash + 1 == url.length() || firstSplash < 0) {
                ret = true;
            }
        }

        return ret;
    }

    static public String getHost(String url) {
        byte[] docid = DocId256.url2docId(url);
        // The docid is spread over 576 storage nodes, and the node names are 1-based. The system
        // property qdb.host replaces the name pattern, e.g. 127.0.0.1 for the local stand-in.
        int cycle = DocId256.getDocIdCycleByNumber(docid, 576);
        // The node number goes through %03d, so cycle 4 gives "005" in the pattern.
        return String.format(System.getProperty("qdb.host", "node%03d.store.example"), cycle + 1);
    }

    /**
     * Order matters: open, state and cursor open run before get, which looks up the url id taken
     * from the same DocId256 docid that chose the host.
     */
    static public OffsumPage getOffsum(String url) {
        QdbClient client = null;

        String host = getHost(url);
        // Prints the chosen host to stdout on every call.
        System.out.println(host);
        client = new QdbClient(host, 9012);
        client.open();

        QdbClient.QdbState state = new QdbClient.QdbState();
        client.state(state);

        client.qdbCursorOpen(0);

        QdbClient.QdbData data = new QdbClient.QdbData();
        data.key = DocId256.getUrlId(DocId256.url2docId(url));

        try {
            // A non-zero status means no record, and null is returned; on success data.data holds
            // the record bytes.
            if (client.get(data, 0) != 0) {
                return null;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        } finally {
            // The record is read by now; the connection closes on every path.
            client.close();
        }
        OffsumPage page = new OffsumPage();
        // A failed or missed get returns null, but other failures in open or cursor setup are thrown
        // to the caller.
        page.buildFromBytes(data.data, true);
        return page;
    }

    public static void main(String[] args) {
        String s = "http://www.si.com/?";
        // Demo: prints getSite of a url that has a bare '?' after the host.
        String site = getSite(s);
        System.out.println(site);
    }

}
