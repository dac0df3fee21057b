/*
 * Stores words in a character trie in which each stored word ends in a child keyed ' ' that is a
 * LeafNode holding its value, while every other node is a BranchNode with a child map. put and
 * update drop any longer words under a newly stored one, and put stores nothing for a word that
 * extends one already stored. contains and get need an exact match, while find scans each start
 * offset of its input for a stored word inside it. update relies on find to skip inputs that
 * already contain a stored word.
 */
package com.evrovan.antispam.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PrefixTrie<T> implements Trie<T> {
	
	private Node<T> root;
	public PrefixTrie(){
		root = new BranchNode<T>(' ');
	}
	/** 树的节点 */
	private static class Node<T> {
		int type;
		Map<Character, Node<T>> children;
		public Node() {
			type = -1;
			children = null;
		}

		public void addChild(char c, Node<T> child) {
			children.put(c, child);
		}

		public Map<Character, Node<T>> getChildren() {
			return children;
		}

		public boolean contains(char c) {
			if (children.containsKey(c)) {
				return true;
			}
			return false;
		}

		public Node<T> next(char c) {
			return children.get(c);
		}
	}
	/** 叶子节点 */
	private static class LeafNode<T> extends Node<T> {

		private T value;

		public LeafNode(T value) {
			super.type = -1;
			this.value = value;
			super.children = null;
		}
	}

	/** 树枝节点 */
	private static class BranchNode<T> extends Node<T> {
		public BranchNode(char c) {
			super.type = 1;
			super.children = new HashMap<Character, Node<T>>(5);
		}
	}

	// 深度优先递归
	public void print(List<String> Paths, List<String> stack) {
		// Appends every stored path to Paths, each ending with the ' ' marker key, because the
		// marker is pushed onto stack before its leaf is reached: a stored "ab" comes out as "ab
		// ". stack should start empty.
		Print_All_Path((Node<String>) root, Paths, stack);
	}

	// 递归打印每一个路径，也是深度优先
	private void Print_All_Path(Node<String> node, List<String> Paths, List<String> stack) {
		if (null == node) {
			return;
		}
		if (node.type == -1) {
			StringBuffer sb = new StringBuffer();
			for (String s : stack) {
				sb.append(s);
			}
			Paths.add(sb.toString());
		} else {
			for (Character c : node.children.keySet()) {
				stack.add(c.toString());
				Print_All_Path(node.getChildren().get(c), Paths, stack);
				// Popping after each recursive call keeps stack equal to the path from the root to
				// the node being visited.
				stack.remove(stack.size() - 1);
			}
		}
	}

	/**
	 * Returns false only when word is already stored with its own marker; otherwise it returns
	 * true, even when nothing is stored because a shorter word lies on its path.
	 */
	public boolean put(String word, T value) {
		if (contains(word)) {
			return false;
		}
		char[] chars = word.toCharArray();
		Node<T> currentNode = root;
		int i = 0;
		for (i = 0; i < chars.length; i++) {
			char c = chars[i];
			// Checked before each character: with "ab" stored, putting "abc" stops here at the
			// node for "ab".
			if (currentNode.contains(' ') && currentNode.next(' ').type == -1) {
				// 如果路径上已经存在一个子串，说明是重复插入
				return true;
			}
			if (currentNode.contains(c)) {
				currentNode = currentNode.next(c);
			} else {
				Node<T> branch = new BranchNode<T>(c);
				currentNode.addChild(c, branch);
				currentNode = branch;
			}
		}
		if (i ==  chars.length){
			LeafNode<T> leaf = new LeafNode<T>(value);
			//有可能之前已经有以这个串为前缀的串，所以需要包括现存的所有创建出来的子树删除
			//孩子的type不一定都是-1;
			if(currentNode.type == 1 && (0 != currentNode.children.size())){
				// With "abc" stored, putting "ab" clears the node's map and so removes "abc". An
				// empty word ends at the root, so it clears every stored word.
				currentNode.children.clear();
			}
			currentNode.addChild(' ', leaf); // 用空格做为结束标志位
		}
		return true;
	}

	/**
	 * Exact lookup: true only when every character matches and the last node has a ' ' child that
	 * is a leaf; a stored word's prefixes and extensions give false.
	 */
	public boolean contains(String word) {
		char[] chars = word.toCharArray();
		Node<T> currentNode = root;
		int i = 0;
		for (i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (currentNode.getChildren() == null) {
				return false;
			}
			if (currentNode.contains(c)) {
				currentNode = currentNode.next(c);
			} else {
				return false;
			}
		}

		if ((i == chars.length) && (currentNode.getChildren() != null)) {
			if (currentNode.contains(' ')) {
				currentNode = currentNode.next(' ');
				if (currentNode.getChildren() == null) { 
					// 只有叶子结点的children才为null
					if (currentNode.type == -1) {
						return true;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Tries each start offset i in order and walks from the root as far as word matches. If the
	 * deepest matched node has a leaf under ' ', it returns that stored word, the substring from i
	 * to j, with its value. With "bc" stored, find("abcd") fails at offset 0, matches b and c from
	 * offset 1, stops at d and returns ("bc", value). With no stored word inside word, it returns
	 * key "" and a null value.
	 */
	@Override
	public Map.Entry<String, T> find(String word) {
		char[] chars = word.toCharArray();
		Node<T> currentNode = null;
		char c = (char)0;
		for(int i = 0; i < chars.length; ++i) {
			
			currentNode = root;
			c = chars[i];
			if (currentNode.getChildren() != null) { 
				if (currentNode.contains(c)) {
					int j;
					for(j=i; j <chars.length; ++j) {
						c = chars[j];
						if (currentNode.getChildren() == null) { 
							// 只有叶子结点的children才为null
							if (currentNode.type == -1) {
								String key = word.substring(i, j-1);
								return new AbstractMap.SimpleEntry<String, T>(key, ((LeafNode<T>)currentNode).value);
							} else {
								break;
							}
						} else {
							if (currentNode.contains(c)) {
								if (currentNode.getChildren().get(c).type == -1) {
									break;
								}
								currentNode = currentNode.next(c);
							}
							else{
								break;
							}
						}
					}
					
					if ((j <= chars.length) && (currentNode.getChildren() != null)) {
						if (currentNode.contains(' ')) {
							currentNode = currentNode.next(' ');
							if (currentNode.getChildren() == null) { 
								// 只有叶子结点的children才为null
								if (currentNode.type == -1) {
									String key = word.substring(i, j);
									return new AbstractMap.SimpleEntry<String, T>(key, ((LeafNode<T>)currentNode).value);
								} 
							}
							i = j;
						} 
					}
					
				}
			}
		}
		
		T t = null;
		return new AbstractMap.SimpleEntry<String, T>("", t);
	}


	/**
	 * Uses the same exact-match walk as contains but returns the leaf's value, or null when word
	 * is not stored.
	 */
	@Override
	public T get(String word) {
		char[] chars = word.toCharArray();
		Node<T> currentNode = root;
		int i = 0;
		for (i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (currentNode.getChildren() == null) {
				return null;
			}
			if (currentNode.contains(c)) {
				currentNode = currentNode.next(c);
			} else {
				return null;
			}
		}

		if ((i == chars.length) && (currentNode.getChildren() != null)) {
			if (currentNode.contains(' ')) {
				currentNode = currentNode.next(' ');
				if (currentNode.getChildren() == null) { 
					// 只有叶子结点的children才为null
					if (currentNode.type == -1) {
						return ((LeafNode<T>)currentNode).value;
					}
				}
			} 
		}
		return null;
	}

	/**
	 * Inserts url only when find reports no stored word anywhere inside it, and otherwise does
	 * nothing. With "abc" stored, update("xabcy") stores nothing, while update("ab") stores "ab"
	 * and removes "abc" beneath it.
	 */
	public void update(String url, T value) {
		
		int size = find(url).getKey().length();
		if(size == 0){
			char[] chars = url.toCharArray();
			Node<T> currentNode = root;
			int i = 0;
			for (i = 0; i < chars.length; i++) {
				char c = chars[i];
				if(currentNode.contains(c)){
					currentNode = currentNode.next(c);
				}else{
					Node<T> branch = new BranchNode<T>(c);
					currentNode.addChild(c, branch);
					currentNode = branch;
				}
				
			}
			
			if(i ==  chars.length){
				LeafNode<T> leaf = new LeafNode<T>(value);
				//如果有子结点，先删除子节点
				HashSet<Character> to_del = new HashSet<Character>();
				for(Character d: currentNode.children.keySet()){
					to_del.add(d);
				}
				for(Character e: to_del){
					currentNode.children.remove(e);
				}
				currentNode.addChild(' ', leaf);   //用空格做为结束标志位
			}
		}
	}
}
