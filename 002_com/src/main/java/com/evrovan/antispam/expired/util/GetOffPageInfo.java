/*
 * Builds a compact string summarising a page's layout from the jsoup body element. getTemplate
 * resets the shared buffer and calls width_visit. width_visit picks a depth with detect_layer and
 * then records nested div, table and tbody elements with their class and id values. When no direct
 * child qualifies, it falls back to a three-level dump of all children, and when no class or id
 * was printed, it adds a dump of attributes. The public fields are scratch state overwritten by
 * each getTemplate call, and credible accumulates a score that getCredible reads afterwards.
 */
package com.evrovan.antispam.expired.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class GetOffPageInfo
{
	public StringBuilder 	sBuilder = null;
	public Element 			body = null;
	public int 				id_flag = 0;
	public int 				tag_flag = 0;
	public int				credible = 0;

	/**
	 * The score at which detect_layer stops its breadth-first walk; each element adds 1, plus 2
	 * for an id and 3 for a class.
	 */
	public static final int 	THRESHOLD = 30;

	public String getTitle(Document doc)
	{
		return doc.title();
	}

	public String getTemplate(Document doc)
	{
		sBuilder = new StringBuilder();
		body = null;
		body = doc.body();
		width_visit(body);
		// Carriage returns, newlines and tabs coming from attribute values are stripped so the
		// template stays on one line.
		return sBuilder.toString().replaceAll("\r", "").replaceAll("\n", "").replaceAll("\t","");
	}
	
	public int getCredible()
	{
		return credible;
	}

	private int width_visit(Element root)
	{
		// Flags and score are reset here, so getCredible reflects only the most recent page. A
		// document without a body returns with the buffer empty.
		credible = id_flag = tag_flag = 0;
		if (root == null)
			return 0;
		int level_num = detect_layer(root);
		Elements nodeList = root.children();
		for (Element child : nodeList)
		{
			// need_node requires the element and every ancestor below body to be div, table or
			// tbody, so direct children with other tags are skipped here.
			if (need_node(child))
			{
				credible++;
				if (child.hasAttr("id"))
					credible+=2;
				if (child.hasAttr("class"))
					credible+=3;
				if (print_node_head(child) == 1)
					id_flag = 1;
				print_node(child, level_num-1);
				print_node_tail(child);
				tag_flag = 1;
			}
		}
		// Fallback when no direct child qualified: the grandchildren and great-grandchildren of
		// each child are written in bracket form, prefixed by the parent tag name, and each
		// element adds one plus its attribute count to credible.
		if (tag_flag == 0)
		{
			for (Element child : nodeList)
			{
				if (child.nodeName() == null)
					continue;
				credible++;
				credible += child.attributes().size();
				Elements grandsonList = child.children();
				for (Element grandson : grandsonList)
				{
					credible++;
					credible += grandson.attributes().size();
					sBuilder.append("[");
					sBuilder.append(child.nodeName());
					sBuilder.append("][|");
					if (print_node_head(grandson) == 1)
						id_flag = 1;
					print_node_tail(grandson);
					Elements greatgrandsonList = grandson.children();
					for (Element greatgrandson : greatgrandsonList)
					{
						credible++;
						credible += greatgrandson.attributes().size();
						sBuilder.append("[");
						sBuilder.append(grandson.nodeName());
						sBuilder.append("][|");
						if (print_node_head(greatgrandson) == 1)
							id_flag = 1;
						print_node_tail(greatgrandson);
						sBuilder.append("]");
					}
				}
				sBuilder.append("]");
			}
		}
		
		// When no class or id was printed, the root and its direct children are dumped with all
		// their attributes so the template still tells pages apart.
		if (id_flag == 0)
		{
			print_all_attr(root);
			for (Iterator<Element> iter = root.children().iterator(); iter.hasNext();)
			{
				Element child = iter.next();
				print_all_attr(child);
			}
		}
		return 0;
	}
	/**
	 * Recurses until level reaches 1, so the level_num from detect_layer bounds the depth.
	 * Children that do not qualify are still descended into but print nothing.
	 */
	private void print_node(Element node, int level)
	{
		if (level == 1)
			return;
		Elements nodeList = node.children();
		for (Element child : nodeList)
		{
			if (need_node(child))
			{				
				credible++;
				if (child.hasAttr("id"))
					credible+=2;
				if (child.hasAttr("class"))
					credible+=3;
				sBuilder.append("|");
				if (print_node_head(child) == 1)
					id_flag = 1;
				print_node(child, level-1);
				print_node_tail(child);
				tag_flag = 1;
			}
			else
			{
				print_node(child, level-1);
			}
		}
	}

	private boolean main_node(Element node)
	{
		if (node.nodeName() != null &&
				(node.nodeName().equals("div") || node.nodeName().equals("table") || node.nodeName().equals("tbody")))
					return true;
		else 
			return false;
	}
	
	private boolean need_node(Element node)
	{
		// Walks up until body or the top of the tree; any ancestor outside the three container
		// tags rejects the node.
		for (Element node1 = node; node1.parent() != null && !node1.nodeName().equals("body"); node1 = node1.parent())
		{
			if (!main_node(node1))
				return false;
		}
		return true;
	}


	/**
	 * Walks breadth-first over all child nodes; text nodes are queued but not scored. Returns the
	 * depth below body of the node where the score reaches THRESHOLD, or of the last node visited
	 * if it never does. For example, under a body whose child divs each have an id and a class,
	 * each div adds 6, so the score passes 30 at the fifth div (1+5×6=31), giving depth 2.
	 */
	private int detect_layer(Element root)
	{
		int 			num = 1;
		Queue<Node> 	queue = new LinkedList<Node>();
		queue.offer(root);
		Node lastNode = root;
		while (!queue.isEmpty())
		{
			Node node = queue.poll();
			lastNode = node;
			for (Node child : node.childNodes())
			{
				queue.add(child);
				if (child instanceof Element)
				{
					num++;
					if (child.hasAttr("id"))
						num+=2;
					if (child.hasAttr("class"))
						num+=3;
				}					
				if (num >= THRESHOLD)
					return get_level(child);
			}
		}
		return get_level(lastNode);
	}
	/**
	 * Counts 1 for the node plus one per ancestor up to body, so a direct child of body is level
	 * 2.
	 */
	private int get_level(Node node)
	{
		int level_num = 1;
		while (node.parent() != null && !node.nodeName().equals("body"))
		{
			level_num++;
			node = node.parent();
		}
		return level_num;
	}

	private void print_node_tail(Node node)
	{
		sBuilder.append(")");
	}

	/**
	 * Returns 1 when a class or id was written, which callers use to set id_flag. Other tags still
	 * get their class and id text but no opening label.
	 */
	private int print_node_head(Node node)
	{
		int ret = 0;
		if (node.nodeName().equals("div"))
			sBuilder.append("DIV(");
		if (node.nodeName().equals("table"))
			sBuilder.append("TABLE(");
		if (node.nodeName().equals("tbody"))
			sBuilder.append("TBODY(");
		if (node.nodeName().equals("frameset"))
			sBuilder.append("FRAMESET(");
		if (node.hasAttr("class"))
		{
			sBuilder.append("C:");
			sBuilder.append(node.attr("class"));
			ret = 1;
		}
		if (node.hasAttr("id"))
		{
			sBuilder.append("D:");
			sBuilder.append(node.attr("id"));
			ret = 1;
		}
		return ret;
	}

	/**
	 * Writes [tag]( followed by {key:value} for each attribute, or {key} when the value is null,
	 * then a closing parenthesis.
	 */
	private void print_all_attr(Element node)
	{
		sBuilder.append("[");
		sBuilder.append(node.nodeName());
		sBuilder.append("](");
		List<Attribute> attrsList = node.attributes().asList();
		for (Attribute prop : attrsList)
		{
			if (prop.getValue() != null && prop.getKey() != null)
			{
				sBuilder.append("{");
				sBuilder.append(prop.getKey());
				sBuilder.append(":");
				sBuilder.append(prop.getValue());
				sBuilder.append("}");
			}
			else if (prop.getKey() != null)
			{
				sBuilder.append("{");
				sBuilder.append(prop.getKey());
				sBuilder.append("}");
			}
		}
		sBuilder.append(")");
	}
}
