package com.evrovan.antispam.util;

import java.util.Map;

/**
 * 前缀树
 * 
 */
public interface Trie<T> {

	/**
	 * 添加一个词语
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	boolean put(String key, T value);

	/**
	 * 在text中查找匹配项
	 * 
	 * @param text
	 * @return
	 */
	Map.Entry<String, T> find(String text);

	/**
	 * 精准匹配
	 * 
	 * @param key
	 * @return
	 */
	T get(String key);

}
