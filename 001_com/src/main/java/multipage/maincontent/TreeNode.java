package multipage.maincontent;

/**
 * A node of a page's tree, as CandidateNodeInfo holds it; nothing reads its parts yet.
 */
class TreeNode
{
}
