/*
 * Reduces an HTML page to a compact text signature of its div and table structure, and lists
 * references in its body typed IMG, ANCHOR, IFRAME and SCRIPT. Both constructors read
 * domain.whitelist from the working directory, one entry per line, and fill attrSet and tagSet;
 * only the String constructor parses doc, which GetTitle, GetOutAnchor and GetResource need.
 * GetTemplate cleans and reparses the raw text, tries GetTemplate_Common, and falls back to
 * GetTemplate_AllDetail when the template stays empty. Results also build up in the shared fields
 * template, title, resource and numOfRes.
 */
package com.evrovan.antispam.sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class HtmlParser {

    String title = new String();
    /**
     * Working buffer that print_node_head, print_node_tail and print_all_attr append to and the
     * GetTemplate methods overwrite; GetTemplate reads it after each pass to choose the fallback
     * and its return value.
     */
    String template = new String();
    /**
     * Tab-separated records of url, reference and type, one per line, rebuilt from empty on each
     * GetResource call.
     */
    String resource = new String();
    /**
     * Incremented once per record by GetResource and never reset, so it totals the records from
     * all calls on this instance.
     */
    int numOfRes = 0;
    /**
     * Stays null after the no-argument constructor; GetTitle, GetOutAnchor and GetResource
     * dereference it without a check.
     */
    org.jsoup.nodes.Document doc = null;
    Set<String> domainWhitelist = new HashSet<String>();
    Set<String> attrSet = new HashSet<String>();
    Set<String> tagSet = new HashSet<String>();
    int ret = -1;
    // Empty constructor
    public HtmlParser()
    {    
        
        // A relative path, so the file is looked up in the process working directory; a read
        // failure prints the stack trace, and the sets below are still filled.
        File file = new File("domain.whitelist");
        BufferedReader reader = null;
        
        String tempString = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            while ((tempString = reader.readLine()) != null)
            {
                domainWhitelist.add(tempString);
            }
            reader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        attrSet.add("class");
        attrSet.add("");
        attrSet.add("name");
        attrSet.add("style");
        attrSet.add("height");
        attrSet.add("width");
        attrSet.add("border");
        
        tagSet.add("div");
        tagSet.add("table");
        tagSet.add("iframe");
        tagSet.add("");
        
    }

    
    public HtmlParser(String html_code)
    {
        doc = Jsoup.parse(html_code);

        File file = new File("domain.whitelist");
        BufferedReader reader = null;
        String tempString = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            while ((tempString = reader.readLine()) != null)
            {
                domainWhitelist.add(tempString);
            }
            reader.close();
        } catch (IOException e)
        {
            // Unlike the other constructor, a missing or unreadable file is reported with a single
            // line on stderr.
            System.err.println("<CurrentPath>domain.whitelist Not Found!");
        }
        
        attrSet.add("class");
        attrSet.add("");
        attrSet.add("name");
        attrSet.add("style");
        attrSet.add("height");
        attrSet.add("width");
        attrSet.add("border");        
        tagSet.add("div");
        tagSet.add("table");
        tagSet.add("iframe");
        tagSet.add("");
    }
    
    /**
     * Reads a local HTML file, times the read, and prints the template that GetTemplate computes.
     */
    public static void main(String[] args) throws Exception
    {
        File file = new File("D:\\temp\\temp.html");
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        Calendar now = Calendar.getInstance();
        System.out.println("start");
        System.out.println(now.getTime());
        System.out.flush();
        String tempString = null;
        
        try
        {
            reader = new BufferedReader(new FileReader(file));
            while ((tempString = reader.readLine()) != null)
            {
                count++;
                // readLine drops line terminators, so consecutive lines are joined with nothing
                // between them.
                sb.append(tempString);
            }
            reader.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        
        String html = sb.toString();
        
        now = Calendar.getInstance();
        System.out.println("end");
        System.out.println(now.getTime());
        System.out.flush();
        
        
        // GetTemplate does not use the doc parsed here; it reparses its own cleaned copy of the
        // text.
        HtmlParser hp = new HtmlParser(html);
        String  templ_temp = hp.GetTemplate(html);

        System.out.println(templ_temp);        

                        
        now = Calendar.getInstance();
        System.out.println("all end");
        System.out.println(now.getTime());
        System.out.flush();
        
    }
    
    
    /**
     * Returns true when c lies in one of the three ranges tested below: from 0x4E00 upward,
     * control codes up to 0x1F, or 0x7E through 0x100. The template code turns such characters
     * into spaces.
     */
    public boolean isChinese(char c)
    {

        boolean result = false;

        if (c >= 0x4E00 && c <= 0x29FA5)
        {
            result = true;
        }
        else if ( c <= 0x1F) 
        {
            result = true;
        } 
        else if ( c>= 0x7E && c<= 0x100)
        {
            result = true;
            
        }
        
        return result;

    }
    
    
    /**
     * For each element from the tag lookup, stores its href resolved through jsoup's abs: prefix,
     * which yields an empty string when resolution fails; entries keep document order, duplicates
     * included.
     */
    public ArrayList<String> GetOutAnchor()
    {
        String link = "";
        ArrayList list = new ArrayList();
        
        Elements es = doc.getElementsByTag("");
        for (Element e : es)
        {
            link = e.attr("abs:href");
            list.add(link);
        }
        
        return list;
    }    
    
    
    
    /**
     * Copies input without any carriage return, line feed or tab and keeps every other character
     * in order; a, tab, b, CR, LF, c becomes "abc".
     */
    public String replaceStr(String input)
    {
        
        String toReturn = new String("");
        for (int i = 0; i < input.length(); i++)
        {
            char ch = input.charAt(i);
            
            if (ch == '\r' || ch == '\n' || ch == '\t')
            {
                continue;
            }
            toReturn = toReturn + ch;
        }
        return toReturn;
    }

    /**
     * Appends DIV( or TABLE( for those node names, then the lowercased class value and the second
     * attr lookup's value, and returns whether either added text; the parenthesis is left open for
     * print_node_tail.
     */
    public boolean print_node_head(Node node)
    {
        boolean sentinel = false;
        
        if( node.nodeName()=="div" )
        {
            template = template + "DIV(";
        }
        else if (  node.nodeName()=="table" )
        {
                template = template + "TABLE(";
        }
        
        String c_attr = node.attr("class");
        
        if(c_attr != "")
        {
            template = template + "" + c_attr.toLowerCase();
            sentinel = true;
        }
        
        String d_attr = node.attr("");
        if( d_attr != "" )
        {
           template = template + "" + d_attr.toLowerCase();
           sentinel = true;
        }
       
        return sentinel;
        
    }
    
    public void print_node_tail(Node e)
    {
            template = template + ")";
    }
        
    
    /**
     * For a node named in tagSet, appends "[name](", one {key:value} or {key} entry per attribute,
     * all lowercased, then ")" and returns true; <table border="1" class="Main"> adds
     * [table]({border:1}{class:main}). Any other node leaves template untouched.
     */
    public boolean print_all_attr(Node e)
    {
        
        String nodename = e.nodeName().toLowerCase();
        if(!tagSet.contains(nodename))
        {
            return false;
        }
            
        template = template + "[" + e.nodeName().toLowerCase() + "](";
        
        Attributes attrs = e.attributes();
        for (Attribute attr : attrs)
        {
            
            if ( attr.getKey() != "")
            {
                if ( attr.getValue() != "")
                {
                     template = template + "{" + attr.getKey().toLowerCase() +":"+ attr.getValue().toLowerCase() + "}";
                }
                else
                    template = template + "{" + attr.getKey().toLowerCase() + "}";
            }
            
        }
        
        template = template + ")";

        return true;
    }
    public String GetTitle()
    {

        // Takes the text of the first title element under head; if there is none, title keeps the
        // value it already held. CR, LF and tab are then stripped.
        Element head = doc.head();
        for (Element e : head.getAllElements())
        {
            if (e.nodeName() == "title")
            {
                title = e.text();
                break;
            }
        }
        
        if(title == null)
            title = "";
        
        title = replaceStr(title);
        return title;
    }

    /**
     * Lowercased class value followed directly by the second lookup's value, or an empty string
     * when both are empty; class="Nav Top" alone gives "nav top".
     */
    public String printNodeAttr(Node node)
    {
        StringBuilder sb = new StringBuilder();
        
        String c_attr = node.attr("class");

        String d_attr = node.attr("");
        if(c_attr != "")
        {
            sb.append( "" + c_attr.toLowerCase());
        }
        
        
        if( d_attr != "" )
        {
           sb.append("" + d_attr.toLowerCase());
        }
        return sb.toString();         
    }
    
    
    /**
     * Fallback pass: appends print_all_attr output for nodes on a fixed walk four levels down from
     * the document root, then applies the same limits and compaction as GetTemplate_Common. A null
     * doc returns null and leaves template empty.
     */
    public String GetTemplate_AllDetail(String html, Document doc) 
    {
        template = "";
        if (doc == null)
            return null;
        
        
        Iterator it_outer = doc.childNodes().iterator();
        
        Node e1=null, e2 = null, e3=null, e4=null;
        while (it_outer.hasNext())
        {
            
            e1 = (Node) it_outer.next();
            print_all_attr(e1);
            // only the first child of each top-level node is visited
            Iterator it_m = e1.childNodes().iterator();
            if (!it_m.hasNext())
                continue;
            e2 = (Node) it_m.next();                
            print_all_attr(e2);
            
            Iterator it_inner = e2.childNodes().iterator();
            while (it_inner.hasNext())
            {
                e3 = (Node) it_inner.next();
                print_all_attr(e3);

                // only the first child of each third-level node is visited
                Iterator it_deep = e3.childNodes().iterator();
                if (!it_deep.hasNext())
                    continue;
                e4 = (Node) it_deep.next();
                print_all_attr(e4);
                it_deep.hasNext();
            }
            it_m.hasNext();
        }
        
        // Outside these limits the method returns null while template keeps the uncompacted text,
        // so GetTemplate returns null rather than an empty string.
        if(template.length()>=2000)
            return null;
        if(template.length()<=1)
            return null;
        
        // Maps CR, LF, tab and isChinese characters to spaces and collapses runs of spaces to one.
        // Traced on A, tab, tab, space, B: A is kept, the first tab becomes a kept space, the rest
        // are dropped, giving "A B". The first character skips the mapping, and one trailing space
        // can remain.
        char prev_ch = template.charAt(0);        
        char curr_ch = ' ';
        char[] final_tem = new char[ template.length()];
        int count = 0;
        //put the first character in
        if( prev_ch != ' ')
        {
            final_tem[count] = prev_ch;
            count++;
        }
        for( int i = 1 ; i<template.length(); i++)
        {
            curr_ch = template.charAt(i);
            
            if( curr_ch == '\n' ||  curr_ch == '\t' ||  curr_ch == '\r')
                curr_ch = ' ';
            else if( isChinese(curr_ch) )
                curr_ch = ' ';
                
            if(curr_ch != ' ' || prev_ch != ' ')
            {
                prev_ch = curr_ch;
                final_tem[count] = curr_ch;
                count++;
            }
            
            
        }
        template = new String(final_tem, 0, count);
        return template;
        
    }
    
    
    /**
     * Replaces CR, LF, tab and isChinese characters with spaces one for one, so the length is
     * unchanged, then parses that copy into a fresh document separate from the field doc.
     */
    public String GetTemplate(String htmlRaw) throws IOException
    {
        char[] htmlClean = new char[htmlRaw.length()];
        for(int i = 0; i < htmlRaw.length(); i++)
        {
            char ch = htmlRaw.charAt(i);
            if( ch == '\n' ||  ch == '\t' ||  ch == '\r'){
                ch = ' ';
            }
            else if( isChinese(ch) ){
                ch = ' ';
            }
            htmlClean[i] = ch;
        }
        String html = new String(htmlClean, 0, htmlRaw.length());
        Document doc_temp = Jsoup.parse(html);
        String result = GetTemplate_Common(html, doc_temp);        
        // An empty template means the common pass produced no text, so the four-level walk is
        // tried.
        if (template.equals(""))
        {
            result = GetTemplate_AllDetail(html,doc_temp);
        }
        // null rejects a template of 2000 characters or more; an empty template stays ""
        return template.equals("") ? template : result;
            
    }
    
    /**
     * For each direct div or table child of body, gathers NAME(attrs) strings for its div and
     * table children, reduces that list with Template, and builds NAME(attrs|generalized) or
     * NAME(attrs). Template then reduces the list of these strings, and the result is
     * length-checked and compacted.
     */
    public String GetTemplate_Common(String html, Document doc_temp) 
    {
        template = "";
        if (doc_temp == null)
            return template;

        Node body = doc_temp.body();
        if(body==null)
            return template;
        List<String> nodeList = new ArrayList<String>();
        List<Node> children = body.childNodes();
        for(Node child: children)
        {
            if ( child.nodeName()=="div" || child.nodeName()=="table")
            {
                List<Node> grandChildren = child.childNodes();
                List<String> subNodeList = new ArrayList<String> ();
                
                for (Node grandChild: grandChildren)
                {
                    if (grandChild.nodeName()=="div" || grandChild.nodeName()=="table")
                    {
                        String subNodeAttr = printNodeAttr(grandChild);
                        StringBuilder sub_sb = new StringBuilder();
                        
                        // A grandchild with no attribute text contributes nothing, so a bare inner
                        // div is ignored.
                        if (!subNodeAttr.equals(""))
                        {
                            sub_sb.append(grandChild.nodeName().toUpperCase());
                            sub_sb.append('(');
                            sub_sb.append(subNodeAttr);
                            sub_sb.append(')');
                            subNodeList.add(sub_sb.toString());
                        }
                    }
                }
            
                Template subT = new Template(); 
                subT.templateGeneralize(subNodeList);
                String subNodeStr_generalized = subT.output();
                
                String nodeAttr = printNodeAttr(child);
                String nodeStr = new String();
                // A child is skipped only when its own attribute text and the generalized sub-list
                // are both empty; sub-list text without attributes gives a string beginning DIV(|
                // or TABLE(|.
                if (subNodeStr_generalized.isEmpty())
                {
                    if( nodeAttr.isEmpty())
                        continue;
                    nodeStr = child.nodeName().toUpperCase()+"("+nodeAttr+")";
                }
                else 
                    nodeStr = child.nodeName().toUpperCase()+"("+nodeAttr+"|" + subNodeStr_generalized +")";
            
                nodeList.add(nodeStr);
            }
        }
        Template t = new Template();
        t.templateGeneralize(nodeList);
        template = t.output();
        
        // Same limits as GetTemplate_AllDetail; an empty output lands here too, returning null
        // with template empty, which triggers the fallback.
        if(template.length()>=2000)
            return null;
        if(template.length()<=1)
            return null;
        
        char prev_ch = template.charAt(0);        
        char curr_ch = ' ';
        char[] final_tem = new char[ template.length()];
        int count = 0;
        //put the first character in
        if( prev_ch != ' ')
        {
            final_tem[count] = prev_ch;
            count++;
        }
        for( int i = 1 ; i<template.length(); i++)
        {
            curr_ch = template.charAt(i);
            
            if( curr_ch == '\n' ||  curr_ch == '\t' ||  curr_ch == '\r')
                curr_ch = ' ';
            else if( isChinese(curr_ch) )
                curr_ch = ' ';
                
            if(curr_ch != ' ' || prev_ch != ' ')
            {
                prev_ch = curr_ch;
                final_tem[count] = curr_ch;
                count++;
            }
            
            
        }
        template = new String(final_tem, 0, count);
        return template;
    }
    
    boolean IsMain(String p)
    {
        if(p == null)
            return false;
        if(p.startsWith("http://")==false)
            return false;
        if(p.length()<=8)
            return false;
        
        String sub = p.substring(8);
        
        int loc_temp = sub.indexOf('/');
        if(loc_temp<0)
        {
            return true;
        }
        
        if(loc_temp+1 == sub.length() )
        {
            return true;
            
        }
        return false;
        
    }
    
    // Return true if it is necessary to check
    boolean IsCheck(String p)
    {
        // Returns false only when all four indexOf lookups miss; one of them looks for
        // tongji.linezing.
        if(p.indexOf("")<0 &&
                p.indexOf("")<0  &&
                p.indexOf("")<0 &&
                p.indexOf("tongji.linezing")<0)
            return false;
        return true;
    }
    
    public int GetNumOfRes()
    {
        return numOfRes;
    }
    
    public String GetResource(String url)
    {
        resource="";
        String site = new String();
        String domain = new String();
        int pos = url.indexOf('/', 7);
        // no '/'
        if (pos < 0)
            return null;
        // get site
        site = url.substring(7, pos);
        // get domain
        int pdot = site.lastIndexOf('.');
        // no '.'
        if (pdot < 0)
            return null;
        pdot = site.lastIndexOf(".", pdot-1);
        if (pdot < 0)
            domain = site;
        else
        {
            domain = site.substring(pdot + 1);
            if (domain.equals("") || domain.equals("") || domain.equals("net.cn") ||
                    domain.equals("org.cn") || domain.equals("") || domain.equals(""))
            {
                pdot = site.lastIndexOf(".", pdot - 1);
                domain = site.substring(pdot + 1);
            }
        }
        // The URL checks above run first, so a url that fails them returns null before doc is
        // touched.
        Element body = doc.body(); 
        if(body==null)
            return "";
        for (Element e : body.getAllElements())
        {
            String name = e.nodeName();
            String res = new String();
            String type = new String();
            if (name == "img")
            {
                String p = e.attr("src");
                if (p.indexOf("http://") == 0 &&
                        p.indexOf(domain) < 0 &&
                        (IsMain(p)||IsCheck(p)))
                {
                    res = p;
                    type = "IMG";
                    // CR, LF and tab are removed so each record stays on one tab-separated line.
                    res=replaceStr(res);
                    resource=resource+url+'\t'+res+'\t'+type+'\n';
                    ++numOfRes;
                }
            }
            if(IsMain(url) && name == "")
            {
                String p = e.attr("href");
                int loc_temp = p.indexOf('/', 7);
                if(loc_temp>0 && loc_temp<p.length()-1)
                    continue;
                if (p.indexOf("http://") == 0 &&
                        p.indexOf(domain) < 0 &&
                        (IsMain(p)||IsCheck(p)))
                {
                    res = p;
                    type = "ANCHOR";
                    res=replaceStr(res);
                    resource=resource+url+'\t'+res+'\t'+type+'\n';
                    ++numOfRes;
                }
            }
            if (name == "iframe")
            {
                String p = e.attr("src");
                if (p.indexOf("http://") == 0 &&
                        p.indexOf(domain) < 0 &&
                        (IsMain(p)||IsCheck(p)))
                {
                    res = p;
                    type = "IFRAME";
                    res=replaceStr(res);
                    resource=resource+url+'\t'+res+'\t'+type+'\n';
                    ++numOfRes;
                }
            }
            if (name == "script")
            {
                String p = e.attr("src");
                if (p.indexOf("http://") == 0 &&
                        p.indexOf(domain) < 0 &&
                        (IsMain(p)||IsCheck(p)))
                {
                    res = p;
                    type = "SCRIPT";
                    res=replaceStr(res);
                    resource=resource+url+'\t'+res+'\t'+type+'\n';
                    ++numOfRes;
                }
            }
        }
        return resource;
    }
}
