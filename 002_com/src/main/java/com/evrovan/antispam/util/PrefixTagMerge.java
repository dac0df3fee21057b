/*
 * Groups URLs into a UrlTree, rolls per-leaf tab-separated scores up to inner nodes, and then
 * reads the rolled-up numbers back out. process_url inserts each URL and seeds ad counts and a
 * ratio at each leaf from its detail string. It sums these bottom-up, picks up to two inner nodes
 * by ad thresholds, and draws a bounded random sample of leaves under each. process_url_mainblock
 * uses the same insert step, averages four leaf scores upward and returns one tab-joined line per
 * parent of a leaf. Both methods keep every working number in node dynamic-attribute maps, so each
 * depthFirst pass relies on keys written by the pass before it.
 */
package com.evrovan.antispam.util;

import com.evrovan.antispam.urltree.Node;
import com.evrovan.antispam.urltree.NodeVisitor;
import com.evrovan.antispam.urltree.UrlTree;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PrefixTagMerge {
	public static class ContentItem {
		public String type = "";
		public int storeSize = 0;
		public int originalSize = 0;
		public byte[] content = new byte[0];
	}
	
	/**
	 * Pairs a URL with a second string that is passed to the tree with it; the sampled results
	 * built below put a leaf's detail string in that slot.
	 */
	public static class UrlItem{
		private String url;
		private String other;
		public UrlItem(String url, String other){
			this.url = url;
			this.other = other;
		}
		public String getUrl(){
			return url;
		}
		public String getOther(){
			return other;
		}
	}
	
	/**
	 * One chosen prefix's sample plus that node's totals as process_url fills them: num is its
	 * leaf count, adNum its count of leaves over the threshold, and ratio its averaged ad ratio.
	 */
	public static class UrlResult{
		private List<UrlItem> urlItems;
		private float ratio;
		private int num;
		private int adNum;
		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public void addNum(int num) {
			this.num += num;
		}

		public int getAdNum() {
			return adNum;
		}

		public void setAdNum(int adNum) {
			this.adNum = adNum;
		}

		public void addAdNum(int adNum) {
			this.adNum += adNum;
		}

		public List<UrlItem> getUrlItems()  {
			return urlItems;
		}
		
		public float getRatio(){
			return this.ratio;
		}
		
		public void setRatio(float ratio)  {
			this.ratio = ratio;
		}
		
		public void addRatio(float ratio){
			this.ratio += ratio;
		}
		public UrlResult(List<UrlItem> urlItems){
			this.urlItems = urlItems;
			this.ratio = 0;
			this.num = 0;
			this.adNum = 0;
		}
	}
	
	public List<String> attributes;
	public List<ContentItem> contentItems;
	public PrefixTagMerge(){
		attributes = new ArrayList<String>();
		contentItems = new ArrayList<ContentItem>(4);
	}
	/**
	 * Returns a map keyed by a node path, a tab, and "1" or "2", each holding at most 20 sampled
	 * leaf URLs from under that node. ratio_idx selects the detail field read as a leaf's ad
	 * ratio, and ratio_delt is the strict threshold above which a leaf counts as an ad. The map is
	 * empty when no node meets either rule, and also when any URL throws URISyntaxException,
	 * because that returns at once.
	 */
	public static Map<String, UrlResult> process_url(List<UrlItem> urlItems, int ratio_idx, float ratio_delt) {		
		
		UrlTree tree = new UrlTree(1000, 65536);
		
		Map<String, UrlResult> sampleUrls = new HashMap<String, UrlResult>();
		
		Iterator<UrlItem> it = urlItems.iterator();
		
		Map<String, Object> tree_attrs = tree.getDynamicAttributes();
		// Starts false so the selection pass below records only the first node that meets the
		// ratio rule.
		tree_attrs.put("tree.is.ad", false);
		while(it.hasNext()) {
			UrlItem urlItem = it.next();
			try{
				tree.update(urlItem.getUrl(), urlItem.getOther(), new NodeVisitor() {
					public void onEnter(Node node, int depth, UrlTree tree) {
						//统计经过该节点的URL数
						Map<String, Object> attrs = node.getDynamicAttributes();
						if (!attrs.containsKey("url.count")) {
							attrs.put("url.count", 0);
						}
						if (!attrs.containsKey("pre.printed")) {
							attrs.put("pre.printed", false);
						}
						
						// Runs for each node the URL passes through, so url.count ends as the
						// number of inserted URLs at or under that node; the containsKey checks
						// seed the keys on first visit only.
						attrs.put("url.count", 1 + (Integer) attrs.get("url.count"));
					}
				});
			} catch (URISyntaxException e1){
				e1.printStackTrace();
				return sampleUrls;
			}
		}
		final Map<String, UrlResult> sampleUrls_final = sampleUrls;
		
		final Map<String, Node> new_accuratePrefixes = new HashMap<String, Node>();
		
		// onEnter zeroes a node's totals before its children are visited, and onLeave folds each
		// finished child into its parent, so a parent's totals are complete by the time it is
		// left.
		tree.depthFirst(new NodeVisitor() {
			public void onEnter(Node node, int depth, UrlTree tree) {
				Map<String, Object> attrs = node.getDynamicAttributes();
				
				attrs.put("url.ad.ratio", Float.valueOf(0.0f));
				attrs.put("url.ad.num", Integer.valueOf(0));
				attrs.put("url.ad.all_num", Integer.valueOf(0));
				
				attrs.put("leaf.num", Integer.valueOf(0));
				
				// Only leaves carry a score of their own; an inner node's values come solely from
				// its children in onLeave.
				if(node.childrenNum() <= 0 ) {
					String detail = (String)attrs.get("detail");
					float ratio = 0.0f;
					if(detail != null) {
						String[] splits = detail.split("\t");
						// A missing detail or one with fewer than four tab fields leaves the ratio
						// at 0; ratio_idx must index a field that exists or the array access
						// throws.
						if(splits.length  >= 4) {
							ratio = Float.parseFloat(splits[ratio_idx]);
						}
					}
					// Strictly greater: with ratio_delt 0.5, a leaf scoring exactly 0.5 is not
					// counted as an ad.
					if(ratio > ratio_delt) {
						attrs.put("url.ad.num", Integer.valueOf(1));
						attrs.put("url.ad.all_num", Integer.valueOf(1));
					}
					attrs.put("url.ad.ratio", Float.valueOf(ratio));
					attrs.put("leaf.num", Integer.valueOf(1));
				}
				
				
			}
			
			public void onLeave(Node node, int depth, UrlTree tree) {
				if(node.getParent() != null) {
					Map<String, Object> attrs = node.getDynamicAttributes();
					Map<String, Object> pattrs = null;
					
					pattrs = node.getParent().getDynamicAttributes();
					float pratio = ((Float)pattrs.get("url.ad.ratio")).floatValue();
					float ratio = ((Float)attrs.get("url.ad.ratio")).floatValue();
					int sibing_num = node.getParent().childrenNum();
					
					int ad_num = ((Integer)attrs.get("url.ad.num")).intValue();
					int p_ad_num = ((Integer)pattrs.get("url.ad.num")).intValue();
					
					int all_ad_num = ((Integer)attrs.get("url.ad.all_num")).intValue();
					int p_all_ad_num = ((Integer)pattrs.get("url.ad.all_num")).intValue();
					
					int leaf_num = ((Integer)attrs.get("leaf.num")).intValue();
					int p_leaf_num = ((Integer)pattrs.get("leaf.num")).intValue();
					// Adding ratio divided by the sibling count for every child makes the parent's
					// ratio the mean of its children's ratios; children at 1.0, 0.0 and 0.5 give
					// the parent 0.5.
					pratio += ratio / sibing_num;
					// url.ad.num counts children whose subtree holds any ad leaf, adding one per
					// child however many ads it has, while url.ad.all_num below sums the ad leaves
					// themselves.
					p_ad_num += (ad_num > 0 ? 1 : 0);
					
					p_all_ad_num += all_ad_num;
					p_leaf_num += leaf_num;
					
					pattrs.put("url.ad.ratio", Float.valueOf(pratio));
					pattrs.put("url.ad.num", Integer.valueOf(p_ad_num));
					
					pattrs.put("url.ad.all_num", Integer.valueOf(p_all_ad_num));
					
					pattrs.put("leaf.num", Integer.valueOf(p_leaf_num));
				}
			}
		});
		
		//找到满足以下条件的非叶子节点:
		//ad_num > 20  ||  ( leaf_num > 2 && !is_find_ad && ad_ratio > 0.3 )
		//
		//其中
		//leaf_num是以该节点为根的子树的叶子节点数
		//ad_num是该节点含广告的孩子数
		//ad_ratio是由孩子的ad_ratio按兄弟数平均累加得到的值
		//is_find_ad表示已经找到过满足ad_ratio条件的节点
		tree.depthFirst(new NodeVisitor() {
			// Tests only inner nodes, using the finished totals. Key "1" is overwritten by each
			// node with more than 20 ad-bearing children, so the last one visited is kept; key "2"
			// is set once, because tree.is.ad becomes true after the first match.
			public void onEnter(Node node, int depth, UrlTree tree) {
				Map<String, Object> attrs = node.getDynamicAttributes();
				Map<String, Object> tree_attrs = tree.getDynamicAttributes();
				
				boolean is_find_ad = (boolean)tree_attrs.get("tree.is.ad");
				int ad_num = ((Integer)attrs.get("url.ad.num")).intValue();
				int leaf_num = ((Integer)attrs.get("leaf.num")).intValue();
				float ad_ratio = ((Float)attrs.get("url.ad.ratio")).floatValue();
				
				if(node.childrenNum() > 0 ) {
						if(ad_num > 20){
						    new_accuratePrefixes.put("1", node);
						}
						if(leaf_num > 2 && !is_find_ad && ad_ratio > 0.3){
							Node tmp_n = node;
							//向下跳过只有一个孩子的节点
							while(tmp_n.childrenNum() == 1){
								tmp_n = tmp_n.children().iterator().next();
							}
	
							 // The stored node is the first one at or below the match with zero or
							 // several children, so a sampled prefix never ends partway down a
							 // one-way chain.
							 new_accuratePrefixes.put("2", tmp_n);
							tree_attrs.put("tree.is.ad", true);
						}
				}
				
			}
		});
		
		// One sampling walk per chosen node, at most two in all, each adding its own entry to the
		// result map.
		for (Map.Entry<String,Node> prefixz : new_accuratePrefixes.entrySet()){
			String suffix = prefixz.getKey();
			Node node = prefixz.getValue();
			String path = node.getPath();
			// A node at path p chosen by the ad-count rule is keyed "p\t1"; if the same node also
			// meets the ratio rule, it gets a second entry "p\t2".
			final String prefix = path + "\t" + suffix;
			
			final int quota = 20;
			
			// Seeding the chosen node with quota 20 and selected=true starts the sampling; any
			// other node is sampled only if an ancestor hands it a share of the quota.
			node.getDynamicAttributes().put("sample.quota", Integer.valueOf(quota));
			node.getDynamicAttributes().put("sample.selected", Boolean.valueOf(true));
			
			sampleUrls_final.put(prefix,new UrlResult(new ArrayList<UrlItem>()));
			
			tree.depthFirst(new NodeVisitor() {
				// A parent picks its children in its own onEnter, before they are entered, so the
				// flag and quota it writes are already in place when the walk reaches them.
				public void onEnter(Node node, int depth, UrlTree tree) {
					Map<String, Object> attrs = node.getDynamicAttributes();
					UrlResult urlResult = sampleUrls_final.get(prefix); 
					List<UrlItem> localSampleUrls = urlResult.getUrlItems();
					int quota = 0;
					
					if(attrs.containsKey("sample.quota"))
						quota = ((Integer)attrs.get("sample.quota")).intValue();
					// Depth 0 is the node passed as the start of this walk, so its first-pass
					// subtree totals become the result's num, ratio and adNum.
					if(depth == 0){
						int leaf_num = ((Integer)attrs.get("leaf.num")).intValue();
						float ratio = ((Float)attrs.get("url.ad.ratio")).floatValue();
						int all_ad_num = ((Integer)attrs.get("url.ad.all_num")).intValue();
						urlResult.setNum(leaf_num);
						urlResult.setRatio(ratio);
						urlResult.setAdNum(all_ad_num);
					}
					
					Boolean selected = (Boolean)attrs.get("sample.selected");
					if((selected != null) && selected.booleanValue()) {
						if(node.childrenNum() == 0) {
							String detail = (String)attrs.get("detail");
							UrlItem urlItem = new UrlItem(node.getPath(), detail);
							localSampleUrls.add(urlItem);
						}else{
							List<Node> children = new ArrayList<Node>();
							for (Node i: node.children()){
								children.add(i);
							}
							int children_size = children.size();
						    // 随机选取至多quota个孩子
							HashSet<Integer> sets = new HashSet<Integer>();
							// When there are no more children than quota, all are taken; otherwise
							// random indices are drawn until quota distinct ones are in the set,
							// which ends because there are more children than quota.
							if (children_size <= quota){
								for(int i_temp = 0; i_temp < children_size; i_temp++)
									sets.add(i_temp);
							}else{
								while (sets.size() < quota)
								{
									sets.add(new Random().nextInt(children.size()));
								}
							}
							int set_size = sets.size();
							// Integer division splits the quota evenly with a floor of 1: quota 20
							// over 3 children gives 6 each, and 20 over 20 gives 1. Since set_size
							// never exceeds quota, the shares never add up to more than the
							// parent's quota, which keeps each prefix at 20 leaves or fewer.
							int e_quato = quota/set_size;
							if(e_quato < 1) e_quato = 1;
							for (int idx : sets){
								children.get(idx).getDynamicAttributes().put("sample.selected", 
											Boolean.valueOf(true));
								children.get(idx).getDynamicAttributes().put("sample.quota", Integer.valueOf(e_quato));
							}
						}
					}
				}
				
				// Clearing the flag on the way out means the next chosen node's walk starts with
				// no node still marked from this one.
				public void onLeave(Node node, int depth, UrlTree tree) {
					node.getDynamicAttributes().put("sample.selected", Boolean.valueOf(false));
				}
			}, 0, node);
			}
		
		return sampleUrls;
	}
	
	/**
	 * Returns one line per parent of at least one leaf: its path, then its four averaged values,
	 * tab-joined. An IllegalArgumentException or URISyntaxException during insertion ends the
	 * method early with the list still empty.
	 */
	public static List<String> process_url_mainblock(List<UrlItem> urlItems) {		
		
		UrlTree tree = new UrlTree(1000, 65536);
		
		List<String> sampleUrls = new LinkedList<String>();
		
		Iterator<UrlItem> it = urlItems.iterator();
		
		Map<String, Object> tree_attrs = tree.getDynamicAttributes();
		tree_attrs.put("tree.is.ad", false);
		while(it.hasNext()) {
			UrlItem urlItem = it.next();
			try{
				tree.update(urlItem.getUrl(), urlItem.getOther(), new NodeVisitor() {
					public void onEnter(Node node, int depth, UrlTree tree) {
						//统计经过该节点的URL数
						Map<String, Object> attrs = node.getDynamicAttributes();
						if (!attrs.containsKey("url.count")) {
							attrs.put("url.count", 0);
						}
						if (!attrs.containsKey("pre.printed")) {
							attrs.put("pre.printed", false);
						}
						
						attrs.put("url.count", 1 + (Integer) attrs.get("url.count"));
					}
				});
			}catch(IllegalArgumentException e1){
				System.err.println("THIS RETURN 3");
				return sampleUrls;
			} catch (URISyntaxException e1){
				e1.printStackTrace();
				System.err.println("THIS RETURN 4");
				return sampleUrls;
			}
		}
		
		final Set<Node> new_accuratePrefixes = new HashSet<Node>();

		// Each node's four values start at 0; leaves then take v1 to v4 from tab fields 3 to 6 of
		// their detail, and onLeave averages children into parents as process_url does.
		tree.depthFirst(new NodeVisitor() {
			public void onEnter(Node node, int depth, UrlTree tree) {
				Map<String, Object> attrs = node.getDynamicAttributes();
				
				attrs.put("url.mb.v1", 0.0f);
				attrs.put("url.mb.v2", 0.0f);
				attrs.put("url.mb.v3", 0.0f);
				attrs.put("url.mb.v4", 0.0f);
				
				attrs.put("url.ad.all_num", Integer.valueOf(0));
				attrs.put("leaf.num", Integer.valueOf(0));
				
				if(node.childrenNum() <= 0 ) {
					String detail = (String)attrs.get("detail");
					float v1 = 0.0f;
					float v2 = 0.0f;
					float v3 = 0.0f;
					float v4 = 0.0f;
					if(detail != null) {
						String[] splits = detail.split("\t");
						// i is a 1-based field count, and each check needs at least i fields
						// before reading index i - 1. A detail "a\tb\t0.4" therefore sets only v1
						// to 0.4 and leaves v2 to v4 at 0.
						int i = 3;
						if(splits.length  >= i) {
							v1 = Float.parseFloat(splits[i - 1]);
							attrs.put("url.mb.v1", v1);
						}
						
						++i;
						if(splits.length  >= i) {
							v2 = Float.parseFloat(splits[i - 1]);
							attrs.put("url.mb.v2", v2);
						}
						
						++i;
						if(splits.length  >= i) {
							v3 = Float.parseFloat(splits[i - 1]);
							attrs.put("url.mb.v3", v3);
						}
						
						++i;
						if(splits.length  >= i) {
							v4 = Float.parseFloat(splits[i - 1]);
							attrs.put("url.mb.v4", v4);
						}
						
					}
					
					attrs.put("leaf.num", Integer.valueOf(1));
				}
				
			}

			public void onLeave(Node node, int depth, UrlTree tree) {
				if(node.getParent() != null) {
					Map<String, Object> attrs = node.getDynamicAttributes();
					Map<String, Object> pattrs = null;
					
					pattrs = node.getParent().getDynamicAttributes();
					int sibing_num = node.getParent().childrenNum();
					
					float p_v = 0.0f;
					float v = 0.0f;
					
					   
				    String node_value_str = "url.mb.v1";
				    p_v = ((Float)pattrs.get(node_value_str)).floatValue();
					v = ((Float)attrs.get(node_value_str)).floatValue();
					// Summing each child's value divided by the sibling count gives the parent the
					// mean of its children; two children at 0.2 and 0.6 give 0.4.
					p_v += v / sibing_num;
					pattrs.put(node_value_str, Float.valueOf(p_v));
					
					node_value_str = "url.mb.v2";
					p_v = ((Float)pattrs.get(node_value_str)).floatValue();
					v = ((Float)attrs.get(node_value_str)).floatValue();
					p_v += v / sibing_num;
					pattrs.put(node_value_str, Float.valueOf(p_v));
					
					node_value_str = "url.mb.v3";
					p_v = ((Float)pattrs.get(node_value_str)).floatValue();
					v = ((Float)attrs.get(node_value_str)).floatValue();
					p_v += v / sibing_num;
					pattrs.put(node_value_str, Float.valueOf(p_v));
					
					node_value_str = "url.mb.v4";
					p_v = ((Float)pattrs.get(node_value_str)).floatValue();
					v = ((Float)attrs.get(node_value_str)).floatValue();
					p_v += v / sibing_num;
					pattrs.put(node_value_str, Float.valueOf(p_v));
				}
			}
		});
		
		//收集所有叶子节点的父节点
		tree.depthFirst(new NodeVisitor() {
			public void onEnter(Node node, int depth, UrlTree tree) {
				// The HashSet keeps each parent once however many leaf children it has; a leaf
				// with no parent adds nothing.
				if(node.childrenNum() == 0 && node.getParent() != null) {
					new_accuratePrefixes.add(node.getParent());
				}
			}
		});
		
		// Lines come out in HashSet iteration order, not in tree order.
		Iterator<Node> n_it = new_accuratePrefixes.iterator();
		Node node = null;
		StringBuffer result = new StringBuffer();
		Map<String, Object> attrs = null;
		int i = 0;
		while(n_it.hasNext()) {
			node = n_it.next();
			attrs = node.getDynamicAttributes();
			result.append(node.getPath());
			   float v = 0.0f;
			    String node_value_str = "url.mb.v1";
				v = ((Float)attrs.get(node_value_str)).floatValue();
				result.append("\t").append(v);
				
				node_value_str = "url.mb.v2";
				v = ((Float)attrs.get(node_value_str)).floatValue();
				result.append("\t").append(v);
				
				node_value_str = "url.mb.v3";
				v = ((Float)attrs.get(node_value_str)).floatValue();
				result.append("\t").append(v);
				
				node_value_str = "url.mb.v4";
				v = ((Float)attrs.get(node_value_str)).floatValue();
				result.append("\t").append(v);
			sampleUrls.add(result.toString());
			// The buffer is reused, so it is emptied after each line is stored.
			result.setLength(0);
		}
		System.err.println("THIS RETURN 5");
		return sampleUrls;
	}
}
