/*
 * HTTP service on port 8080 that answers requests under /recommend/video with the known resources
 * named in a query. Constructing MyHandler loads all.u8 from the recommend.video.dir directory
 * into the static automaton and resMap and prepares the automaton. handle then matches the text
 * after "query=" with locateMatchResource and writes the names, each followed by ';', inside an
 * XML body, or __NONE__ when nothing matches. The matching rules are the same as in
 * CatDoubanMatcher, except that a hit must start within the first eleven characters of the query.
 */
package com.evrovan.web.selector.recommend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.telrelor.ahocorasick.template.AhoCorasick;
import org.telrelor.ahocorasick.template.SearchResult;

public class CatRecHttpServer {

	static class MyHandler implements HttpHandler {

		static Charset UTF8 = Charset.forName("UTF-8");
		static Charset UTF16 = Charset.forName("UTF-16BE");

		/**
		 * Static, so every MyHandler instance adds to and searches the same automaton and map.
		 */
		static AhoCorasick<CategoryRecommender.Resource> ac = new AhoCorasick<CategoryRecommender.Resource>();
		static Map<String, CategoryRecommender.Resource> resMap = new TreeMap<String, CategoryRecommender.Resource>();
		static Pattern char_before_pat = Pattern.compile(" |\u9286\ufffd\u9286\u59a1\u9286\u5aa9-|\u951b\u5cfe\u9286\u6077_|\\[|\\^");
		static Pattern char_after_pat = Pattern.compile(" |\u9286\ufffd\u9286\u59a1\u9286\u5aa9-|\u951b\u5cfe\u9286\u6192_|\u934f\u2585\\(|\\]");
		static Pattern space_pat = Pattern.compile("^\\s+$");
		static Pattern ascii_pat = Pattern.compile("[a-zA-Z0-9]");

		/**
		 * Two passes: the automaton yields candidate resources from the UTF-16BE bytes of the
		 * query, then each candidate is checked at its first occurrence in the text.
		 */
		static Set<CategoryRecommender.Resource> locateMatchResource(String urlTitle) {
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
				idx_name = urlTitle.indexOf(res.name);
				int name_length = res.name.length();
				int name_u8_byte_length = res.name.getBytes(UTF8).length;
				// The name is tried first; aliases are tried in list order only while nothing has
				// been found, and the length used below belongs to whichever string matched.
				for (String alias : res.aliasList) {
					if (idx_name >= 0) {
						break;
					}
					idx_name = urlTitle.indexOf(alias);
					name_length = alias.length();
					name_u8_byte_length = alias.getBytes(UTF8).length;

				}
				
				// Only occurrences starting at index 0 to 10 count; a name at index 12 is dropped
				// even if its boundaries pass.
				if (idx_name >= 0 && idx_name <=10) {
					if (idx_name > 0) {
						char_before = urlTitle.substring(idx_name - 1, idx_name);
						
						if (!char_before_pat.matcher(char_before).matches()) {
							continue;
						}
						// All-ASCII text, shown by equal UTF-8 byte and char counts, also requires
						// that the character two places before is not a letter or digit.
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

					// The end check mirrors the start check, and text that reaches the end of the
					// query needs none.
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

		public MyHandler() throws IOException {
			// load all resource
			BufferedReader br_film = new BufferedReader(new InputStreamReader(new FileInputStream(
					System.getProperty("recommend.video.dir", "/search/devuser/recommend/video") + "/all.u8"), UTF8));

			String line = null;
			while ((line = br_film.readLine()) != null) {
				String[] splits = line.split("\t");
				CategoryRecommender.Resource resource = new CategoryRecommender.Resource();
				resource.name = splits[0];

				ac.add(resource.name.getBytes(UTF16), resource);
				resMap.put(resource.name, resource);

				// A line without an alias column has no aliases.
				for (String alias : splits.length > 1 ? splits[1].split(";") : new String[0]) {
					// Empty and whitespace-only aliases are not registered.
					if (alias.length() >= 1 && !space_pat.matcher(alias).matches()) {
						ac.add(alias.getBytes(UTF16), resource);
						resource.aliasList.add(alias);
					}
				}
			}
			// prepare runs after every add and before the server can call locateMatchResource.
			ac.prepare();
		}

		@Override
		public void handle(HttpExchange t) throws IOException {
			URI requestURI = t.getRequestURI();

			System.err.println("Request: " + requestURI.toString());

			// getQuery returns the decoded query component, so percent-escapes are already
			// resolved, while '+' stays as it is.
			String queryString = requestURI.getQuery();

			System.err.println("Query: " + queryString);

			String result = "__NONE__";
			if (queryString != null && queryString.startsWith("query=")) {
				// Everything after the six-character prefix is searched, including any further
				// parameters, so "query=abc&x=1" searches "abc&x=1".
				String query = queryString.substring(6);

				Set<CategoryRecommender.Resource> resultSet = locateMatchResource(query);
				if (!resultSet.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (CategoryRecommender.Resource res : resultSet) {
						// Each name is followed by ';', so a single match gives "name;".
						sb.append(res.name).append(';');
					}
					result = sb.toString();
				}
			}

			Headers responseHeaders = t.getResponseHeaders();

			// Appends text/xml to any existing Content-Type list instead of replacing it.
			List<String> headerContentType = responseHeaders.get("Content-Type");
			if (headerContentType == null) {
				headerContentType = new LinkedList<String>();
				responseHeaders.put("Content-Type", headerContentType);
			}
			headerContentType.add("text/xml");

			String response = "<xml encoding=\"utf-8\"><video>" + result + "</video></xml>";
			
			byte[] responseBytes = response.getBytes(UTF8);

			// The length is counted in UTF-8 bytes, not chars, so multi-byte names give the right
			// Content-Length.
			t.sendResponseHeaders(200, responseBytes.length);

			OutputStream os = t.getResponseBody();
			os.write(responseBytes);
			// Closing the body ends the exchange.
			os.close();

			System.err.println("Query: " + queryString + "\tResult: " + result);
		}

	}

	public static void main(String[] args) throws IOException {

		// A backlog of 0 lets the system choose its default.
		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
		// The handler's constructor reads all resources before the context is registered; a read
		// failure throws IOException out of main and the server never starts.
		server.createContext("/recommend/video", new MyHandler());
		server.setExecutor(null); // creates a default executor
		server.start();
	}

}
