/*
 * Prints each domain from a tab-separated data file that has a zero in column 1 or column 2 and a
 * listed topic among columns 4 to 8. A topic is the text before the first ':'. Topic names come
 * from a UTF-8 file, one per trimmed line.
 */
package com.evrovan.antispam.site.video;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;

public class PredictKnockOffSite
{
	
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err
					.println("PredictKnockOffSite.jar <topic> <test> ");
			System.exit(-1);
		}

		String topicPath = args[0];
		String dataSetPath = args[1];
		HashSet<String> topics = new HashSet<String>();
		System.err.println("read topic........");
		InputStreamReader isr = new InputStreamReader(new FileInputStream(
				topicPath), Charset.forName("utf8"));
		BufferedReader br = new BufferedReader(isr);

		String line = null;
		while ((line = br.readLine()) != null)
		{
			topics.add(line.trim());
		}
		br.close();
		isr.close();

		System.err.println("read data........");
		isr = new InputStreamReader(new FileInputStream(dataSetPath),
				Charset.forName("utf8"));
		br = new BufferedReader(isr);

		line = null;
		while ((line = br.readLine()) != null)
		{
			String[] lines = line.split("\t");
			if (lines.length < 4)
				continue;

			String domain = lines[0];
			int a_count = Integer.parseInt(lines[1]);
			int a_with_href_count = Integer.parseInt(lines[2]);
			// Rows where both counts are non-zero are skipped; a zero in either column lets the
			// row through.
			if(a_count!=0&&a_with_href_count!=0)
				continue;
			
			// At most five topic columns (indexes 4 to 8) are checked, and the domain is printed
			// once per matching column, so it can appear more than once.
			for(int i=4;i<9&&i<lines.length;i++)
			{
				String topic = lines[i].split(":")[0];
				
				if(topics.contains(topic))
					System.out.println(domain);
			}
			
		}

	}

}
