/*
 * Batch matcher that prints, for each title in cat/douban.rec, the known resources it names. main
 * loads resource names and their ';'-separated aliases from all.u8 under the recommend.video.dir
 * directory, adds each one as a UTF-16BE byte pattern to the shared Aho-Corasick automaton and
 * prepares it. It then reads the title file, skips lines containing NO_INFO_DIV or NO_H1, and
 * prints "title TAB resource name" for each match, or "title TAB NO_MATCH". locateMatchResource
 * relies on main having filled and prepared the automaton first.
 */
package com.evrovan.web.selector.recommend;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.telrelor.ahocorasick.template.AhoCorasick;
import org.telrelor.ahocorasick.template.SearchResult;

public class CatDoubanMatcher {
	static Charset UTF8 = Charset.forName("UTF-8");
	static Charset UTF16 = Charset.forName("UTF-16BE");

	static AhoCorasick<CategoryRecommender.Resource> ac = new AhoCorasick<CategoryRecommender.Resource>();
	static Map<String, CategoryRecommender.Resource> resMap = new TreeMap<String, CategoryRecommender.Resource>();
	/**
	 * Each neighbour is a one-character string tested with matches(), so it passes only if it
	 * equals one alternative in full, such as a space, '[' or '^'.
	 */
	static Pattern char_before_pat = Pattern.compile(" |\u9286\ufffd\u9286\u59a1\u9286\u5aa9-|\u951b\u5cfe\u9286\u6077_|\\[|\\^");
	static Pattern char_after_pat = Pattern.compile(" |\u9286\ufffd\u9286\u59a1\u9286\u5aa9-|\u951b\u5cfe\u9286\u6192_|\u934f\u2585\\(|\\]");
	static Pattern space_pat = Pattern.compile("^\\s+$");
	static Pattern ascii_pat = Pattern.compile("[a-zA-Z0-9]");

	/**
	 * The automaton proposes candidates from the title's UTF-16BE bytes, encoded the same way as
	 * the patterns, and each candidate is then kept only if its text sits at a boundary in the
	 * title.
	 */
	static Set<CategoryRecommender.Resource> locateMatchResource(String urlTitle) {
		// A TreeSet collapses a resource that is hit several times into one entry.
		Set<CategoryRecommender.Resource> resSet = new TreeSet<CategoryRecommender.Resource>();
		long stime = System.nanoTime();
		Iterator<SearchResult<CategoryRecommender.Resource>> iter = ac.search(urlTitle.getBytes(UTF16));
		while (iter.hasNext()) {
			SearchResult<CategoryRecommender.Resource> sr = iter.next();
			for (CategoryRecommender.Resource res : sr.getOutputs()) {
				resSet.add(res);
			}
		}
		long etime = System.nanoTime();

		Set<CategoryRecommender.Resource> resultResSet = new TreeSet<CategoryRecommender.Resource>();

		stime = System.nanoTime();

		for (CategoryRecommender.Resource res : resSet) {
			int idx_name = 0;
			String char_before = null;
			String char_after = null;        
			// Only the first occurrence of the name, or else of the first alias found, is checked;
			// if that occurrence fails the boundary tests, later occurrences are not tried.
			idx_name = urlTitle.indexOf(res.name);
			int name_length = res.name.length();
			int name_u8_byte_length = res.name.getBytes(UTF8).length;
			for (String alias : res.aliasList) {
				if (idx_name >= 0) {
					break;
				}
				idx_name = urlTitle.indexOf(alias);
				name_length = alias.length();
				name_u8_byte_length = alias.getBytes(UTF8).length;

			}
			
			// A candidate whose name and aliases have no String.indexOf hit is dropped.
			if (idx_name >= 0) {
				// At index 0 nothing precedes the name, so the left check is skipped.
				if (idx_name > 0) {
					char_before = urlTitle.substring(idx_name - 1, idx_name);
					
					if (!char_before_pat.matcher(char_before).matches()) {
						continue;
					}
					// Equal UTF-8 byte and char counts mean the matched text is all ASCII; then
					// the character two places before must not be an ASCII letter or digit, so
					// "ABC" in "x ABC" is rejected because of the 'x'.
					if (name_u8_byte_length == name_length){
						// idx_name should > 1
						if ( idx_name > 1 ){
							char_before = urlTitle.substring(idx_name - 2, idx_name - 1);
							if (ascii_pat.matcher(char_before).matches()) {
								continue;
							}
						}
					}
				}

				// The right side mirrors the left: the next character must match char_after_pat
				// and, for ASCII text, the one after it must not be a letter or digit; text that
				// ends the title needs no check.
				int idx_name_end = idx_name + name_length;
				if (idx_name_end < urlTitle.length()) {
					char_after = urlTitle.substring(idx_name_end, idx_name_end + 1);
					if (!char_after_pat.matcher(char_after).matches()) {
						continue;
					}
					if (name_u8_byte_length == name_length){
						if ( idx_name_end < urlTitle.length() - 1){
							char_after = urlTitle.substring(idx_name_end + 1, idx_name_end + 2);
							if (ascii_pat.matcher(char_after).matches()) {
								continue;
							}
						}
					}
				}
				resultResSet.add(res);
			}
		}
		etime = System.nanoTime();
		return resultResSet;
	}

	public static void main(String[] args) throws IOException {

		// load all resource
		BufferedReader br_film = new BufferedReader(new InputStreamReader(new FileInputStream(
				System.getProperty("recommend.video.dir", "/search/devuser/recommend/video") + "/all.u8"), UTF8));

		String line = null;
		while ((line = br_film.readLine()) != null) {
			String[] splits = line.split("\t");
			CategoryRecommender.Resource resource = new CategoryRecommender.Resource();
			resource.name = splits[0];

			ac.add(resource.name.getBytes(UTF16), resource);
			// resMap keeps the last resource for a repeated name, while the automaton keeps every
			// registration.
			resMap.put(resource.name, resource);

			for (String alias : splits.length > 1 ? splits[1].split(";") : new String[0]) {
				// Empty and whitespace-only aliases are ignored, and a line with a single field
				// gets no aliases.
				if (alias.length() >= 1 && !space_pat.matcher(alias).matches()) {
					ac.add(alias.getBytes(UTF16), resource);
					resource.aliasList.add(alias);
				}
			}
		}
		// prepare runs after every add and before any search.
		ac.prepare();
		

		BufferedReader br_douban = new BufferedReader(new InputStreamReader(new FileInputStream(
				System.getProperty("recommend.video.dir", "/search/devuser/recommend/video") + "/cat/douban.rec"), UTF8));
		while ((line = br_douban.readLine()) != null) {
			if ( line.contains("NO_INFO_DIV") || line.contains("NO_H1")){
				continue;
			}
			String[] splits = line.split("\t");
			String name = splits[0];
			if ( name.contains("\u6d93\u682b\u666b\u6d93\ue15e\u7e3e") ){
				splits[0].length();
			}
			Set<CategoryRecommender.Resource> resultSet = locateMatchResource(name);
			// Prints NO_MATCH once when no resource survives, otherwise one line for each matched
			// resource.
			if (resultSet.isEmpty()) {
				System.out.println(name + "\t" + "NO_MATCH");
			}
			for (CategoryRecommender.Resource res : resultSet) {
				System.out.println(name + "\t" + res.name);
			}
		}
	}
}
