/*
 * Holds one URL rule entry: an id, host and pattern, plus enum-typed settings. Only the first
 * three fields are parsed from, and written back to, a tab-separated line. Each enum field
 * converts to and from its ordinal, and a nested comparator orders entries by pattern.
 */
package com.evrovan.web.selector.infolib;

import java.util.Comparator;

public class InfoEntry {
	public int id;
	public String host;
	public String pat;

	public enum UrlTypeMinor {
		REGULAR, LIST, FINAL, SPT, PH_4, PH_5, PH_6, PH_7,
		PH_8, PH_9, PH_A, PH_B, PH_C, PH_D, PD_E, TRASH,
	}
	public enum UrlTypeMajor {
		REGULAR, BBS, BLOG, NEWS
	}
	public enum LevelPos {
		LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6,
		LEVEL_7, LEVEL_8, LEVEL_9, LEVEL_A, LEVEL_B, LEVEL_C, LEVEL_D, LEVEL_E, LEVEL_F,
	}
	public enum LevelNeg {
		LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6,
		LEVEL_7, LEVEL_8, LEVEL_9, LEVEL_A, LEVEL_B, LEVEL_C, LEVEL_D, LEVEL_E, LEVEL_F,
	}
	public enum LocalCacheType {
		DEFAULT, NO_LIMIT, LEVEL_2, LEVEL_3,
		LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7,
		LEVEL_8, LEVEL_9, LEVEL_A, LEVEL_B,
		LEVEL_C, LEVEL_D, LEVEL_E, NO_CACHE,
	}
	public enum UpdateType {
		DEFAULT, LEVEL_1, LEVEL_2, LEVEL_3,
		LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7,
		LEVEL_8, LEVEL_9, LEVEL_A, LEVEL_B,
		LEVEL_C, LEVEL_D, LEVEL_E, NO_UPDATE,
	}
	public enum SortType {
		DEFAULT, BY_URL,
	}

	/**
	 * Ordinal round trips depend on the order of the enum constants, so reordering them changes
	 * what a stored int means. Each setter indexes values(), so an int outside the range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public UrlTypeMinor url_type_minor = UrlTypeMinor.REGULAR;
	int getUrlTypeMinorAsInt() { return url_type_minor.ordinal(); }
	public void setUrlTypeMinorFromInt(int o) { url_type_minor = UrlTypeMinor.values()[o]; }

	public UrlTypeMajor url_type_major = UrlTypeMajor.REGULAR;
	int getUrlTypeMajorAsInt() { return url_type_major.ordinal(); }
	public void setUrlTypeMajorFromInt(int o) { url_type_major = UrlTypeMajor.values()[o]; }

	public LocalCacheType local_cache_type = LocalCacheType.DEFAULT;
	int getLocalCacheTypeAsInt() { return local_cache_type.ordinal(); }
	public void setLocalCacheTypeFromInt(int o) { local_cache_type = LocalCacheType.values()[o]; }

	public UpdateType update_type = UpdateType.DEFAULT;
	int getUpdateTypeAsInt() { return update_type.ordinal(); }
	public void setUpdateTypeFromInt(int o) { update_type = UpdateType.values()[o]; }

	public LevelPos level_pos = LevelPos.LEVEL_0;
	int getLevelPosAsInt() { return level_pos.ordinal(); }
	public void setLevelPosFromInt(int o) { level_pos = LevelPos.values()[o]; }

	public LevelNeg level_neg = LevelNeg.LEVEL_0;
	int getLevelNegAsInt() { return level_neg.ordinal(); }
	public void setLevelNegFromInt(int o) { level_neg = LevelNeg.values()[o]; }

	public SortType sort_type = SortType.DEFAULT;
	int getSortTypeAsInt() { return sort_type.ordinal(); }
	public void setSortTypeFromInt(int o) { sort_type = SortType.values()[o]; }

	public short bigsite = 0;
	public boolean manual = false;
	public boolean delete = false;
	public String comment = "";

	/**
	 * Evaluates to 0x8000 | 0x6000 = 0xE000, while the constant below is 0xF000. The two differ
	 * only in bit 12.
	 */
	public final static long INFO_TRAIT_LOCAL_CACHE_ZERO_INCLUDING_MEM =
		(0x1L << 15) | (0x3L << 13);
	public final static long INFO_TRAIT_LOCAL_CACHE_ZERO =
		(0xfL << 12);
	
	public InfoEntry() {
		// An id of -1 marks an entry not parsed from a line; host and pat stay null.
		this.id = -1;
	}
	public InfoEntry(String entry) {
		// Fewer than three fields throws ArrayIndexOutOfBoundsException, and extra fields are
		// ignored. split drops trailing empty strings, so "5\tex.com\t" yields only two parts and
		// throws.
		String[] parts = entry.split("\t");
		int index = 0;
		id = Integer.parseInt(parts[index++]);
		host = parts[index++];
		pat = parts[index++];
	}

	@Override
	public String toString() {
		// Writes the same three fields the constructor reads. For example, id 7, host "a.com" and
		// pat "/x" give "7\ta.com\t/x".
		return new StringBuilder()
			.append(id).append("\t")
			.append(host).append("\t")
			.append(pat).toString();
	}

	public static class InfoEntryPatComparator
		implements Comparator<InfoEntry> {

			@Override
				public int compare(InfoEntry e1, InfoEntry e2) {
					// Plain lexicographic String order; a null pat, as left by the no-argument
					// constructor, throws NullPointerException.
					return e1.pat.compareTo(e2.pat);
				}
		}
}
