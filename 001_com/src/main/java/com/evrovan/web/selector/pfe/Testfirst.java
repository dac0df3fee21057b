/*
 * Runs one saved HTML page through the pipeline by hand. main loads the config into
 * UrlSelectionDaemon's static fields. readFile turns the file into an OriginalPage, and its bytes
 * go through a TagSoup SAX Parser with a ContentHandlerTester as handler. getType and anaType1
 * classify and split single lines of the form "<a>href\ttext</a>".
 */
package com.evrovan.web.selector.pfe;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Testfirst {
    
    /**
     * Holds the two halves of a type-1 line, the anchor and its text.
     */
    public class Type1Info {
        String anchor;
        String anchor_text;
    };

/**
 * Lines are appended with no separator, so the file's line breaks are lost. On an IOException the
 * stack trace is printed and whatever was read so far is still used. The body is encoded with the
 * platform default charset, and the url is the fixed value below whatever file is read.
 */
public OriginalPage readFile(String fileName) {
        OriginalPage page = new OriginalPage();
        String retStr = "";
        String ref = "";
        String out = "";
        File file = new File(fileName);
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            int line = 1;
            while ((tempString = reader.readLine()) != null) {
                retStr += tempString;
                line++;
            }
            reader.close();
        } catch (IOException e) {
                                    e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        page.body = retStr.getBytes();
        page.url = "http://board.example/bbs/view.php?id=guest&page=23&sn1=&divpage=1&sn=off&ss=on&sc=on&select_arrange=hit&desc=desc&no=88";
        return page;
}
/**
 * Needs the config file path as the first argument; with none it prints a message and returns
 * before anything else runs.
 */
public static void main(String[] args) throws InterruptedException, UnsupportedEncodingException {
        if(args.length < 1) {
            System.err.println("NEED CONFIG FILE");
            return;
        }
        // Copies the paging keys, stop patterns and suffix filter into the same static fields that
        // UrlSelectionDaemon.main fills.
        UrlSelectionDaemon.confFilePath = args[0];
        ReadPropFile prop = new ReadPropFile(UrlSelectionDaemon.confFilePath);
        //port and thread
        int portNum = prop.getPortNum();
        int threadNum = prop.getThreadNum();
        UrlSelectionDaemon.pageTurnKeyUp = prop.getPageTurnKeyUp();
        UrlSelectionDaemon.pageTurnKeyDown = prop.getPageTurnKeyDown();
        UrlSelectionDaemon.stopReg = prop.getStopReg();
        UrlSelectionDaemon.filterUrlSuffix = prop.getFilterUrlSuffix();
        // read file
        Testfirst ts = new Testfirst();

        OriginalPage page = new OriginalPage();
        OriginalPage html = ts.readFile("/search/devuser/tmp/encode.html");
        page.body = html.body;
        page.url  = html.url;
        System.out.println(page.url);
        ByteArrayInputStream bais = new ByteArrayInputStream(page.body, 0, page.body.length);
        Parser parser = new Parser();
        Charset charset = null;
       // readFile encoded the body with the platform default charset, so naming that charset on
       // the InputSource makes the parser decode the bytes as they were written.
       charset = Charset.defaultCharset();
        ContentHandlerTester tch = new ContentHandlerTester();
        tch.pageurl = page.url;
       tch.pageEncoding = "EUC-KR";
        parser.setContentHandler(tch);
        try {
            InputSource is = new InputSource(bais);
            is.setEncoding(charset.name());
            parser.parse(is);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        List<InterParser> parserList = new ArrayList<InterParser>(); 
        parserList.add(new ForeignLangParser());

        ArrayList<OutputInfo> outList = new ArrayList<OutputInfo>();

        for (InterParser testParser : parserList) {
        }

    }
    /**
     * Returns 1 for a whole "<a>...</a>" line, 2 for any other line starting with '<' and ending
     * with '>', and 3 otherwise. The anchor test runs first, so anchor lines never count as type
     * 2.
     */
    public int getType(String line) {
        int typeNum = 0;
        if (line.startsWith("<a>") && line.endsWith("</a>")) {
            typeNum = 1;
        }
        else if (line.startsWith("<") && line.endsWith(">")) {
            typeNum = 2;
        }
        else {
            typeNum = 3;
        }
        return typeNum;
    }
    public Type1Info anaType1(String line) {
        Type1Info type1 = new Type1Info();
        if (line.indexOf('\t') != -1) {
            int startPos = 3;
            int midPos = line.indexOf('\t');
            int endPos = line.length() - 4;
            type1.anchor = line.substring(startPos, midPos);
            type1.anchor_text = line.substring(midPos + 1, endPos);
        }
        else {
            int startPos = 3;
            int endPos = line.length() - 4;
            type1.anchor = "";
            type1.anchor_text = line.substring(startPos, endPos);
        }
        return type1;
    }
}
