/*
 * Converts a desktop web page URL into a mobile or WAP page URL, with getMappingURL as the entry
 * point. A few URL fragments are refused first. Substring checks plus an outtype threshold then
 * send known travel, deal, article and bus URLs to dedicated handlers; each handler pulls pinyin
 * or ids out with a regex and builds a target URL, often turning pinyin into a city name through
 * cityData. Other URLs go to the XML rules, then to the per-host rule table that fillData must
 * load first, then to the pcweb2wap and soweb2wap converters. The shared hit_rule buffer records
 * which rule produced the last result.
 */
package com.sohu.searchhub.data2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcWeb2WapUrl {
	
	/**
	 * Emptied at the start of every getMappingURL call and then filled with the rule behind the
	 * result: either "dst<TAB>src<TAB>type" from the rule table, or a delegate converter's own
	 * hit_rule. It belongs to the singleton, so read it straight after the call it describes.
	 */
	public StringBuffer hit_rule = new StringBuffer("");
	private TcWeb2WapUrl() { }
	/**
	 * Created eagerly when the class loads; the private constructor means every caller shares this
	 * instance, its data map and its hit_rule.
	 */
	private static final TcWeb2WapUrl instance = new TcWeb2WapUrl();
	public static final TcWeb2WapUrl getInstance() {
		return instance;
	}
	 

	/**
	 * Shared lookup singletons. cityData turns a pinyin token into a city name for the travel
	 * handlers, lashoucate gives a category's base WAP URL, and the other three are the fallback
	 * converters used by getMappingURL in this order: xmlWeb2wap, then pcweb2wap, then soweb2wap.
	 */
	public static CityPinyinData cityData = CityPinyinData.getInstance();
	public static LashouCateData lashoucate = LashouCateData.getInstance();
	public static PcWeb2WapData pcweb2wap = PcWeb2WapData.getInstance();
	public static SosoWeb2wap soweb2wap = SosoWeb2wap.getInstance();
	public static Web2wapXmlData xmlWeb2wap = Web2wapXmlData.getInstance();
	
	/**
	 * http://huoche.kuxun.cn/shike-beijing-shanghai.html
	 */
	String kuxunPattern = "http://huoche.kuxun.cn/shike-([a-zA-Z]+)-([a-zA-Z]+).html";
	String kuxunPlanePattern = "http://jipiao.kuxun.cn/([a-zA-Z]+)-([a-zA-Z]+).html";
	String kuxunHotelPattern = "http://hotel.kuxun.cn/([a-zA-Z]+)-jiudian-daquan.html";
	String tieyouTrainPattern_1 = "http://www.tieyou.com/daigou/([a-zA-Z]+)-([a-zA-Z]+).html";
	String tieyouTrainPattern_2 = "http://yupiao.tieyou.com/([a-zA-Z]+)-([a-zA-Z]+).html";
	String tieyouTrainPattern_3 = "http://huochepiao.tieyou.com/([a-zA-Z]+)-([a-zA-Z]+).html";
	/**
	 * Group 2 is the departure pinyin and group 4 the arrival pinyin. The optional "_city"
	 * suffixes are groups 3 and 5 and are left out of the city lookup.
	 */
	String qunarPlanePattern = "http://www.qunar.com/routes/[a-zA-Z]+(_city)?/([a-zA-Z]+)(_city)?-([a-zA-Z]+)(_city)?.htm";
	String qunarHotelPattern = "http://hotel.qunar.com/city/([a-zA-Z]+)(_city)?/$";
	String m17uPlanePattern = "http://jipiao.17u.cn/city_([a-zA-Z]+)_([a-zA-Z]+).html";
	/**
	 * Group 1 is the subdomain, passed on as the city parameter; group 2 is the category key.
	 */
	String lashouPattern = "http://([a-zA-Z0-9]+).lashou.com/cate/([a-zA-Z0-9]+)";
	String woshaoPattern = "http://article.woshao.com/([a-zA-Z0-9]+)/";
	/**
	 * Group 1 keeps everything up to and including "episode/", so the tvmao branch can swap only
	 * the trailing number in group 2.
	 */
	String tvmaoPattern = "(http://m.tvmao.com/drama/[a-zA-Z0-9=_-]+/episode/)([0-9]+)";
	/**
	 * Both groups hold gbk percent-encoded stop names that bus8684Web2Wap decodes.
	 */
	String bus8684Pattern ="http://beijing.8684.cn/h_([a-zA-z0-9%]+)_([a-zA-z0-9%]+)";
	
	/**
	 * Decodes a URL-encoded string with the given charset.
	 * @return the decoded string, or an empty string if it can't be decoded
	 */
	
	public static String urlDecode(String src,String charset){
		String line = "";
		try {
			line = URLDecoder.decode(src, charset);
		} catch (IllegalArgumentException e) {
			line = "";
		} catch (UnsupportedEncodingException e) {
			line = "";
		}
		return line;
	}
	/**
	 * URL-encodes the string as gbk; the charset argument is not used.
	 * @return the encoded string, or an empty string if it can't be encoded
	 */
	public static String urlEncode(String code,String charset){
		String line = "";
		try {
			line = URLEncoder.encode(code , "gbk");
		} catch (IllegalArgumentException e) {
			line = "";
		} catch (UnsupportedEncodingException e) {
			line = "";
		}
		return line;
	}

	/**
	 * Decodes the two gbk percent-encoded stop names from an h_<from>_<to> path and puts the
	 * decoded text straight into the p2p search query. It returns null when the pattern does not
	 * match.
	 */
	public String bus8684Web2Wap(String url) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(bus8684Pattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String to = matcher.group(2);
			String newFrom = TcWeb2WapUrl.urlDecode(from, "gbk");
			String newTo = TcWeb2WapUrl.urlDecode(to, "gbk");
			
			if(newFrom == null || newTo == null || newFrom == "" || newTo == "")
				return null;
			//http://m.8684.cn/beijing_so?k=p2p&q=%E5%A4%A9%E5%AE%89%E9%97%A8&q1=%E5%9B%9B%E6%83%A0
			StringBuilder sb = new StringBuilder();
			sb.append("http://m.8684.cn/beijing_so?k=p2p&q=").append(newFrom)
			.append("&q1=").append(newTo);
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Translate article.woshao.com url to wap url; the article id needs at least
	 * 20 characters and gets a dash after its 8th, 12th, 16th and 20th character.
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public String woshao2Wap(String url) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(woshaoPattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String str = matcher.group(1);
			char[] elem = str.toCharArray();
			String woshaoWap = "http://m.woshao.com/article.php?id=";
			// Worked example: a 32-character id comes out as 8-4-4-4-12 groups. A 20-character id
			// ends with a dash, because index 19 is its last character.
			if(elem.length < 20) {
				return null;				
			}
			for(int i=0;i<elem.length;i++) {
				woshaoWap += elem[i];
				if(i == 7 || i == 11 || i == 15 || i == 19) {
					woshaoWap += "-";
				}
			}
			return woshaoWap;
			
		}
		return null;
	}
	
	

	
	/**
	 * Keeps the subdomain as the city and appends it to the base WAP URL for the category. An
	 * unknown category makes findByCate return null, and then no URL is produced.
	 */
	public String lashouCate2Wap(String url) throws Exception {
		Pattern regexUrl = null;
		regexUrl = Pattern.compile(lashouPattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String place = matcher.group(1);
			String cate = matcher.group(2);
			
			if(cate == null || cate.length() == 0)
				return null;
			
			String lashouWap = lashoucate.findByCate(cate);
			if(lashouWap == null)
				return null;
			
			StringBuilder sb = new StringBuilder();
			sb.append(lashouWap).append("&city=").append(place);
			return sb.toString();
			
		}
		return null;
	}
	
	public String m17uPlaneWeb2Wap(String url,int outtype) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(m17uPlanePattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String to = matcher.group(2);
			String newFrom = cityData.findByPinyin(from);
			String newTo = cityData.findByPinyin(to);
			if(newFrom == null || newTo == null)
				return null;
			StringBuilder sb = new StringBuilder();
			// An outtype of 4 or more gets the m. host; outtypes below 4 get the wap. host with
			// the same query.
			if(outtype >= 4) {
				sb.append("http://m.17u.cn/flight/search.aspx?").
				append("srccity=").append(newFrom).
				append("&destcity=").append(newTo);
			}else {
				sb.append("http://wap.17u.cn/flight/search.aspx?").
				append("srccity=").append(newFrom).
				append("&destcity=").append(newTo);
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * The touch URL (outtype 4 and up) carries a one-night stay from today to tomorrow. Lower
	 * outtypes get only the city parameter.
	 */
	public String qunarHotelWeb2Wap(String url,int outtype) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(qunarHotelPattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String newFrom = cityData.findByPinyin(from);
			if(newFrom == null )
				return null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date s_date = new Date();
			// Date normalises day overflow, so adding one to the last day of a month rolls into
			// the first day of the next month.
			s_date.setDate(s_date.getDate() + 1);
			StringBuilder sb = new StringBuilder();
			if(outtype >= 4) {
				sb.append("http://touch.qunar.com/hotelList.jsp?checkInDate=")
				.append(sdf.format(new Date()))
				.append("&checkOutDate=")
				.append(sdf.format(s_date))
				.append("&city=")
				.append(newFrom);
			}
			else {
				sb.append("http://h.qunar.com/list.jsp?city=").append(newFrom);
			}
			
			
			return sb.toString();
		}
		return null;
	}
	
	public String qunarPlaneWeb2Wap(String url,int outtype) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(qunarPlanePattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(2);
			String to = matcher.group(4);
			String newFrom = cityData.findByPinyin(from);
			String newTo = cityData.findByPinyin(to);
			if(newFrom == null || newTo == null)
				return null;
			
			// Takes the date part of the default-locale string (the text before the first space)
			// and turns slashes into dashes. The WAP branch then strips the dashes. The touch
			// branch formats its own date with sdf, so this value affects only lower outtypes, yet
			// a string with no space returns null for every outtype.
			String nowTime = Calendar.getInstance()
					.getTime().toLocaleString();
			int pos = nowTime.indexOf(" ");
			if(pos == -1)
				return null;
			nowTime = nowTime.substring(0, pos).replaceAll("/", "-");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			StringBuilder sb = new StringBuilder();
			if(outtype >= 4) {
				sb.append("http://touch.qunar.com/flightList.jsp?startDate=")
				.append(sdf.format(new Date()))
				.append("&startCity=")
				.append(newFrom)
				.append("&destCity=")
				.append(newTo)
				.append("&flightType=oneWay");
			}
			else {
				sb.append("http://m.qunar.com/search.action?begin=")
				.append(newFrom)
				.append("&end=")
				.append(newTo)
				.append("&date=")
				.append(nowTime.replaceAll("-", ""));
			}

			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Looks up the city name for the pinyin token and builds the kuxun mobile hotel result URL. It
	 * returns null when the URL does not match or the city is unknown.
	 */
	public String kuxunHotelWeb2Wap(String url) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(kuxunHotelPattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String newFrom = cityData.findByPinyin(from);
			if(newFrom == null)
				return null;
			StringBuilder sb = new StringBuilder();
			sb.append("http://m.kuxun.cn/hotel-result.html?");
			sb.append("city=").append(newFrom);
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Maps a shike-<from>-<to> train timetable URL to the kuxun mobile train result page. Both
	 * pinyin tokens must resolve to cities, or the result is null.
	 */
	public String kuxunWeb2Wap(String url) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(kuxunPattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String to = matcher.group(2);
			/*
			 * pinyin => china city
			 */
			String newFrom = cityData.findByPinyin(from);
			String newTo = cityData.findByPinyin(to);
			if(newFrom == null || newTo == null)
				return null;
			//http://m.kuxun.cn/train-result.html?from=%e5%8c%97%e4%ba%ac&to=%e4%b8%8a%e6%b5%b7
			StringBuilder sb = new StringBuilder();
			sb.append("http://m.kuxun.cn/train-result.html?");
			sb.append("from=").append(newFrom);
			sb.append("&to=").append(newTo);
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Works like kuxunWeb2Wap but for flight URLs of the form <from>-<to>.html.
	 */
	public String kuxunplaneWeb2Wap(String url) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(kuxunPlanePattern);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String to = matcher.group(2);
			/*
			 * pinyin => china city
			 */
			String newFrom = cityData.findByPinyin(from);
			String newTo = cityData.findByPinyin(to);
			if(newFrom == null || newTo == null)
				return null;
			//http://m.kuxun.cn/plane-result.html?from=%e5%8c%97%e4%ba%ac&to=%e4%b8%8a%e6%b5%b7
			StringBuilder sb = new StringBuilder();
			sb.append("http://m.kuxun.cn/plane-result.html?");
			sb.append("from=").append(newFrom);
			sb.append("&to=").append(newTo);
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * The three tieyou methods differ only in the pattern they use. Outtype 4 and up gets the m.
	 * URL with today's date; outtypes 2 and 3 get the wap. station-name URL. Below 2, a matching
	 * URL still returns null, although getMappingURL calls these methods only for outtype 2 and
	 * up.
	 */
	public String tieyouTrainWeb2Wap_1(String url,int outtype) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(tieyouTrainPattern_1);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String to = matcher.group(2);
			String newFrom = cityData.findByPinyin(from);
			String newTo = cityData.findByPinyin(to);
			if(newFrom == null || newTo == null) {
				return null;
			}
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			StringBuilder sb = new StringBuilder();
			if(outtype >= 4) {
				sb.append("http://m.tieyou.com/daigou?from=").append(newFrom).append("&to=").append(newTo)
				.append("&date=").append(sdf.format(new Date()));
				return sb.toString();
			}
			if(outtype >= 2) {
				sb.append("http://wap.tieyou.com/list_yuding.php?from_station_name=").append(newFrom)
				.append("&to_station_name=").append(newTo);
				return sb.toString();
			}
			
		}
		return null;
	}
	
	public String tieyouTrainWeb2Wap_2(String url,int outtype) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(tieyouTrainPattern_2);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String to = matcher.group(2);
			String newFrom = cityData.findByPinyin(from);
			String newTo = cityData.findByPinyin(to);
			if(newFrom == null || newTo == null) {
				return null;
			}
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			StringBuilder sb = new StringBuilder();
			if(outtype >= 4) {
				sb.append("http://m.tieyou.com/daigou?from=").append(newFrom).append("&to=").append(newTo)
				.append("&date=").append(sdf.format(new Date()));
				return sb.toString();
			}
			if(outtype >= 2) {
				sb.append("http://wap.tieyou.com/list_yuding.php?from_station_name=").append(newFrom)
				.append("&to_station_name=").append(newTo);
				return sb.toString();
			}
			
		}
		return null;
	}
	
	public String tieyouTrainWeb2Wap_3(String url,int outtype) throws Exception {
		Pattern regexUrl=null;
    	regexUrl=Pattern.compile(tieyouTrainPattern_3);
		Matcher matcher=regexUrl.matcher(url);
		if (matcher.find()) {
			String from = matcher.group(1);
			String to = matcher.group(2);
			String newFrom = cityData.findByPinyin(from);
			String newTo = cityData.findByPinyin(to);
			if(newFrom == null || newTo == null) {
				return null;
			}
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			StringBuilder sb = new StringBuilder();
			if(outtype >= 4) {
				sb.append("http://m.tieyou.com/daigou?from=").append(newFrom).append("&to=").append(newTo)
				.append("&date=").append(sdf.format(new Date()));
				return sb.toString();
			}
			if(outtype >= 2) {
				sb.append("http://wap.tieyou.com/list_yuding.php?from_station_name=").append(newFrom)
				.append("&to_station_name=").append(newTo);
				return sb.toString();
			}
			
		}
		return null;
	}
	
	/**
	 * Maps a host to its rules in file order; that order decides which rule wins in getMappingURL.
	 * It stays null until fillData runs, and getMappingURL throws while it is null.
	 */
	HashMap<String,ArrayList<Web2WapInfo>> data = null;
	/**
	 * Splits on "###" and needs exactly seven fields. It reads field 0 (source URL), field 1
	 * (target URL), field 2 (host key), field 3 (priority, defaulting to 0) and field 5 (type,
	 * defaulting to 1). Blank lines and '#' lines give null; any other field count throws.
	 */
	public static Web2WapInfo parseLine(String line) throws Exception {
		if (line == null || line.equals("") || line.startsWith("#")) {
			return null;
		} else {
		    String[] strs = line.split("###");
		    if (strs.length != 7) {
		      throw new Exception("Number of data field not match: "
		          + strs.length + " expect: 7");
		    }
		    Web2WapInfo mr = new Web2WapInfo();		    
		    mr.setSrcUrl(strs[0].trim());
		    mr.setDstUrl(strs[1].trim());
		    mr.setDomain(strs[2].trim());
		    try {
		    	mr.setPriority(Integer.parseInt(strs[3].trim()));
			} catch (NumberFormatException e) {
				mr.setPriority(0);
			}
		    try {
		    	mr.setType(Integer.parseInt(strs[5].trim()));
			} catch (NumberFormatException e) {
				mr.setType(1);
			}
		    // The match regex comes from the source URL template. isMatch and getDstUrl later work
		    // from this regex.
		    mr.setRegex(MappingUtils.getRegex(mr.getSrcUrl()));
		    return mr;
		}
	}

	/**
	 * Each call builds a new map and so replaces all earlier rules. Lines that do not start with
	 * "http" are skipped. Lines that fail parsing are dropped through the catch, so a bad line
	 * never stops the load, and the method returns true regardless.
	 */
	public boolean fillData(BufferedReader reader) throws IOException {
		data = new HashMap<String, ArrayList<Web2WapInfo>>();
		if (data.size() > 0) data.clear(); 
		String line;
		Web2WapInfo item = null;
		while ((line = reader.readLine()) != null) {
			if ( line.startsWith("#") || line == null || line.equals("") || !line.startsWith("http"))
				continue;
			try {
				line = line.trim();
				ArrayList<Web2WapInfo> mrl = null;
				item = parseLine(line);
				// The domain field is the key that getMappingURL compares with URL.getHost(), so
				// it must be the exact host and not a parent domain.
				if (!data.containsKey(item.getDomain())) {
					mrl = new ArrayList<Web2WapInfo>();
					data.put(item.getDomain(), mrl);
					mrl.add(item);

				} else {
					mrl = data.get(item.getDomain());
					mrl.add(item);
				}

			} catch (Exception e) {
				continue;
			}
		}		
		return true;
	}
	
	/**
	 * @param url
	 * @param outtype below 4 => wap, 4 and above => mobile
	 * @return
	 * @throws Exception
	 */
	public String getMappingURL(String url,int outtype) throws Exception {
		hit_rule.setLength(0);
		// A null URL, or one without "http", returns null before the rule-table check, so it never
		// throws even when no rules are loaded.
		if (url == null || url.indexOf("http") == -1)
			return null;
		if (data == null) {
			throw new Exception("rule data not loaded!");
		}
		URL urlObj = null;
		try {
			/* filter url */
			if(url.indexOf(".163.com/08/") != -1 || url.indexOf("www.liqucn.com/l/") != -1 || url.indexOf("ishare.iask.sina.com.cn/f/4854772.html")!=-1 
					|| url.indexOf("120ask.com/zynk/27/27860425")!=-1
					|| url.indexOf("58.com/qzyewu")!=-1) {
				return null;
			}
			/****************************kuxun jipiao-start-***************************************/
			/* http://jipiao.kuxun.cn/beijing-nanchang.html */
			if(url.indexOf("http://huoche.kuxun.cn/shike-") != -1 && outtype >= 4) {
				return kuxunWeb2Wap(url);
			}
			if(url.indexOf("http://jipiao.kuxun.cn/") != -1 && outtype >= 4 && !url.endsWith(".cn/")) {
				return kuxunplaneWeb2Wap(url);
			}
			if(url.indexOf("http://hotel.kuxun.cn/") != -1 && outtype >= 4 && !url.endsWith(".cn/")) {
				return kuxunHotelWeb2Wap(url);
			}	
			/****************************kuxun jipiao-end-***************************************/
			
			/************************ tieyou train-start ************************************/
			if(url.indexOf("http://www.tieyou.com/daigou/") != -1 && outtype >= 2) {
				return tieyouTrainWeb2Wap_1(url,outtype);
			}
			if(url.indexOf("http://yupiao.tieyou.com/") != -1 && outtype >= 2) {
				return tieyouTrainWeb2Wap_2(url,outtype);
			}
			if(url.indexOf("http://huochepiao.tieyou.com/") != -1 && outtype >= 2) {
				return tieyouTrainWeb2Wap_3(url,outtype);
			}
			/********************** tieyou train-end ****************************************/
			
			/*
			 * qunar
			 */
			if(url.indexOf("http://www.qunar.com/routes/") != -1 && outtype >= 4) {
				return qunarPlaneWeb2Wap(url,outtype);
			}
			if(url.indexOf("http://hotel.qunar.com/city/") != -1 && outtype >= 2 ) {
				return qunarHotelWeb2Wap(url,outtype);
			}
			
			/*
			 * lashou
			 */
			if(url.indexOf("lashou.com/cate") != -1 && outtype >= 2) {
				return lashouCate2Wap(url);
			}
			
			/*
			 * article.woshao
			 */
			if(url.indexOf("http://article.woshao.com/") != -1 ) {
				return woshao2Wap(url);
			}
			
			/*
			 * 8684 bus line search
			 */
			if(url.indexOf("http://beijing.8684.cn/h_") != -1 && outtype >= 2) {
				return bus8684Web2Wap(url);
			}
			

			
			/*
			 * xml rules first
			 */
			String wapurl = null;
			// A URL the parser rejects throws MalformedURLException, which the catch below
			// rethrows as a plain Exception naming the URL.
			urlObj = new URL(url);
			String host = urlObj.getHost();
			// XML rules come first, and their result counts only when it starts with "http".
			wapurl = xmlWeb2wap.web2wapRegular(url,outtype);
			if(wapurl != null && wapurl.startsWith("http")) {
				hit_rule.append(xmlWeb2wap.hit_rule);
				return wapurl;
			}
			// A host with no table entry tries pcweb2wap first and then soweb2wap, and copies the
			// hit_rule of the converter that gave the returned value.
			if (!data.containsKey(host)) {
				/* mobile api*/
				wapurl = pcweb2wap.web2wapRegular(url, outtype);
				if(wapurl == null) { /* wap api */
					wapurl = soweb2wap.web2wapRegular(url, outtype);
					hit_rule.append(soweb2wap.hit_rule);
				}
				else {
					hit_rule.append(pcweb2wap.hit_rule);
				}
				return wapurl;
			}
			// Rules are tried in file order. Every matching rule is written into hit_rule, even
			// one that the outtype test then rejects, so hit_rule can hold several concatenated
			// entries.
			for(Web2WapInfo mr : data.get(host)) {
				if(MappingUtils.isMatch(url, mr.getRegex())) {
					// Acceptance examples: a type 2 rule with priority 0 serves outtypes 2 to 4. A
					// type 1 rule with priority 7 serves outtypes 1 to 4. A type 1 rule with
					// priority 0 serves only outtype 1. Priority 9 serves any outtype at or above
					// the type, including 5.
					hit_rule.append(mr.getDstUrl()+"\t"+mr.getSrcUrl()+"\t"+mr.getType());
					//wap
					if (outtype >= mr.getType() &&		
					    ( 
							(outtype < 5 && (mr.getType() == 2 || (mr.getType() == 1 && mr.getPriority() >= 7)))
							||
							(mr.getPriority() == 9)
							||
							(mr.getType() == 1 && outtype == 1)
						)) {
						/*
						 * lashou mobile vt=2
						 */
						if(host.indexOf("lashou.com") != -1 && outtype < 4) {
							return MappingUtils.getDstUrl(url, mr) + "&vt=2";
						}
						/*
						 * sohu w / m modle
						 */
						if(host.indexOf("sohu.com") != -1) {
							// For sohu hosts, outtype 1 gets v=1, outtype 5 gets v=3, and every
							// other outtype (2, 3, 4) gets v=2.
							if(outtype == 1) {
								return MappingUtils.getDstUrl(url, mr) + "&v=1";
							}
							/*
							 * force to lite mobile
							 */
							if(outtype == 5) {
								return MappingUtils.getDstUrl(url, mr) + "&v=3";
							}
							return MappingUtils.getDstUrl(url, mr) + "&v=2";
						}
						
						/*
						 * sina
						 */
						if(host.indexOf("sina.com.cn") != -1 && (host.indexOf("t.sina.com.cn") == -1)) {
							// Applies to sina hosts other than t.sina.com.cn: outtype 1 gets vt=1,
							// outtype 5 gets vt=4, and the rest get vt=2.
							if(outtype == 1) {
								return MappingUtils.getDstUrl(url, mr) + "&vt=1";
							}	
							if(outtype == 5) {
								return MappingUtils.getDstUrl(url, mr) + "&vt=4";
							}
							return MappingUtils.getDstUrl(url, mr) + "&vt=2";
						}
						
						/*
						 * tvmao: map the episode number to its page index
						 */
						String dstUrl = MappingUtils.getDstUrl(url, mr);
						if(dstUrl.indexOf("http://m.tvmao.com/drama/") != -1) {
							Pattern regexUrl=null;
					    	regexUrl=Pattern.compile(tvmaoPattern);
							Matcher matcher=regexUrl.matcher(dstUrl);
							if (matcher.find()) {
								String str = matcher.group(2);
								Integer tmp = Integer.valueOf(str);
								// Episodes are grouped three to a page, and pages count from zero.
								// Episodes 1 to 3 go to page 0, 4 to 6 to page 1, and 7 to page 2;
								// episode 0 stays at 0.
								int mod = tmp  % 3;
								int div = tmp / 3;
								if(mod == 0) {
									if(div == 0)
										dstUrl =  matcher.group(1) + String.valueOf(div);	
									else
										dstUrl =  matcher.group(1) + String.valueOf(div-1);
								}
								else
									dstUrl =  matcher.group(1) + String.valueOf(div);
							}
						}	
						if(dstUrl != null)
						{
							// Clears the candidates added earlier so that hit_rule keeps only the
							// rule that was used.
							hit_rule.setLength(0);
							hit_rule.append(mr.getDstUrl()+"\t"+mr.getSrcUrl()+"\t"+mr.getType());
							return  dstUrl;
						}
					}
				}
			}
			// No table rule was accepted, so only soweb2wap is tried here, not pcweb2wap, and
			// hit_rule is replaced with its record.
			wapurl = soweb2wap.web2wapRegular(url, outtype);
			hit_rule.setLength(0);
			hit_rule.append(soweb2wap.hit_rule);
			return wapurl;
		} catch (MalformedURLException e) {
			throw new Exception("TcWeb2WapUrl can't recognize the input URL: "+ url);
		}

	}
	
}
