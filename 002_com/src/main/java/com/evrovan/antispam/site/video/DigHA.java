/*
 * Checks one product's stock on a web page and reports it through the exit code: 1 when in stock,
 * 0 when out of stock, and -1 when the page cannot be fetched or does not match the expected
 * markup. It selects product divs whose data-product-name contains the name, then requires exactly
 * one stock-note span inside each.
 */
package com.evrovan.antispam.site.video;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;

public class DigHA {
    public static void main(String[] args) {
	try {
	    String nameString = "Aptamil Milchnahrung HA HA免敏奶粉 3段 ";
	    if (args.length > 0)
		nameString = args[0];

	    String stockString = "product-note align-right right";
	    String onStock = "可立即发货";
	    String offStock = "目前暂时缺货";

	    String test = "div[data-product-name*=\"" + nameString + "\"]";

	    // The page fetch times out after 3000 ms. The setting digha.url points it at another page.
	    Document doc = Jsoup.parse(
				       new URL(System.getProperty("digha.url", "http://www.windeln.de/zh/aptamil-milchnahrung-ha.html")),
				       3000);

	    Elements elements = Selector.select(
						"div[data-product-name*=" + nameString
						+ "]", doc.body());
	    if (elements == null) {
		System.err.println("Error Template!!");
		System.exit(-1);
	    }
	    
	    // The first product whose span text equals either stock phrase decides the exit code;
	    // products with other text are passed over, and if none match the run ends with -1 below.
	    for (Element el : elements) {
		Elements span = Selector.select(
						"span[class*=" + stockString
						+ "]", el);
		if (span == null || span.size() != 1) {
		    System.err.println("Error Template!!");
		    System.exit(-1);
		}
		if (span.text().trim().equals(onStock)) {
		    System.err.println("On Stock");
		    System.exit(1);
		}

		if (span.text().trim().equals(offStock)) {
		    System.err.println("Out Stock");
		    System.exit(0);
		}

	    }
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	    System.exit(-1);
	} catch (IOException e) {
	    e.printStackTrace();
	    System.exit(-1);
	}
	System.err.println("Error Template!!");
	System.exit(-1);
    }
}
