/*
 * Keeps spam_unmark_info as a per-source, per-day summary of unmark_data: the row count, the count
 * with state -1, the sums of sogouCl and baiduCl, and the latest markTime. doComputer builds
 * summaries for every group in one pass. UpdateTable(source, day) recomputes one group: it deletes
 * the summary when the group has no rows left, otherwise updates or inserts it, and
 * UpdateTable(id) finds a row's group and delegates. doClean sends every existing summary key
 * through UpdateTable. Each database method opens its own connection through MySQLConnect and
 * closes it in finally, so nested calls hold separate connections.
 */
package com.evrovan.antispam.umis;

import com.evrovan.antispam.umis.servlet.MySQLConnect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ComputerUnmarkInfo {
	// binds the values to the statement's placeholders in order
	private static void bindParams(PreparedStatement st, String... params) throws SQLException{
		for(int i = 0; i < params.length; i++){
			// JDBC placeholder indices start at 1, so params[0] fills the first "?".
			st.setString(i + 1, params[i]);
		}
	}
	/**
	 * Returns true when at least one row matches; it returns false when nothing matches and also
	 * when any exception occurs.
	 */
	private static boolean isExist(String source,String submitTime,String tableName){
		boolean result = false;
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			// Placeholders bind only values, so the table name is put into the SQL text; callers
			// pass fixed literals.
			String sql = String.format("select * from %s where source = ? and submitTime = ?",tableName);
			// unmark_data holds full timestamps while summary keys are days, so only the date part
			// is compared and any time within the given day matches.
			if(tableName.equals("unmark_data")){
				sql = "select * from unmark_data where source = ? and date(submitTime) = ?";
			}
			st = con.prepareStatement(sql);
			bindParams(st, source, submitTime);
			rs = st.executeQuery();
			if(rs.next()){
				result = true;
			}
		}catch(Exception e){
			
		}
		finally{
			try{
				rs.close();
				st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
		return result;
	}
	public static void UpdateTable(String id){
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			// MySQL labels the unaliased expression column "date(submitTime)", which is the label
			// read below; if no row has this id, nothing is recomputed.
			st = con.prepareStatement("select source,date(submitTime) from unmark_data where id = ?");
			bindParams(st, id);
			rs = st.executeQuery();
			if(rs.next()){
				String source = rs.getString("source");
				String submitTime = rs.getString("date(submitTime)");
				UpdateTable(source, submitTime);
			}
		}catch(Exception e){
			
		}
		finally{
			try{
				rs.close();
				st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * Returns 0 when nothing changed or a write failed, 1 after a delete, 2 after an update, 3
	 * after an insert; the connection opened here serves only the aggregate query.
	 */
	public static int UpdateTable(String source,String submitTime){
		int stat = 0;
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			// The group has vanished from unmark_data, so its stale summary row is removed;
			// doDelete reports true even when no row matched.
			if(!isExist(source,submitTime,"unmark_data")){
				String sql = "delete from spam_unmark_info where source = ? and submitTime = ?";
				if(doDelete(sql, source, submitTime))
					stat = 1;
			}
			else{
				// Without GROUP BY this aggregate yields one row for the group;
				// sum(if(state=-1,1,0)) counts unmarked rows, e.g. states -1, 0, -1 give unmarkNum
				// 2. All values are read and rebound as strings.
				String sql = "select count(*) as totalNum,sum(if(state=-1,1,0)) as unmarkNum,sum(sogouCl) as totalSogou,sum(baiduCl) as totalBaidu, source ,Date(submitTime),max(markTime) as maxmarkTime from unmark_data where source = ? and date(submitTime) = ?";
				st = con.prepareStatement(sql);
				bindParams(st, source, submitTime);
				rs = st.executeQuery();
				while(rs.next()){
					String totalNum = rs.getString("totalNum");
					String unmarkNum = rs.getString("unmarkNum");
					String sogouClNum = rs.getString("totalSogou");
					String baiduClNum = rs.getString("totalBaidu");
					String maxmarkTime = rs.getString("maxmarkTime");
					if(isExist(source,submitTime,"spam_unmark_info")){
						String updateString = "update spam_unmark_info set totalNum = ?,unmarkNum = ?,sogouCl = ?,baiduCl = ?,maxmarkTime = ? where source = ? and submitTime = ?";
						// Prints the SQL template reinterpreted from ISO8859-1 bytes as GBK; bound
						// values are not shown.
						System.out.println(new String(updateString.getBytes("ISO8859-1"),"GBK"));
						if(doUpdate(updateString, totalNum,unmarkNum,sogouClNum,baiduClNum,maxmarkTime,source,submitTime))
							stat = 2;
					}
					else{
						String insertString = "insert into spam_unmark_info(source,submitTime,totalNum,unmarkNum,sogouCl,baiduCl,maxmarkTime) values (?,?,?,?,?,?,?)";
						System.out.println(new String(insertString.getBytes("ISO8859-1"),"GBK"));
						if(doInsert(insertString, source,submitTime,totalNum,unmarkNum,sogouClNum,baiduClNum,maxmarkTime))
							stat = 3;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(rs != null) rs.close();
				if(st != null) st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
		return stat;

	}
	/**
	 * Returns 1 after inserting, 2 when a summary already exists (it is left unchanged), 0
	 * otherwise. Unlike UpdateTable it does not first check unmark_data, and an aggregate over no
	 * rows still returns one row, with count 0 and null sums, so such a summary is inserted with
	 * NULL columns.
	 */
	public static int InsertIFNoExist(String source,String submitTime) {
		int stat = 0;
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			String sql = "select count(*) as totalNum,sum(if(state=-1,1,0)) as unmarkNum,sum(sogouCl) as totalSogou,sum(baiduCl) as totalBaidu, source ,Date(submitTime),max(markTime) as maxmarkTime from unmark_data where source = ? and date(submitTime) = ?";
			st = con.prepareStatement(sql);
			bindParams(st, source, submitTime);
			rs = st.executeQuery();
			while(rs.next()){
				String totalNum = rs.getString("totalNum");
				String unmarkNum = rs.getString("unmarkNum");
				String sogouClNum = rs.getString("totalSogou");
				String baiduClNum = rs.getString("totalBaidu");
				String maxmarkTime = rs.getString("maxmarkTime");
				if(!isExist(source,submitTime,"spam_unmark_info")){
					String insertString = "insert into spam_unmark_info(source,submitTime,totalNum,unmarkNum,sogouCl,baiduCl,maxmarkTime) values (?,?,?,?,?,?,?)";
					System.out.println(new String(insertString.getBytes("ISO8859-1"),"GBK"));
					if(doInsert(insertString, source,submitTime,totalNum,unmarkNum,sogouClNum,baiduClNum,maxmarkTime))
						stat = 1;
				}
				else{
					stat = 2;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				rs.close();
				st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
		return stat;
	}
	
	/**
	 * Inserts one summary per source and day without checking for existing summaries; doInsert's
	 * result is ignored, so a failed insert is only printed.
	 */
	public static void doComputer(){
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			st = con.createStatement();
			// These aliases are spelled totle*, and the getString labels below must match them
			// exactly.
			String sql = "select count(*) as totleNum,sum(if(state=-1,1,0)) as unmarkNum,sum(sogouCl) as totleSogou,sum(baiduCl) as totleBaidu, source ,Date(submitTime),max(markTime) as maxmarkTime from unmark_data group by source,Date(submitTime)";
			rs = st.executeQuery(sql);
			while(rs.next()){
				String submitTime = rs.getString("Date(submitTime)");
				String source = rs.getString("source");
				String totleNum = rs.getString("totleNum");
				String unmarkNum = rs.getString("unmarkNum");
				String sogouClNum = rs.getString("totleSogou");
				String baiduClNum = rs.getString("totleBaidu");
				String maxmarkTime = rs.getString("maxmarkTime");
				String insertString = "insert into spam_unmark_info(source,submitTime,totalNum,unmarkNum,sogouCl,baiduCl,maxmarkTime) values (?,?,?,?,?,?,?)";
				doInsert(insertString, source,submitTime,totleNum,unmarkNum,sogouClNum,baiduClNum,maxmarkTime);
			}
		}catch(Exception e){
			
		}
		finally{
			try{
				rs.close();
				st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * Reconciles every stored summary key with unmark_data: keys whose day has no data are
	 * deleted, and the rest are refreshed via the update branch because the key came from
	 * spam_unmark_info itself.
	 */
	public static void doClean(){
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			st = con.createStatement();
			String sql = "select source,submitTime from spam_unmark_info group by source,submitTime";
			rs = st.executeQuery(sql);
			while(rs.next()){
				String submitTime = rs.getString("submitTime");
				String source = rs.getString("source");
				UpdateTable(source, submitTime);
			}
		}catch(Exception e){
			
		}
		finally{
			try{
				rs.close();
				st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * true means no exception was thrown, not that any row was deleted.
	 */
	private static boolean doDelete(String sql, String... params){
		Connection con = null;
		PreparedStatement st = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			st = con.prepareStatement(sql);
			bindParams(st, params);
			st.execute();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			try{
				st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * true means executeUpdate completed; the affected row count is not checked.
	 */
	private static boolean doInsert(String sql, String... params){
		Connection con = null;
		PreparedStatement st = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			st = con.prepareStatement(sql);
			bindParams(st, params);
			st.executeUpdate();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			try{
				st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * Same contract as doInsert: true on completion regardless of how many rows changed, false
	 * with a printed trace on any exception.
	 */
	private static boolean doUpdate(String sql, String... params){
		Connection con = null;
		PreparedStatement st = null;
		try{
			con = MySQLConnect.ConnectMySQL();
			st = con.prepareStatement(sql);
			bindParams(st, params);
			st.executeUpdate();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			try{
				st.close();
				con.close();
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * Runs one full reconciliation pass over the existing summaries.
	 */
	public static void main(String[] args) {
		doClean();
	}

}
