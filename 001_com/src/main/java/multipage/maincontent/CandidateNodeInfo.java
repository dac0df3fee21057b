/*
 * Record for a candidate DOM node: two XPath sets, its tree node, text length (-1 until set) and a
 * use flag.
 */
package multipage.maincontent;

import java.util.HashSet;

class CandidateNodeInfo
{
	HashSet<String> original_xpathes;
	TreeNode treenode;
	int text_len;
	boolean in_use;
	HashSet<String> undetermined_xpathes;
	
	
	CandidateNodeInfo()
	{
		original_xpathes= new HashSet<String>();
		treenode= null;
		text_len= -1;
		in_use= false;
		undetermined_xpathes= new HashSet<String>();
	}
	
}
