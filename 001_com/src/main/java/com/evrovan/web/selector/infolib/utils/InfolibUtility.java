/*
 * Builds and reads the byte row keys of info-library records for HBase, sorts the numeric key-type
 * codes into groups, and parses stored values into InfoLibrary objects. The key builders sign a
 * host through UrlInfo with a MessageDigest passed in by the caller, then append the type and
 * infoidx with HBase Bytes, which is big-endian. DecomposeKeyForHbase and isKeyWildDomainPat read
 * back the 44-byte layout that getKeyForHBase writes. The type predicates control that layout,
 * because IsHostType decides whether the host signature is stored. A MessageDigest holds internal
 * state, so one instance passed to these methods must not be used by two threads at once.
 */
package com.evrovan.web.selector.infolib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparator;

public class InfolibUtility {
	  /**
	   * Length of a getKeyForHBase key: 32 bytes of signature and zero padding, then 4 bytes of
	   * type, then 8 bytes of infoidx, for 44 in all.
	   */
	  public static final int BYTE_KEY_LENGTH = 16 * 2 + 4 + 8;
	  /**
	   * The type int begins at byte 32 and the infoidx long begins at byte 36 (32 + 4), matching
	   * where getKeyForHBase writes them and DecomposeKeyForHbase reads them.
	   */
	  public static final int BYTE_KEY_TYPE_OFFSET = 16 * 2;
	  public static final int BYTE_KEY_INFOIDX_OFFSET = 16 * 2 + 4;
	
	  /**
	   * Codes 0 and 1 are rule types and 16 and up are runtime types; each runtime base code has
	   * _INDEX and _VIEW variants that GetIndexTypeFor and GetViewTypeFor map to.
	   */
	  public static final int INFO_KEY_TYPE_RULE_HOST_PAT                   = 0;
	  public static final int INFO_KEY_TYPE_RULE_WILD_PAT              = 1;
	  
	  public static final int INFO_KEY_TYPE_RUNTIME_HOST_PAT                    = 16;
	  public static final int INFO_KEY_TYPE_RUNTIME_WILD_PAT               = 17;
	  public static final int INFO_KEY_TYPE_RUNTIME_HOST_PAT_NEWURL             = 18;
	  public static final int INFO_KEY_TYPE_RUNTIME_WILD_PAT_NEWURL        = 19;
	  public static final int INFO_KEY_TYPE_RUNTIME_HOST_PAT_INDEX              = 24;
	  public static final int INFO_KEY_TYPE_RUNTIME_WILD_PAT_INDEX         = 25;
	  public static final int INFO_KEY_TYPE_RUNTIME_HOST_PAT_VIEW               = 26;
	  public static final int INFO_KEY_TYPE_RUNTIME_WILD_PAT_VIEW          = 27;
	  
	  public static final int INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL                = 32;
	  public static final int INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT                = 33;
	  public static final int INFO_KEY_TYPE_RUNTIME_HOST_STAT                   = 34;
	  public static final int INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL_INDEX           = 40;
	  public static final int INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT_INDEX          = 41;
	  public static final int INFO_KEY_TYPE_RUNTIME_HOST_STAT_INDEX             = 42;
	  public static final int INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL_VIEW            = 43;
	  public static final int INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT_VIEW           = 44;
	  public static final int INFO_KEY_TYPE_RUNTIME_HOST_STAT_VIEW             = 45;

	static public byte[] fromBinaryString(String s) {
		byte[] b = new byte[s.length()/2];
		// Each pair of hex digits becomes one byte. For example, "0aff" gives {10, -1}, because
		// 255 is cast to a signed byte. With an odd length the last digit is dropped, and a
		// non-hex pair throws NumberFormatException.
		for(int i=0;i<s.length()-1;i+=2) {
			String subStr = s.substring(i, i+2);
			int intVal = Integer.parseInt(subStr, 16);
			byte value = (byte)intVal;
			b[i/2] = value;
		}
		return b;
	}
	
	static public byte[] getRuntimeKey(MessageDigest md, String host, long infoidx, int type) {
		// The domain signature is written from byte 0 and the host signature from byte 8. Both
		// sign-call exceptions are swallowed, so on failure that region keeps the zeros of the new
		// array.
		byte[] key_b = new byte[32+4+8];
		//http url
		UrlInfo urlinfo = new UrlInfo("http://" + host + "/");
		try {
			urlinfo.getDomainSign(md, key_b, 0, 16);
		} catch (DigestException e) {
		}
		try {
			urlinfo.getHostSign(md, key_b, 8, 16);
		} catch (DigestException e) {
		}
		
		// Here infoidx goes at byte 16 and the type at byte 24, leaving bytes 28–43 zero. This
		// layout differs from getKeyForHBase, so DecomposeKeyForHbase and isKeyWildDomainPat do
		// not apply to these keys.
		Bytes.putBytes(key_b, 16, Bytes.toBytes(infoidx), 0, 8);
		Bytes.putBytes(key_b, 24, Bytes.toBytes(type), 0, 4);
		return key_b;
	}
	
