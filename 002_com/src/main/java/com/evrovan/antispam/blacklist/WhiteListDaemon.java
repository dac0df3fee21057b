/*
 * Runs a TCP server on port 10002 that shares one loaded WhiteList. Each accepted socket, together
 * with that WhiteList, goes to a WhiteListHandler task on a fixed thread pool. The lookup methods
 * of WhiteList shown here do not modify its maps.
 */
package com.evrovan.antispam.blacklist;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WhiteListDaemon {
	
	private int port = 10002;  
	private ServerSocket serverSocket;  
	
	private ExecutorService executorService;  
    private final int POOL_SIZE = 10;
    private WhiteList whiteList;
    
	public WhiteListDaemon( String domainList, String siteList) throws IOException {
        serverSocket = new ServerSocket(port);  
        whiteList = new WhiteList();
		whiteList.loadList(domainList, siteList);
		
		// The pool has ten threads per available processor, so four processors give 40 threads.
		executorService = Executors.newFixedThreadPool(  
				Runtime.getRuntime().availableProcessors() * POOL_SIZE);
    }  
	
	public void service() {  
		 // Loops forever; a failed accept or submit is printed and the loop goes on to the next
		 // connection.
		 while (true) {  
	            Socket socket = null;  
	            try {  
	                socket = serverSocket.accept();  
	                executorService.execute(new WhiteListHandler(socket, whiteList));   
	            } catch (Exception e) {  
	                e.printStackTrace();
	            }  
	        }  
	}  
	
	public static void main(String[] args) throws IOException {  
        // args[0] is the domain list file and args[1] the site list file.
        WhiteListDaemon server = new WhiteListDaemon(args[0], args[1]);
        System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        server.service();  
	}  
}
