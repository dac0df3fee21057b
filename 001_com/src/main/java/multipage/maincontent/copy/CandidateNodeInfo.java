/*
 * Data holder with two string sets, a tree node, a length starting at -1 and a flag.
 */
package multipage.maincontent.copy;

import java.util.HashSet;

class CandidateNodeInfo {
	HashSet<String> original_xpathes = new HashSet<String>();
	TreeNode treenode = null;
	int text_len = -1;
	boolean in_use = false;
	
	
	HashSet<String> undetermined_xpathes = new HashSet<String>();
}
