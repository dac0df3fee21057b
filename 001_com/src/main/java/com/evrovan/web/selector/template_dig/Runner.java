/*
 * Turns a GBK file with one serialized InvalidModel per line into two template files. Each model
 * accepted by InvalidModelFilter or by Tag0InvalidModelFilter is passed to DomainModelMiner, which
 * mines once after the whole file is read. InvalidModelPrinter renders the miner's site_models and
 * domain_models, which are written one entry per line to the second and third arguments.
 */
package com.evrovan.web.selector.template_dig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class Runner {
	
	public static void main(String[] args){
		// Needs exactly three arguments: the input path, the site template output and the domain
		// template output.
		if(args.length != 3){
			System.out.println("usage: cmd input_path site_template domain_template.");
			return;
		}
		String input_path = args[0];
		String site_template = args[1];
		String domain_template = args[2];
		
		Random random = new Random();		
		int sample_num = 50000;
		String[] sample_data = new String[sample_num];
		
		try {
			FileInputStream f_stream = new FileInputStream(new File(input_path));
			BufferedReader reader = new BufferedReader(new InputStreamReader(f_stream,"gbk"));
			
			InvalidModelFilter filter = new InvalidModelFilter();
			Tag0InvalidModelFilter tag0_filter = new Tag0InvalidModelFilter();
			
			DomainModelMiner domain_model_miner = new DomainModelMiner();
			
			InvalidModelPrinter printer = new InvalidModelPrinter();
			
			// Both filters load their config files from conf/, relative to the working directory,
			// before any line is checked.
			filter.init("conf/invalid_maintain.txt", "conf/invalid_filt.txt",
					"conf/invalid_multiword.txt", "conf/INVALID_WORD", "conf/invalid_further_filt.txt",
					"conf/invalid_further_filt2.txt", "conf/all_res_oneline5.txt");
			
			tag0_filter.init("conf/tag0_invalid_regex.txt", "conf/tag0_invalid_filt.txt");
			
			String line;
			int cnt = 0;
			while ((line = reader.readLine()) != null) {
				InvalidModel invalid_model = InvalidModel.fromString(line);
				// The two checks are independent, so a model accepted by both filters is passed to
				// prepareData twice.
				if(filter.isInvalidModel(invalid_model)){
					domain_model_miner.prepareData(invalid_model);
				}
				if(tag0_filter.isInvalidModel(invalid_model)){
					domain_model_miner.prepareData(invalid_model);					
				}
			}
			reader.close();
			
			// Runs once, after every accepted model has been collected.
			domain_model_miner.mineDomainModel();		
			
			ArrayList<String> out_arr = printer.printInvalidModel(domain_model_miner.site_models);
			// Output goes through FileWriter in the platform default charset, while the input was
			// decoded as GBK; each entry ends with "\n".
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(site_template)));
			for(int i=0;i<out_arr.size();i++){
				writer.write(out_arr.get(i)+"\n");
			}
			writer.flush();
			writer.close();
			
			out_arr = printer.printInvalidModel(domain_model_miner.domain_models);
			writer = new BufferedWriter(new FileWriter(new File(domain_template)));
			for(int i=0;i<out_arr.size();i++){
				writer.write(out_arr.get(i)+"\n");
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
