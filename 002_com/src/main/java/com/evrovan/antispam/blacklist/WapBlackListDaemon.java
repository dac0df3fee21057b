/*
 * Runs the same blacklist server on port 10010, with the domain and site list paths taken from the
 * first two arguments. The lists are loaded into a single BlackList in the constructor. Accepted
 * sockets are then processed by BlackListHandler tasks sharing it, on a fixed pool sized at ten
 * threads per processor.
 */
package com.evrovan.antispam.blacklist;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WapBlackListDaemon {
	private int port = 10010;			//客户端的请求侦听端口
	private ServerSocket serverSocket;	//服务端的嵌套字对象
	private ExecutorService executorService;	//线程池 
	private final int POOL_SIZE=10;		//单个CPU时线程池的大小
	private BlackList blackList;
	
	public WapBlackListDaemon(String domainList,String siteList) throws IOException{
		serverSocket = new ServerSocket(port);
		blackList=new BlackList();
		blackList.loadList(domainList, siteList); 
		executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()*POOL_SIZE);
	}
	
	/**
	 * Keeps accepting forever, printing any error and continuing with the next connection.
	 */
	public void service(){
		while(true){
			Socket socket = null;
			try {
				socket = serverSocket.accept(); //接收一个客户端Socket，生成一个服务器端对应的Socket
				executorService.execute(new BlackListHandler(socket,blackList)); //启动一个线程来处理客户端的请求，执行发送过来的任务
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String args[]) throws IOException{

		// Binding the port can throw IOException here, which ends the program before any list is
		// served.
		WapBlackListDaemon server = new WapBlackListDaemon(args[0],args[1]);	//创建Server,等待客户端的接入
		System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		server.service();
	}
}
