/*
 * Entry point that does no work: main always throws an Error whose fixed message names getFulltag
 * on HtmlContentHandler. None of the checked exceptions it declares is ever raised.
 */
package com.evrovan.web.selector.maincontent.copy;

import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class Test2 {
    public static void main(String[] args) throws XPathExpressionException, IOException, SAXNotRecognizedException, SAXNotSupportedException, TransformerFactoryConfigurationError, TransformerException {
        throw new Error("Unresolved compilation problem: \n\tThe method getFulltag(String, String, String) is undefined for the type HtmlContentHandler\n");
    }

}
