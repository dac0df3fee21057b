/*
 * Serves one client connection. It reads a request, looks up the page for the URL on the request's
 * second line, writes back a verdict, and closes the socket. The verdict combines the expiry
 * result from the shared ExpiredExtractor with the host expression that UrlExtractor matches for
 * the page URL.
 */
package com.evrovan.antispam.utilapps;

import com.evrovan.antispam.mainBlock.bean.ExpireResult;
import com.evrovan.antispam.expired.util.ExpiredExtractor;
import com.evrovan.antispam.expired.util.UrlExtractor;
import com.evrovan.antispam.page.OffsumPage;
import com.evrovan.antispam.util.UtilTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;

/**
 * 逻辑处理程序
 */
class ExpireHandler implements Runnable {

    private Socket socket;
    
	SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	
	private ExpiredExtractor extractor;
	private UrlExtractor urlExtractor;


    /**
     * The extractors are the daemon's shared instances, so every handler thread uses the same
     * objects concurrently.
     */
    public ExpireHandler(Socket socket,ExpiredExtractor extractor,UrlExtractor urlExtractor) {
        this.socket = socket;
        this.extractor = extractor;
        this.urlExtractor = urlExtractor;
    }
    @Override
    public void run() {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            // Auto-flush only fires on println, printf and format, so the explicit flush after
            // write is what sends the reply.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String input = null ;
            StringBuffer output = new StringBuffer();
            // 第一行忽略，第二行为url
            in.readLine();
            input = in.readLine();
            
            //控制台输出
            System.out.println("receive "+input);
            OffsumPage page = UtilTools.getOffsum(input);
            
            if(page==null){
            	System.err.println(input+" page is null");
            	output.append("no page");
            }else{
        		String content = page.getSnapshot();
        		
            	ExpireResult result =  extractor.checkExpire(page.url, content);
            	// The boolean and the host part are appended with no separator, e.g. "truehost
            	// regression:\texpr". When no expression matches, the tail is "no host list".
            	output.append(result.isExpire());
            	
            	String expression =  urlExtractor.getHitExpression(page.url);
            	if(expression!=null)
            		output.append("host regression:").append("\t").append(expression);
            	else
            		output.append("host regression:").append("\t").append("no host list");
            }
            out.write(output.toString());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the socket even after an I/O error. On the normal path, closing out above
            // already closed it, so this second close has no effect.
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
