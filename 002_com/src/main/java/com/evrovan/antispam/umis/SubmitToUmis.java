/*
 * Loads tab-separated URL records from a GBK-encoded file into a MySQL table, inserting new URLs
 * and updating existing ones. SetProPerties must run first, since it fills the static connection
 * settings and table name that main uses to connect and to build its SQL. Each line is looked up
 * by URL and then written with either the insert or the update statement. The insert and update
 * counts and the elapsed time are printed at the end.
 */
package com.evrovan.antispam.umis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubmitToUmis {
	public static final String DBDRIVER = "org.gjt.mm.mysql.Driver";
	public static String DBURL ;
	public static String USERNAME ;
	public static String PASSWORD ;
	public static String TABLE ;
	/**
	 * A URL matching this is stored with type prefix; anything else is stored as domain.
	 */
	static Pattern url_pattern = Pattern.compile("http:\\/\\/.*");
	
	/**
	 * Reads server, database, username, password and table from something.properties in the
	 * working directory; the JDBC URL always uses port 3306. On an IOException the trace is
	 * printed and the fields stay null.
	 */
	public static void SetProPerties(){
		Properties properties = new Properties();
		File file = new File("something.properties");
		try {
			FileInputStream fis = new FileInputStream(file);
			properties.load(fis);
			fis.close();
			
			String server = (String) properties.get("server");
			String database = (String) properties.get("database");
			DBURL = "jdbc:mysql://"+server+":3306/"+database ;
			USERNAME = (String) properties.get("username");
			PASSWORD = (String) properties.get("password");
			TABLE = (String) properties.get("table");
		}
		catch(IOException e){
			e.printStackTrace();
		}

	}
	public static void main(String[] args){
		long pre = System.currentTimeMillis();
		int insertNum = 0 ;
		int updateNum = 0 ;
		//set up DBI
		SetProPerties();
		Connection conn = null;
		try{
			// Registers the driver class before getConnection; a failure here is only printed.
			Class.forName(DBDRIVER);
		}
		catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		try{
			conn = DriverManager.getConnection(DBURL,USERNAME,PASSWORD);
		}
		catch(SQLException e){
			e.printStackTrace();
		}
		try{
			/**
			 * input format: url lowweight interval detail low_type user
			 */
			File file = new File(args[0]);
			// The input file is decoded as GBK, so non-ASCII fields must be in that encoding.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file), Charset.forName("gbk"));
			String type = "";
			BufferedReader br = new BufferedReader(isr);
			String line = null ;
			while((line= br.readLine())!=null){
				if(line.trim().length()<=0){
					continue;
				}
				String[] temp = line.split("\t");
				// The first line without exactly six tab fields ends the whole run, so later lines
				// are not loaded and no counts are printed.
				if(temp.length!=6){
					System.err.println("input type error : "+line);
					return ;
				}
				String lowweight = temp[1];
				String interval = temp[2];
				String detail = temp[3];
				String lowtype =  temp[4];
				String user = temp[5];
				Matcher PrefixMatcher = url_pattern.matcher(temp[0]); 
				if(PrefixMatcher.matches()){
					type = "prefix";
				}
				else type = "domain";
				// The table name is concatenated in because SQL parameters cannot stand for
				// identifiers; interval is a month count added to now() to set end_time.
				String sql1 = "UPDATE " + TABLE + " SET user = ?,lowweight = ?,modify_time = now(), start_time = now(), end_time = DATE_ADD(now(),INTERVAL ? month),type=?,detail=?,low_type=? WHERE url = ?" ;
				String sql2 = "INSERT INTO " + TABLE + " (url,lowweight,user,create_time,modify_time,start_time,end_time,type,detail,sync_modify_time,low_type) values (?,?,?,now(),now(),now(),DATE_ADD(now(),INTERVAL ? month ),?,?,0,?)";
				String sql0 = "select * from " + TABLE + " WHERE url = ?" ;
				PreparedStatement query = conn.prepareStatement(sql0);
				query.setString(1, temp[0]);
				ResultSet rs = query.executeQuery();
				// No matching row means an insert, which also sets create_time and a
				// sync_modify_time of 0; otherwise the existing row is updated and its create_time
				// is kept.
				if(rs == null || !rs.next()){
					insertNum ++ ;
					PreparedStatement insert = conn.prepareStatement(sql2);
					insert.setString(1, temp[0]);
					insert.setString(2, lowweight);
					insert.setString(3, user);
					insert.setString(4, interval);
					insert.setString(5, type);
					insert.setString(6, detail);
					insert.setString(7, lowtype);
					insert.execute();
					insert.close();
				}else{
					updateNum ++ ;
					PreparedStatement update = conn.prepareStatement(sql1);
					// Parameter order follows sql1, with the URL last for the WHERE clause, unlike
					// the insert where it comes first.
					update.setString(1, user);
					update.setString(2, lowweight);
					update.setString(3, interval);
					update.setString(4, type);
					update.setString(5, detail);
					update.setString(6, lowtype);
					update.setString(7, temp[0]);
					update.execute();
					update.close();
				}	
				query.close();
			}
			br.close();
			isr.close();		
		}
		catch(FileNotFoundException e1){
			e1.printStackTrace();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		catch(SQLException e){
			e.printStackTrace();
		}
		try{
			conn.close();
		}
		catch(SQLException e){
			e.printStackTrace();
		}
		
		// The elapsed time covers setup, the whole load and closing the connection.
		long post = System.currentTimeMillis();
		System.out.println("insert num: " + insertNum);
		System.out.println("update num:" + updateNum);
		System.out.println("cost time:"+ (post - pre) + " milliseconds");
	}

}
