/*
 * Loads each non-blank line of the file named by args[0] into a PrefixTrie, trimmed and
 * lowercased, with an empty value. It then calls find with a fixed string and prints "Right!"
 * depending on the key of the entry it returns.
 */
package com.evrovan.antispam.porn;

import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

public class PreTireTest {

	public static void main(String[] args) throws IOException{
		
		InputStreamReader isr = new InputStreamReader (
				new FileInputStream (args[0]),
				Charset.forName("UTF-8"));

		BufferedReader br = new BufferedReader (isr);
		String line = null;
		Trie<String> double_word_trie = new PrefixTrie<String>();
		try {
			while((line = br.readLine()) != null) {
				if (line.trim().length() > 0)
					double_word_trie.put(line.toLowerCase().trim(), "");
			}
		}catch (Exception e) {
			// A failure while loading prints the line being read and exits with status -2 before
			// the readers are closed.
			System.out.println(line);
			e.printStackTrace();
			System.exit(-2);
		}
		br.close();
		isr.close();
		Map.Entry<String, String> result =double_word_trie.find("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd");
		if (result.getKey() != "")
			System.out.println("Right!");
		
	}
}