	static public int getDefaultID(MessageDigest md, String host) {
		byte[] b_host = Bytes.toBytes(host);
		// digest() also resets md, so the same instance can be reused for the next host.
		byte[] r = md.digest(b_host);
		int id = UrlLibrary.toInt(r, 0);
		//set the high bit
		id |= 0x80000000;
		return id;
	}
	
	static public long idIntToLong(int index) {
		byte[] key_b = new byte[8];
		UrlLibrary.fromInt(key_b, 0, index);
		// Bytes 4–7 are cleared so that only what fromInt wrote into the first four bytes reaches
		// the long read back by toLong.
		key_b[7] = 0x00;
		key_b[6] = 0x00;
		key_b[5] = 0x00;
		key_b[4] = 0x00;
		return UrlLibrary.toLong(key_b, 0);
	}
	  
	/**
	 * Expected contents of bytes 8–35 of a wildcard domain key: 24 zero bytes, then the big-endian
	 * int 1, which equals INFO_KEY_TYPE_RULE_WILD_PAT.
	 */
	static final byte[] KEY_WILD_PAT = new byte[28];
	static {
		for (int i = 0; i < 24; i++) {
			KEY_WILD_PAT[i] = 0;
		}
		Bytes.putBytes(KEY_WILD_PAT, 24, Bytes.toBytes(1), 0, 4);
	}
	
	static public byte[] getKeyForHBase(MessageDigest md, String host, long infoidx, int type) {
		byte[] keyBuffer = new byte[32 + 4 + 8];
		
		//http url
		UrlInfo urlinfo = new UrlInfo("http://" + host + "/");
		try {
			urlinfo.getDomainSign(md, keyBuffer, 0, 16);
		} catch (DigestException e) {
		}
		
		//write host signature
		if (IsHostType(type)) {
			try {
				urlinfo.getHostSign(md, keyBuffer, 8, 16);
			} catch (DigestException e) {
			}
		} else {
			for (int i = 8; i < 16; i++) {
				keyBuffer[i] = '\0';
			}
		}
		
		//write padding
		for (int i = 16; i < 32; i++) {
			keyBuffer[i] = '\0';
		}
		
		// The type comes before infoidx and both are big-endian, so rows with the same prefix sort
		// by type, then by non-negative infoidx in numeric order.
		Bytes.putBytes(keyBuffer, 32, Bytes.toBytes(type), 0, Bytes.SIZEOF_INT);
		Bytes.putBytes(keyBuffer, 32+Bytes.SIZEOF_INT, Bytes.toBytes(infoidx), 0, Bytes.SIZEOF_LONG);
		return keyBuffer;
	}
	
	static public List<Object> DecomposeKeyForHbase(byte[] key) {
		List<Object> resultList = new LinkedList<Object>();
		
		//read docid256
		byte[] docId = new byte[32];
		// The key must be at least 44 bytes long, or the copy or the reads below throw. The
		// returned list always holds the docid String, the Integer type and the Long infoidx, in
		// that order.
		System.arraycopy(key, 0, docId, 0, 32);
		String docIdString = DocId256.bytesToDocid(docId);
		int type = Bytes.toInt(key, 32, Bytes.SIZEOF_INT);
		long infoidx = Bytes.toLong(key, 32 + Bytes.SIZEOF_INT, Bytes.SIZEOF_LONG);
		
		resultList.add(docIdString);
		resultList.add(Integer.valueOf(type));
		resultList.add(Long.valueOf(infoidx));
		return resultList;
	}
	
	static public ImmutableBytesWritable getKeyDomain(MessageDigest md, String domain) {
		//build domain key
		ImmutableBytesWritable key_domain = new ImmutableBytesWritable();
		byte[] byte_key_domain = getKeyForHBase(md, domain, 0, INFO_KEY_TYPE_RULE_WILD_PAT);
		// INFO_KEY_TYPE_RULE_WILD_PAT is not a host type, so the host bytes are zero. Only the
		// first 8 bytes, the domain-signature part, are exposed as the key.
		key_domain.set(byte_key_domain, 0, 8);
		return key_domain;
	}
	
