/*
 * Socket server for expiry checks. service loops forever, accepting connections and handing each
 * one to an ExpireHandler on a fixed thread pool. One ExpiredExtractor and one UrlExtractor are
 * built in the constructor and shared by every handler thread.
 */
package com.evrovan.antispam.utilapps;

import com.evrovan.antispam.expired.util.ExpiredExtractor;
import com.evrovan.antispam.expired.util.UrlExtractor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExpireDaemon {
    /**
     * Both constructors reach the String constructor, which overwrites this value, so 10006 is
     * never the listening port.
     */
    private int port = 10006;

    private ServerSocket serverSocket;

    //线程池
    private ExecutorService executorService ;
    private final int POOL_SIZE = 10;// 单个CPU线程池大小

    private ExpiredExtractor extractor;
    private UrlExtractor urlExtractor;

  
    public ExpireDaemon(String portStr) throws IOException {
    	port = Integer.parseInt(portStr);
    	System.out.println(port);
        serverSocket = new ServerSocket(port);
        // Pool size is available processors times POOL_SIZE; for example, 4 processors give 40
        // worker threads. Connections beyond that wait in the executor's queue.
        executorService = Executors.newFixedThreadPool(Runtime.getRuntime()  
                .availableProcessors() * POOL_SIZE); 
        
        extractor = new ExpiredExtractor();
        urlExtractor = new UrlExtractor();

    }

     
    /**
     * Listens on port 10005 when no argument is given.
     */
    public ExpireDaemon() throws IOException {
        this("10005");
    }

    //开始服务
    public void service() {

        while (true) {
            //设置监听
            Socket socket = null;
            try {
                // A failure in accept or in submitting the task is printed, and the loop keeps
                // listening.
                socket = serverSocket.accept();
                executorService.execute(new ExpireHandler(socket,extractor,urlExtractor));
            } catch (Exception e) {

                e.printStackTrace();
            }


        }
    }

    public static void main(String[] args) throws IOException {
        ExpireDaemon server = null ;
        if(args.length>0){
        	server = new ExpireDaemon(args[0]);
        }else{
        	server = new ExpireDaemon();
        }
        System.out.println("server start");
        server.service();
    }
}
