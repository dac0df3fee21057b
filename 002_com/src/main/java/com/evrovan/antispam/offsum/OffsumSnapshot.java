/*
 * Fetches one stored page snapshot for a URL or docid and prints it as HTML on standard output.
 * The docid picks a storage node with getDocIdCycleByNumber over the given partition count, and
 * the node's host is formatted with that index plus one. The record is read by url id with
 * QdbClient.get, decoded with the chosen charset, given a base tag and printed.
 */
package com.evrovan.antispam.offsum;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.base.QdbClient;
import com.evrovan.antispam.page.OffsumPage;
import com.evrovan.antispam.util.WebUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class OffsumSnapshot {
  
  public static void main(String[] args) {
    if (args.length != 4 && args.length != 5) {
      System.err.println(
          "./OffsumSnapShot <url> <qdb_host:node%03d.cluster.example> <port:9012> <partition_count:77> (charset)");
      System.exit(1);
    }
    String url = args[0];
    String qdb = args[1];
    int port = Integer.parseInt(args[2]);
    int partCount = Integer.parseInt(args[3]);
    String charset = "gbk";
    if (args.length == 5) {
      charset = args[4];
    }
    
    String docid = new String();
    // A dashed 16-16-32 lowercase-hex string is used as a docid; anything else is hashed as a URL.
    if (url.matches("^[0-9a-f]{16}-[0-9a-f]{16}-[0-9a-f]{32}$")) {
      docid = url;
    } else {
      docid = WebUtils.getDocId(url);
    }
    int part = DocId256.getDocIdCycleByNumber(DocId256.docidToBytes(docid), partCount);
    String curHost = new String();
    // Partition 0 maps to host number 1, matching the dumper's reducers.
    curHost = String.format(qdb, part + 1);
    
    System.err.println("QDB Host is : " + curHost + " port is : " + port);
    
    QdbClient client = new QdbClient(curHost, port);
    
    int ret = client.open();
    if (ret < 0) {
      System.err.println("Failure offsum connection");
      System.exit(-1);
    }
    
    QdbClient.QdbData data = new QdbClient.QdbData();
    data.key = DocId256.getUrlId(DocId256.docidToBytes(docid));
    try {
      if (client != null) {
        ret = client.get(data, 0);
        // Only a return of 0 prints anything; any other result exits with no output.
        if (ret == 0) {
          OffsumPage offsumpage = new OffsumPage();
          offsumpage.buildFromBytes(data.data, true);
          String host = WebUtils.getHost(url);
          String base = "<base href=\"http://" + host + "/\" />";
          String html = offsumpage.getSnapshot(charset);
          Document doc = Jsoup.parse(html);
          if (doc.select("head").size() > 0) {
            if (doc.select("head").get(0).children().size() > 0) {
              // Putting the base tag first in head makes relative links in the snapshot resolve
              // against the page's host; an empty head gets it appended instead.
              doc.select("head").get(0).child(0).before(base);
            } else {
              doc.select("head").append(base);
            }
          }
          System.out.print(doc.html());
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      System.out.println("Cannot connet offsum:");
      System.exit(-1);
    }
  }
}