	static public ImmutableBytesWritable getKeySite(MessageDigest md, String site) {
		//build site key
		ImmutableBytesWritable key_site = new ImmutableBytesWritable();
		byte[] byte_key_site = getKeyForHBase(md, site, 0, INFO_KEY_TYPE_RULE_HOST_PAT);
		// INFO_KEY_TYPE_RULE_HOST_PAT is a host type, so the first 16 bytes cover both the domain
		// and host signature regions.
		key_site.set(byte_key_site, 0, 16);
		return key_site;
	}
	
	  static public boolean isKeyWildDomainPat(byte[] key) {
		  // This compares key bytes 8–35 with KEY_WILD_PAT. It is true for a getKeyForHBase key of
		  // type 1, whose bytes 8–31 are zero and whose bytes 32–35 hold int 1. The key needs at
		  // least 36 bytes.
		  if(WritableComparator.compareBytes(key, 8, 28, KEY_WILD_PAT, 0, 28) == 0) {
			  return true;
		  } else {
			  return false;
		  }
	  }
	  
	static public boolean isRuntimeType(int type) {
		// This is true for every INFO_KEY_TYPE_RUNTIME_* constant, from 16 through 45, and false
		// for the rule codes 0 and 1.
		if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_PAT
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_PAT_INDEX
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_PAT_NEWURL
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_PAT_VIEW) {
			return true;
		}
		if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_WILD_PAT
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_WILD_PAT_INDEX
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_WILD_PAT_NEWURL
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_WILD_PAT_VIEW) {
			return true;
		}
		if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL_INDEX
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL_VIEW) {
			return true;
		}
		if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT_INDEX
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT_VIEW) {
			return true;
		}
		if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_STAT
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_STAT_INDEX
				|| type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_STAT_VIEW) {
			return true;
		}
		return false;
	}
	
	  static public boolean isRuntimeCacheType(int type, Set<Integer> cache_types) {
		  // The five base runtime types (16, 17, 32, 33, 34) always count. Their _INDEX, _VIEW and
		  // _NEWURL variants count only when they appear in cache_types.
		  if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_PAT) {
			  return true;
		  }
		  if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_WILD_PAT) {
			  return true;
		  }
		  if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL) {
			  return true;
		  }
		  if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT) {
			  return true;
		  }
		  if (type == InfolibUtility.INFO_KEY_TYPE_RUNTIME_HOST_STAT) {
			  return true;
		  }
		  // A null cache_types is treated as an empty set; the int is boxed for the contains
		  // lookup.
		  if (cache_types != null && cache_types.contains(type)) {
			  return true;
		  }
		  return false;
	  }
	  
	static public boolean isRuntimeSelType(int type) {
		// This accepts the host-pattern, wild-pattern and domain-selection families; every stat
		// type (33, 34, 41, 42, 44, 45) returns false.
		if (type == INFO_KEY_TYPE_RUNTIME_HOST_PAT
				|| type == INFO_KEY_TYPE_RUNTIME_HOST_PAT_INDEX
				|| type == INFO_KEY_TYPE_RUNTIME_HOST_PAT_NEWURL
				|| type == INFO_KEY_TYPE_RUNTIME_HOST_PAT_VIEW) {
			return true;
		}
		if (type == INFO_KEY_TYPE_RUNTIME_WILD_PAT
				|| type == INFO_KEY_TYPE_RUNTIME_WILD_PAT_INDEX
				|| type == INFO_KEY_TYPE_RUNTIME_WILD_PAT_VIEW) {
			return true;
		}
		if (type == INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL
				|| type == INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL_INDEX
				|| type == INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL_VIEW) {
			return true;
		}
		return false;
	}
	  
	  static public boolean IsHostType(int type) {
		// This decides whether getKeyForHBase writes a host signature. It covers the runtime
		// host-pattern and host-stat families and the rule code 0.
		if (type == INFO_KEY_TYPE_RUNTIME_HOST_PAT
				|| type == INFO_KEY_TYPE_RUNTIME_HOST_PAT_INDEX
				|| type == INFO_KEY_TYPE_RUNTIME_HOST_PAT_NEWURL
				|| type == INFO_KEY_TYPE_RUNTIME_HOST_PAT_VIEW) {
			return true;
		}
		if (type == INFO_KEY_TYPE_RUNTIME_HOST_STAT
				|| type == INFO_KEY_TYPE_RUNTIME_HOST_STAT_INDEX
				|| type == INFO_KEY_TYPE_RUNTIME_HOST_STAT_VIEW) {
			return true;
		}
		if (type == INFO_KEY_TYPE_RULE_HOST_PAT) {
			return true;
		}
		return false;
	  }
	  
	  static public boolean isRuleType(int type) {
		  if (type == INFO_KEY_TYPE_RULE_HOST_PAT) {
			  return true;
		  }
		  if (type == INFO_KEY_TYPE_RULE_WILD_PAT) {
			  return true;
		  }
		  return false;
	  }
	  
	static public InfoLibrary buildFromValue(String key, String value) {
		InfoLibrary infolib = new InfoLibrary();
		try {
			// The regex splits on the literal separator "|^||^|". Each piece is a tab-separated
			// record such as the ones in test3. String.split drops trailing empty pieces.
			String[] splits = value.split("\\|\\^\\|\\|\\^\\|");
			ArrayList<InfoEntry> info_entries = new ArrayList<InfoEntry>();
			for (String s : splits) {
				// skip too short entries
				if (s.length() < 10) {
					continue;
				}
				// filter abnormal pattern
				s = s.replace('$', 'x').replace('!', 'x').replace('{', '_').replace('}', '_')
						.replace('(', '_').replace(')', '_');
				InfoEntry info_entry = new InfoEntry(s);
				info_entries.add(info_entry);
			}
			infolib.buildFromEntries(info_entries);
			// The key is set only after buildFromEntries returns, so a failed build never yields a
			// keyed library.
			infolib.key = key;
			return infolib;
		} catch (NullPointerException e) {
			System.err.println("Error loading InfoLibrary(NPE) for " + key);
			e.printStackTrace();
		} catch (PatternSyntaxException e) {
			System.err.println("Error loading InfoLibrary(PSE) for " + key);
			e.printStackTrace();
		} catch (StringIndexOutOfBoundsException e) {
			System.err.println("Error loading InfoLibrary(SIOOBE) for " + key);
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Error loading InfoLibrary(AIOOBE) for " + key);
			e.printStackTrace();
		}
		return null;
	}
	
	static public int GetIndexTypeFor(int type) {
	    // This maps only base runtime types, for example 16 to 24 and 32 to 40. Rule types and
	    // codes that are already index types give -1, as in GetViewTypeFor.
	    if(type == INFO_KEY_TYPE_RUNTIME_HOST_PAT) return INFO_KEY_TYPE_RUNTIME_HOST_PAT_INDEX;
	    if(type == INFO_KEY_TYPE_RUNTIME_WILD_PAT) return INFO_KEY_TYPE_RUNTIME_WILD_PAT_INDEX;
	    if(type == INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL) return INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL_INDEX;
	    if(type == INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT) return INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT_INDEX;
	    if(type == INFO_KEY_TYPE_RUNTIME_HOST_STAT) return INFO_KEY_TYPE_RUNTIME_HOST_STAT_INDEX;
	    return -1;
	}
	
	static public int GetViewTypeFor(int type) {
	    if(type == INFO_KEY_TYPE_RUNTIME_HOST_PAT) return INFO_KEY_TYPE_RUNTIME_HOST_PAT_VIEW;
	    if(type == INFO_KEY_TYPE_RUNTIME_WILD_PAT) return INFO_KEY_TYPE_RUNTIME_WILD_PAT_VIEW;
	    if(type == INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL) return INFO_KEY_TYPE_RUNTIME_DOMAIN_SEL_VIEW;
	    if(type == INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT) return INFO_KEY_TYPE_RUNTIME_DOMAIN_STAT_VIEW;
	    if(type == INFO_KEY_TYPE_RUNTIME_HOST_STAT) return INFO_KEY_TYPE_RUNTIME_HOST_STAT_VIEW;
	    return -1;
	}
	
	static public boolean IsSignificant(long pat_total, long pat_parent_total_with_sub) {
		if(pat_total == 0) return false;
		// The pattern must reach a share of the parent total that shrinks as the parent grows,
		// from 1/2 up to 1/200, and each tier boundary is exclusive. For example, with a parent of
		// 5000 (the tier above 1000, factor 10), a total of 400 fails because 4000 < 5000, while
		// 500 passes because 5000 is not less than 5000.
		if(pat_parent_total_with_sub > 10000000) {
			if(pat_total*200 < pat_parent_total_with_sub) {
				return false;
			}
		} else if(pat_parent_total_with_sub > 1000000) {
			if(pat_total*100 < pat_parent_total_with_sub) {
				return false;
			}
		} else if(pat_parent_total_with_sub > 100000) {
			if(pat_total*50 < pat_parent_total_with_sub) {
				return false;
			}
		} else if(pat_parent_total_with_sub > 10000) {
			if(pat_total*20 < pat_parent_total_with_sub) {
				return false;
			}
		} else if(pat_parent_total_with_sub > 1000) {
			if(pat_total*10 < pat_parent_total_with_sub) {
				return false;
			}
		} else if(pat_parent_total_with_sub > 100) {
			if(pat_total*5 < pat_parent_total_with_sub) {
				return false;
			}
		} else {
			if(pat_total*2 < pat_parent_total_with_sub) {
				return false;
			}
		}
		// A non-zero pat_total with a parent total of 0 or less is always significant.
		return true;
	}
	
	static void test1() {
		byte[] b = InfolibUtility.fromBinaryString("0123456789abcdef");
		System.out.println(UrlLibrary.ToHexString(b));
	}
	
	static void test2() {
        Pattern pat = Pattern.compile("\\|\\|");
        MessageDigest md = null;
        try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		String key= "moc.ukuoy.v||21322336||0";
		// A key must split on "||" into exactly three parts (reversed host, infoidx, type), or the
		// method returns without building anything.
		String[] key_split = pat.split(key);
		if(key_split.length != 3) {
			return;
		}
		// The host part is stored reversed, so it is reversed back before a URL is formed.
		String key_key = new StringBuilder(key_split[0]).reverse().toString();
		long infoidx = Long.parseLong(key_split[1]);
		int type = Integer.parseInt(key_split[2]);
		
		UrlInfo info = new UrlInfo("http://" + key_key + "/");
		byte[] key_byte = new byte[16 + 8 + 4];
		try {
			info.getDomainSign(md, key_byte, 0, 16);
		} catch (DigestException e) {
			e.printStackTrace();
		}
		try {
			info.getHostSign(md, key_byte, 8, 16);
		} catch (DigestException e) {
			e.printStackTrace();
		}
		// This fills the 28-byte runtime layout of getRuntimeKey, with infoidx at byte 16 and type
		// at byte 24. The result is not used afterwards.
		Bytes.putBytes(key_byte, 16, Bytes.toBytes(infoidx), 0, 8);
		Bytes.putBytes(key_byte, 24, Bytes.toBytes(type), 0, 4);
		return;
	}
	
	static void test3() {
		String info = "53945504	www.jhao-yang.org.tw	/html/[a-z]+/[0-9]+|^||^|53945505	www.jhao-yang.org.tw	/html/[a-z]+/[a-z]+|^||^|53945506	www.jhao-yang.org.tw	/html/[a-z]+/[a-z]+/the_enlight_of_master_[a-z]+|^||^|53945507	www.jhao-yang.org.tw	/html/[a-z]+/principle_branch|^||^|53945510	www.jhao-yang.org.tw	/html/chuan_zhen|^||^|53945508	www.jhao-yang.org.tw	/html/[a-z]+/principle_branch/[a-z]+_branch|^||^|53945511	www.jhao-yang.org.tw	/html/journal|^||^|53945513	www.jhao-yang.org.tw	/html/journal/journal_[0-9]+_[0-9]+/[0-9]+|^||^|53945521	www.jhao-yang.org.tw	/html/views_guide/[0-9]+_[0-9]+_[0-9]+_[0-9]+_[0-9]+_[0-9]+|^||^|53945520	www.jhao-yang.org.tw	/html/views_guide|^||^|53945519	www.jhao-yang.org.tw	/html/shankong_temple/views_guide/[0-9]+_[0-9]+_[0-9]+_[0-9]+_[0-9]+_[0-9]+|^||^|53945514	www.jhao-yang.org.tw	/html/shankong_temple|^||^|53945515	www.jhao-yang.org.tw	/html/shankong_temple/[a-z]+|^||^|53945516	www.jhao-yang.org.tw	/html/shankong_temple/[a-z]+_[a-z]+|^||^|53945517	www.jhao-yang.org.tw	/html/shankong_temple/original_history|^||^|53945518	www.jhao-yang.org.tw	/html/shankong_temple/views_guide|^||^|53945509	www.jhao-yang.org.tw	/html/[a-z]+_[a-z]+|^||^|53945512	www.jhao-yang.org.tw	/html/journal/journal_[0-9]+_[0-9]+|^||^|53945502	www.jhao-yang.org.tw	/html|^||^|53945501	www.jhao-yang.org.tw	/|^||^|53945503	www.jhao-yang.org.tw	/html/[a-z]+|^||^|";
		// buildFromValue returns null on a caught parse error, and println then prints "null".
		InfoLibrary infolib = InfolibUtility.buildFromValue("www.jhao-yang.org.tw", info);
		System.out.println(infolib);
	}
	  
	public static void main(String[] args) {
		test3();
        new Random();
	}
}
