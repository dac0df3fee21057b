/*
 * Starts the URL selection service. main loads every setting from the config file named in args[0]
 * into public static fields. It starts threadNum HandlerDispatch workers sharing one bounded page
 * queue, then accepts connections. Each connection gets a ReceiveThread and a ResponseThread that
 * share that connection's own response queue. The receiver also puts pages into the shared page
 * queue.
 */
package com.evrovan.web.selector.pfe;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;

public class UrlSelectionDaemon {

static final int HEADER_LENGTH = 8;
static final int PLATFORM_ENVELOPE_PAYLOAD_MIN = 1000;
/**
 * The static block below fills every element with zero.
 */
static byte[] SEND_PAYLOAD = new byte[PLATFORM_ENVELOPE_PAYLOAD_MIN];

/**
 * A shared stop flag; AtomicBoolean makes a write by one thread visible to the others.
 */
public static final AtomicBoolean TERMINATED = new AtomicBoolean(false);

public static ArrayList<String> pageTurnKeyUp;
public static ArrayList<String> pageTurnKeyDown;
public static ArrayList<String> stopReg ;
public static ArrayList<String> filterUrlSuffix;
public static Set<String> foreignEncoding;

public static ArrayList<String> searchKeyWords;
public static ArrayList<String> searchButton;
public static ArrayList<String> searchUrlPrefix;

public static String confFilePath;

/**
 * Plugin switches, each holding the value read from the config; all start as "off".
 */
public static String filterParser;
public static String pageTurnParser;
public static String wapParser;
public static String foreignLangParser;
public static String searchResultParser;
public static String dropPage;

static {
    for(int i = 0; i < PLATFORM_ENVELOPE_PAYLOAD_MIN; ++i) {
        SEND_PAYLOAD[i] = 0;
    }
    // The static lists start empty and the switches off, so they are never null before main
    // replaces them from the config (SimpleByPeter reads no config).
    UrlSelectionDaemon.pageTurnKeyUp = new ArrayList<String>();
    UrlSelectionDaemon.pageTurnKeyDown = new ArrayList<String>();
    UrlSelectionDaemon.stopReg = new ArrayList<String>();
    UrlSelectionDaemon.filterUrlSuffix = new ArrayList<String>();
    UrlSelectionDaemon.foreignEncoding = new HashSet<String>();

    UrlSelectionDaemon.searchKeyWords = new ArrayList<String>();
    UrlSelectionDaemon.searchButton = new ArrayList<String>();
    UrlSelectionDaemon.searchUrlPrefix = new ArrayList<String>();
    filterParser = pageTurnParser = wapParser = foreignLangParser = searchResultParser = "off";
    dropPage = "off";
}

/**
 * All settings are stored before any thread starts. Thread.start makes writes done before it
 * visible to the new thread, so the workers see the configured values.
 */
public static void main(String[] args) throws UnknownHostException, IOException, DataFormatException {
    if(args.length < 1) {
        System.err.println("NEED CONFIG FILE");
        return;
    }
    confFilePath = args[0];
    ReadPropFile prop = new ReadPropFile(confFilePath);
    //port and thread
    int portNum = prop.getPortNum();
    int threadNum = prop.getThreadNum();
    pageTurnKeyUp = prop.getPageTurnKeyUp();
    pageTurnKeyDown = prop.getPageTurnKeyDown();
    stopReg = prop.getStopReg();
    filterUrlSuffix = prop.getFilterUrlSuffix();
    foreignEncoding = prop.getForeignEncoding();
    //search strategy
    searchKeyWords = prop.getSearchKeyWords();
    searchButton = prop.getSearchButton();
    searchUrlPrefix = prop.getSearchUrlPrefix();
    //plug in parser
    filterParser = prop.getFilterParser();
    pageTurnParser = prop.getPageTurnParser();
    wapParser = prop.getWapParser();
    foreignLangParser = prop.getForeignLangParser();
    searchResultParser = prop.getSearchResultParser();
    dropPage = prop.getDropPage();
    // Allows a backlog of 10 pending connections, and the null bind address listens on all local
    // addresses.
    ServerSocket server = new ServerSocket(portNum, 10, null);
    Socket sock = null;
    // One queue of at most 128 pages, shared by every connection's receiver and all handler
    // threads.
    BlockingQueue<OriginalPage> pageQueue = new ArrayBlockingQueue<OriginalPage>(128);

    //print the log
    LogPrint.logger.info("START THREAD portNum:" + portNum + " threadNum:" + threadNum);
    LogPrint.logger.info("DROP PAGE:" + dropPage);
    LogPrint.logger.info("FUNCTION: filter:" + filterParser
            +" pageTurn:" + pageTurnParser
            +" wap:" + wapParser
            +" foreignLang:" + foreignLangParser
            +" searchResult:" + searchResultParser);
    // Each worker gets the queue before start, so the queue is already set when its run begins.
    for(int i = 0; i < threadNum; ++i) {
        HandlerDispatch hndlRun = new HandlerDispatch();
        hndlRun.pageQueue = pageQueue;
        Thread hndlThr = new Thread(hndlRun, "hndl");
        hndlThr.start();
    }

    // accept blocks until a client connects and never returns null, so the loop ends only if
    // accept throws, which ends main.
    while((sock = server.accept()) != null) {
        System.err.println("ACCEPT: " + sock.getRemoteSocketAddress());
        // Each connection has its own response queue of 32, passed only to its own receiver and
        // responder.
        BlockingQueue<Response> respQueue = new ArrayBlockingQueue<Response>(32);

        ReceiveThread recvRun = new ReceiveThread();
        recvRun.socket = sock;
        recvRun.responseQueue = respQueue;
        recvRun.pageQueue = pageQueue;
        Thread recvThr = new Thread(recvRun, "recv");
        recvThr.start();

        ResponseThread respRun = new ResponseThread();
        respRun.socket = sock;
        respRun.responseQueue = respQueue;
        Thread respThr = new Thread(respRun, "resp");
        respThr.start();
    }
}
}
