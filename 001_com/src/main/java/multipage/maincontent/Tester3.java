/*
 * main always throws an Error with a fixed message as soon as it runs, so it reads no input and
 * produces no output.
 */
package multipage.maincontent;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.xml.sax.SAXException;

public class Tester3 {

	public static void main(String args[]) throws IOException, SAXException, NoSuchAlgorithmException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method add(XpathStat) is undefined for the type HashMap<Integer,ArrayList<XpathStat>>\n");
	}
}
