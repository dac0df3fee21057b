/*
 * Rebuilds per-source, per-day summary rows in spam_mark_info from the marked_data and unmark_data
 * tables. For one source and day, UpdateTable counts rows and sums baiduCl for each markResult or
 * state value across both tables, derives a jointState string from marked_data, and then deletes,
 * updates or inserts the summary row. doClean runs UpdateTable for every source and day in
 * marked_data from a fixed cutoff date onward, and main calls only doClean. doComputer does the
 * same counting for every group in one pass but always inserts. Each query helper opens and closes
 * its own MySQLConnect connection, so the steps share table rows but no connection.
 */
package com.evrovan.antispam.umis;

import com.evrovan.antispam.umis.servlet.MySQLConnect;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Holds only static methods and no fields, so calls share nothing in memory and depend on each
 * other only through the tables they read and write.
 */
public class ComputerMarkInfo 
{
	/**
	 * Reports whether tableName has at least one row for source and submitTime. The table name is
	 * spliced into the SQL text with String.format rather than bound, and the callers here pass
	 * only the literals "marked_data" and "spam_mark_info".
	 */
	private static boolean isExist(String source,String submitTime,String tableName)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		boolean isContain = false;
		try						
		{
			conn  = MySQLConnect.ConnectMySQL();
			String sqlStr = String.format("select * from %s where source = ? and submitTime = ?",tableName);		
			// For marked_data only the day part of submitTime is compared, so any row on that day
			// counts; for any other table the stored value must equal submitTime exactly.
			if(tableName.equals("marked_data"))
			{
				sqlStr = "select * from marked_data where source = ? and date(submitTime) = ?";
			}
			// Logging only: the bytes are reinterpreted for printing, and the statement actually
			// prepared is sqlStr unchanged.
			System.out.println(new String(sqlStr.getBytes("ISO8859-1"),"GBK"));
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, source);
			stmt.setString(2, submitTime);
			rset = stmt.executeQuery();
			// One row is enough to answer, so the rest of the result set is never read.
			if(rset.next())
			{
				isContain = true;
			}			
		}
		catch(Exception e)
		{
			// 查询失败时按不存在处理
		}
		finally		
		{
			try						
			{
				rset.close();
				stmt.close();
				conn.close();
			}
			catch(Exception e2)
			{
			}
		}
		return isContain;
	}
	
	
	/*完成数据修复及更新的工作
	 *  返回值  ret：0 执行出错
	 *          ret：1 插入新数据
	 *          ret：2 更新数据
	 *          ret：3 删除数据
	 */
	public static int UpdateTable(String source,String submitTime)
	{
		// Each success code is set only after its helper returns true, so ret stays 0 when any
		// step throws or when the chosen delete, update or insert helper reports failure.
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rset = null;
		ResultSet unrset = null;
		ResultSet rset2 = null;
		String sqlStr = null;
		int ret = 0;
		try						
		{
			// This connection serves only the reads in this method; the delete, update and insert
			// go through helpers that open connections of their own.
			conn  = MySQLConnect.ConnectMySQL();
			// With no marked_data rows left for this source and day, the summary row is removed
			// instead of recomputed; 3 is returned only if the delete ran.
			if(isExist(source,submitTime,"marked_data")==false)
			{
				//2. 如果当前状态在表【marked_data】中不存在，则说明要进行删除
				sqlStr = "delete from spam_mark_info where source = ? and submitTime = ?";	
				if(doDelete(sqlStr, source, submitTime))
					ret = 3;
			}
			else
			{
				String submitNum = "";
				String submitBeiheiNum = "";
				String submitFengjinNum = "";
				String submitFengjinliushouNum = "";
				String submitHaozhanNum = "";
				String submitSehaoNum = "";
				
				String submitBaiduCl = "";
				String submitBeiheiCl = "";
				String submitFengjinCl = "";
				String submitFengjinliushouCl = "";
				String submitHaozhanCl = "";
				String submitSehaoCl = "";
				String maxmarkTime = "";
				// Kept when the joint check below matches neither the wait case nor the look case.
				String jointState = "joint";
				
				// Counts are doubles, so String.valueOf later writes them as text like "5.0",
				// while the baidu sums below are ints and become text like "50".
				double totalNum = 0;
				double unmarkNum = 0;
				double fengjinNum = 0;
				double beiheiNum = 0;
				double fengjinliushouNum = 0;
				double haozhanNum = 0;
				double seqinghaozhanNum = 0;
				
				int baiduTotal = 0;
				int baiduUnmark = 0;
				int baiduFengjin = 0;
				int baiduBeihei = 0;
				int baiduFengjinliushou = 0;
				int baiduHaozhan = 0;
				int baiduSeqinghaozhan = 0;
				
				// markResult values 1, 3, 4, 5 and 6 each get a row count and a baiduCl sum. An
				// aggregate with a where clause and no group by returns exactly one row, so the
				// loop below runs once.
				sqlStr = "select count(*) as submitNum, sum(baiduCl) as submitBaiduCl, sum(if(markResult=1,1,0)) as submitFengjinNum," + 
										"sum(if(markResult=1,baiduCl,0)) as submitFengjinCl, sum(if(markResult=3,1,0)) as submitBeiheiNum," + 
										"sum(if(markResult=3,baiduCl,0)) as submitBeiheiCl,sum(if(markResult=4,1,0)) as submitFengjinliushouNum," + 
										"sum(if(markResult=4,baiduCl,0)) as submitFengjinliushouCl,sum(if(markResult=5,1,0)) as submitHaozhanNum," +
										"sum(if(markResult=5,baiduCl,0)) as submitHaozhanCl,sum(if(markResult=6,1,0)) as submitSehaoNum," + 
										"sum(if(markResult=6,baiduCl,0)) as submitSehaoCl, source, Date(submitTime), max(markTime) as maxmarkTime" + 
										" from marked_data where source = ? and date(submitTime) = ?";
				System.out.println(new String(sqlStr.getBytes("ISO8859-1"),"GB2312"));
				stmt = conn.prepareStatement(sqlStr);
				stmt.setString(1, source);
				stmt.setString(2, submitTime);
				rset = stmt.executeQuery();		
				while(rset.next())
				{
					// Values stay strings until the parse step, which lets the unmark_data side
					// keep its "0" defaults when it has no rows.
					submitNum = rset.getString("submitNum");	
					submitBaiduCl = rset.getString("submitBaiduCl");
					submitFengjinNum = rset.getString("submitFengjinNum");
					submitFengjinCl = rset.getString("submitFengjinCl");
					submitBeiheiNum = rset.getString("submitBeiheiNum");
					submitBeiheiCl = rset.getString("submitBeiheiCl");
					submitFengjinliushouNum = rset.getString("submitFengjinliushouNum");
					submitFengjinliushouCl = rset.getString("submitFengjinliushouCl");
					submitHaozhanNum = rset.getString("submitHaozhanNum");
					submitHaozhanCl = rset.getString("submitHaozhanCl");
					submitSehaoNum = rset.getString("submitSehaoNum");
					submitSehaoCl = rset.getString("submitSehaoCl");
					maxmarkTime = rset.getString("maxmarkTime");

					//2.从表【unmark_data】中统计出未提交标识的数量【unsubmitNum】~和统计出每种分类下的数量
					String unsubmitNum = "0";
					String unsubmitBeiheiNum = "0";
					String unsubmitFengjinNum = "0";
					String unsubmitFengjinliushouNum = "0";
					String unsubmitHaozhanNum = "0";
					String unsubmitSehaoNum = "0";
					
					String unsubmitBaiduCl = "0";
					String unsubmitBeiheiCl = "0";
					String unsubmitFengjinCl = "0";
					String unsubmitFengjinliushouCl = "0";
					String unsubmitHaozhanCl = "0";
					String unsubmitSehaoCl = "0";
					
					sqlStr = "select count(*) as unsubmitNum,sum(baiduCl) as unsubmitBaiduCl,sum(if(state=-1,1,0)) as unmarkNum,sum(if(state=-1,baiduCl,0)) as baiduUnmark," + 
								"sum(if(state=1,1,0)) as unsubmitFengjinNum,sum(if(state=1,baiduCl,0)) as unsubmitFengjinCl, sum(if(state=3,1,0)) as unsubmitBeiheiNum," + 
								"sum(if(state=3,baiduCl,0)) as unsubmitBeiheiCl,sum(if(state=4,1,0)) as unsubmitFengjinliushouNum," +
								"sum(if(state=4,baiduCl,0)) as unsubmitFengjinliushouCl,sum(if(state=5,1,0)) as unsubmitHaozhanNum," +
								"sum(if(state=5,baiduCl,0)) as unsubmitHaozhanCl,sum(if(state=6,1,0)) as unsubmitSehaoNum," +
								"sum(if(state=6,baiduCl,0)) as unsubmitSehaoCl from unmark_data " +
								"where source = ? and date(submitTime) = ?";
					
					//4.查询是否联合标注  联合标注字段的值【0：已联合;1:未联合;2:等待联合】
					//如果没有1且有2，则为wait
					//如果既没有1也没有2，则为look
					//其余情况为joint
					String sqlStr3 = "select sum(if(jointState=1,1,0)) as unJointNum,sum(if(jointState=0,1,0)) as JointNum,sum(if(jointState=2,1,0)) as waitJointNum from marked_data where source = ? and date(submitTime) = ?";
					// Logs the joint query; the unmark_data query in sqlStr is prepared without
					// being printed.
					System.out.println(new String(sqlStr3.getBytes("ISO8859-1"),"GB2312"));
					// stmt1 runs the unmark_data aggregate now held in sqlStr and stmt2 runs the
					// joint query; both bind the same source and day as the marked_data query
					// above.
					stmt1 = conn.prepareStatement(sqlStr);
					stmt1.setString(1, source);
					stmt1.setString(2, submitTime);
					stmt2 = conn.prepareStatement(sqlStr3);
					stmt2.setString(1, source);
					stmt2.setString(2, submitTime);
					unrset = stmt1.executeQuery();
					rset2 = stmt2.executeQuery();
					// Example: sums unJointNum 0 and waitJointNum 2 give wait; 0 and 0 give look;
					// any unJointNum above 0 keeps joint. The sums are non-null as long as
					// marked_data still has rows for this day, which isExist has just checked.
					if(rset2.next())
					{
						if(Integer.parseInt(rset2.getString("unJointNum"))==0 && Integer.parseInt(rset2.getString("waitJointNum")) > 0)
						{
							jointState = "wait";
						}
						else if(Integer.parseInt(rset2.getString("unJointNum"))==0 && Integer.parseInt(rset2.getString("waitJointNum")) == 0)
						{
							jointState = "look";
						}
					}
					
					// Like the first query, this aggregate has no group by and yields one row.
					while(unrset.next())
					{
						unsubmitNum = unrset.getString("unsubmitNum");	
						// With no unmark_data rows count(*) is 0 but each sum is NULL, so
						// getString would return null and parseInt would throw. Skipping the reads
						// keeps the "0" defaults, and the totals then come from marked_data alone.
						if(!unsubmitNum.equals("0"))
						{
							unsubmitBaiduCl = unrset.getString("unsubmitBaiduCl");
							unsubmitFengjinNum = unrset.getString("unsubmitFengjinNum");
							unsubmitBeiheiNum = unrset.getString("unsubmitBeiheiNum");
							unsubmitFengjinliushouNum = unrset.getString("unsubmitFengjinliushouNum");
							unsubmitHaozhanNum = unrset.getString("unsubmitHaozhanNum");
							unsubmitSehaoNum = unrset.getString("unsubmitSehaoNum");
							
							unsubmitFengjinCl = unrset.getString("unsubmitFengjinCl");
							unsubmitBeiheiCl = unrset.getString("unsubmitBeiheiCl");
							unsubmitFengjinliushouCl = unrset.getString("unsubmitFengjinliushouCl");
							unsubmitHaozhanCl = unrset.getString("unsubmitHaozhanCl");
							unsubmitSehaoCl = unrset.getString("unsubmitSehaoCl");
							
							// unmarkNum and baiduUnmark come only from unmark_data rows with state
							// -1; marked_data adds nothing to them.
							unmarkNum = Integer.parseInt(unrset.getString("unmarkNum"));
							baiduUnmark = Integer.parseInt(unrset.getString("baiduUnmark"));
						}
					}	
			
					//3.计算各种数量【totalNum,unmarkNum,fengjinNum,beiheiNum,fengjinliushouNum,haozhanNum,sehaoNum】						
					totalNum = Integer.parseInt(submitNum) + Integer.parseInt(unsubmitNum);
					// Example: submitNum "3" with unsubmitNum "2" gives totalNum 5.0, and
					// submitBaiduCl "40" with unsubmitBaiduCl "10" gives baiduTotal 50.
					baiduTotal = Integer.parseInt(submitBaiduCl) + Integer.parseInt(unsubmitBaiduCl);
										
					// Each category adds the unmark_data count for a state to the marked_data
					// count for the same markResult number. A null or non-numeric string throws
					// here, and the outer catch then leaves ret at 0.
					fengjinNum = Integer.parseInt(unsubmitFengjinNum) + Integer.parseInt(submitFengjinNum);
					beiheiNum = Integer.parseInt(unsubmitBeiheiNum) + Integer.parseInt(submitBeiheiNum);
					fengjinliushouNum = Integer.parseInt(unsubmitFengjinliushouNum) + Integer.parseInt(submitFengjinliushouNum);
					haozhanNum = Integer.parseInt(unsubmitHaozhanNum) + Integer.parseInt(submitHaozhanNum);
					seqinghaozhanNum = Integer.parseInt(unsubmitSehaoNum) + Integer.parseInt(submitSehaoNum);
					
					// Same pairing for the baiduCl sums, which fill the Pv columns.
					baiduFengjin = Integer.parseInt(unsubmitFengjinCl) + Integer.parseInt(submitFengjinCl);
					baiduBeihei = Integer.parseInt(unsubmitBeiheiCl) + Integer.parseInt(submitBeiheiCl);
					baiduFengjinliushou = Integer.parseInt(unsubmitFengjinliushouCl) + Integer.parseInt(submitFengjinliushouCl);
					baiduHaozhan = Integer.parseInt(unsubmitHaozhanCl) + Integer.parseInt(submitHaozhanCl);
					baiduSeqinghaozhan = Integer.parseInt(unsubmitSehaoCl) + Integer.parseInt(submitSehaoCl);
					
					//判断当前的source和submitTime在表【spam_mark_info】中是否存在
					//如果存在，则更新	
					//如果不存在，则插入
					if(isExist(source,submitTime,"spam_mark_info"))
					{
						//update	
						sqlStr = "update spam_mark_info set totalNum = ?,totalPv = ?,unmarkNum = ?,unmarkPv = ?,fengjinNum = ?,fengjinPv = ?," +
								"fengjinliushouNum = ?,fengjinliushouPv = ?,beiheiNum = ?,beiheiPv = ?,haozhanNum = ?,haozhanPv = ?," +
								"sehaoNum = ?,sehaoPv = ?,jointState = ?,maxmarkTime = ? where source = ? and submitTime = ?";
						// Logging only, as in isExist; the update text is used unchanged.
						System.out.println(new String(sqlStr.getBytes("ISO8859-1"), "GBK"));
						// Binds 18 values in the order of the set clause: seven count and Pv
						// pairs, then jointState and maxmarkTime, then source and submitTime for
						// the where clause. baiduSeqinghaozhan fills sehaoPv.
						if(doUpdate(sqlStr,String.valueOf(totalNum),String.valueOf(baiduTotal),
							    String.valueOf(unmarkNum),String.valueOf(baiduUnmark),String.valueOf(fengjinNum),String.valueOf(baiduFengjin),
							    String.valueOf(fengjinliushouNum),String.valueOf(baiduFengjinliushou),String.valueOf(beiheiNum),String.valueOf(baiduBeihei),
							    String.valueOf(haozhanNum),String.valueOf(baiduHaozhan),String.valueOf(seqinghaozhanNum),String.valueOf(baiduSeqinghaozhan),
							    jointState,String.valueOf(maxmarkTime),source,submitTime))
							ret = 2;
					}
					else
					{
						//insert						
						sqlStr = "insert into spam_mark_info" +
								"(source," +
								"submitTime," +
								"totalNum," +
								"totalPv," +
								"unmarkNum," +
								"unmarkPv," +
								"fengjinNum," +
								"fengjinPv," +
								"fengjinliushouNum," +
								"fengjinliushouPv," +
								"beiheiNum," +
								"beiheiPv," +
								"haozhanNum," +
								"haozhanPv," +
								"sehaoNum," +
								"sehaoPv," +
								"jointState," +
								"maxmarkTime) values " +
								"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						// Logging only; the insert text is used unchanged.
						System.out.println(new String(sqlStr.getBytes("ISO8859-1"),"GBK"));
						// Binds source and submitTime first, then the same 16 values as the
						// update, giving 18 values for 18 placeholders.
						if(doInsert(sqlStr,source,submitTime,String.valueOf(totalNum),String.valueOf(baiduTotal),
								String.valueOf(unmarkNum),String.valueOf(baiduUnmark),String.valueOf(fengjinNum),String.valueOf(baiduFengjin),
								String.valueOf(fengjinliushouNum),String.valueOf(baiduFengjinliushou),String.valueOf(beiheiNum),String.valueOf(baiduBeihei),
								String.valueOf(haozhanNum),String.valueOf(baiduHaozhan),String.valueOf(seqinghaozhanNum),String.valueOf(baiduSeqinghaozhan),
								jointState,String.valueOf(maxmarkTime)))
							ret = 1;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, for example a parse error on a count, ends the run after the trace is
			// printed, with ret still 0.
			e.printStackTrace();
		}
		finally		
		{
			try						
			{
				// Closes in reverse order of opening. The null checks matter because a failure can
				// come before some of these objects exist, and the delete branch never creates the
				// statements at all.
				if(rset2 != null) rset2.close();
				if(unrset != null) unrset.close();
				if(rset != null) rset.close();
				if(stmt2 != null) stmt2.close();
				if(stmt1 != null) stmt1.close();
				if(stmt != null) stmt.close();
				if(conn != null) conn.close();
			}
			catch(Exception e2)
			{
			}
		}
		return ret;	

	}	
	/**
	 * Recomputes every source and day group in marked_data whose markTime falls on or after a
	 * fixed cutoff, using the same sums as UpdateTable, and inserts one spam_mark_info row per
	 * group without checking for an existing row. The try wraps the whole loop, so one exception
	 * stops all later groups while rows already inserted stay.
	 */
	public static void doComputer()
	{
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rset = null;
		ResultSet unrset = null;
		ResultSet rset2 = null;
		String sqlStr = null;
		try						
		{
			conn  = MySQLConnect.ConnectMySQL();
			stmt = conn.createStatement();
			//1.按照source和submitTime分组统计表【marked_data】中的数据
			//当要指定某个时间段进行计算时在where后面添加对应的条件；如果扩充source,那么在group by和select后面添加
			sqlStr = "select count(*) as submitNum, sum(baiduCl) as submitBaiduCl, sum(if(markResult=1,1,0)) as submitFengjinNum," + 
					"sum(if(markResult=1,baiduCl,0)) as submitFengjinCl, sum(if(markResult=3,1,0)) as submitBeiheiNum," + 
					"sum(if(markResult=3,baiduCl,0)) as submitBeiheiCl,sum(if(markResult=4,1,0)) as submitFengjinliushouNum," + 
					"sum(if(markResult=4,baiduCl,0)) as submitFengjinliushouCl,sum(if(markResult=5,1,0)) as submitHaozhanNum," +
					"sum(if(markResult=5,baiduCl,0)) as submitHaozhanCl,sum(if(markResult=6,1,0)) as submitSehaoNum," + 
					"sum(if(markResult=6,baiduCl,0)) as submitSehaoCl, source, Date(submitTime), max(markTime) as maxmarkTime " + 
					"from marked_data " + 
					"where date(markTime) >= '2013-04-01' " + 
					"group by source, Date(submitTime)";
			// Grouping by source and Date(submitTime) yields one row per pair, each carrying the
			// marked_data counts for that pair.
			rset = stmt.executeQuery(sqlStr);	
			while(rset.next())
			{
				String submitNum = "";
				String submitBaiduCl = "";
				String submitFengjinNum = "";
				String submitFengjinCl = "";
				String submitBeiheiNum = "";
				String submitBeiheiCl = "";
				String submitFengjinliushouNum = "";
				String submitFengjinliushouCl = "";
				String submitHaozhanNum = "";
				String submitHaozhanCl = "";
				String submitSehaoNum = "";
				String submitSehaoCl = "";
				
				String source = "";
				String submitTime = "";
				String maxmarkTime = "";
				String jointState = "joint";
				
				double totalNum = 0;
				double unmarkNum = 0;
				double fengjinNum = 0;
				double beiheiNum = 0;
				double fengjinliushouNum = 0;
				double haozhanNum = 0;
				double seqinghaozhanNum = 0;
				
				int baiduTotal = 0;
				int baiduUnmark = 0;
				int baiduFengjin = 0;
				int baiduBeihei = 0;
				int baiduFengjinliushou = 0;
				int baiduHaozhan = 0;
				int baiduSeqinghaozhan = 0;

				submitNum = rset.getString("submitNum");	
				submitBaiduCl = rset.getString("submitBaiduCl");
				submitFengjinNum = rset.getString("submitFengjinNum");
				submitFengjinCl = rset.getString("submitFengjinCl");
				submitBeiheiNum = rset.getString("submitBeiheiNum");
				submitBeiheiCl = rset.getString("submitBeiheiCl");
				submitFengjinliushouNum = rset.getString("submitFengjinliushouNum");
				submitFengjinliushouCl = rset.getString("submitFengjinliushouCl");
				submitHaozhanNum = rset.getString("submitHaozhanNum");
				submitHaozhanCl = rset.getString("submitHaozhanCl");
				submitSehaoNum = rset.getString("submitSehaoNum");
				submitSehaoCl = rset.getString("submitSehaoCl");
			
				source = rset.getString("source");
				// The label is the select expression text Date(submitTime) as written. Its value
				// is the day that is bound below as the day filter for unmark_data and for the
				// joint query.
				submitTime = rset.getString("Date(submitTime)");
				maxmarkTime = rset.getString("maxmarkTime");
				//2.从表【unmark_data】中统计出未提交标识的数量【unsubmitNum】~和统计出每种分类下的数量
				String unsubmitNum = "0";
				String unsubmitFengjinNum = "0";
				String unsubmitBeiheiNum = "0";
				String unsubmitFengjinliushouNum = "0";
				String unsubmitHaozhanNum = "0";
				String unsubmitSehaoNum = "0";
				
				String unsubmitBaiduCl = "0";
				String unsubmitFengjinCl = "0";
				String unsubmitBeiheiCl = "0";
				String unsubmitFengjinliushouCl = "0";
				String unsubmitHaozhanCl = "0";
				String unsubmitSehaoCl = "0";
				
				sqlStr = "select count(*) as unsubmitNum,sum(baiduCl) as unsubmitBaiduCl,sum(if(state=-1,1,0)) as unmarkNum,sum(if(state=-1,baiduCl,0)) as baiduUnmark," + 
							"sum(if(state=1,1,0)) as unsubmitFengjinNum,sum(if(state=1,baiduCl,0)) as unsubmitFengjinCl, sum(if(state=3,1,0)) as unsubmitBeiheiNum," + 
							"sum(if(state=3,baiduCl,0)) as unsubmitBeiheiCl,sum(if(state=4,1,0)) as unsubmitFengjinliushouNum," +
							"sum(if(state=4,baiduCl,0)) as unsubmitFengjinliushouCl,sum(if(state=5,1,0)) as unsubmitHaozhanNum," +
							"sum(if(state=5,baiduCl,0)) as unsubmitHaozhanCl,sum(if(state=6,1,0)) as unsubmitSehaoNum," +
							"sum(if(state=6,baiduCl,0)) as unsubmitSehaoCl from unmark_data " +
							"where source = ? and date(submitTime) = ?";
				
				//4.查询是否联合标注  联合标注字段的值【0：已联合;1:未联合;2:等待联合】
				//如果没有1且有2，则为wait
				//如果既没有1也没有2，则为look
				//其余情况为joint
				String sqlStr3 = "select sum(if(jointState=1,1,0)) as unJointNum,sum(if(jointState=0,1,0)) as JointNum,sum(if(jointState=2,1,0)) as waitJointNum from marked_data where source = ? and date(submitTime) = ?";
				// Prepared anew on each pass because source and day change from group to group.
				stmt1 = conn.prepareStatement(sqlStr);
				stmt1.setString(1, source);
				stmt1.setString(2, submitTime);
				stmt2 = conn.prepareStatement(sqlStr3);
				stmt2.setString(1, source);
				stmt2.setString(2, submitTime);
				unrset = stmt1.executeQuery();
				rset2 = stmt2.executeQuery();
				if(rset2.next())
				{
					// Same rule as in UpdateTable: no unjoined rows plus some waiting rows gives
					// wait, neither kind gives look, and anything else keeps joint.
					if(Integer.parseInt(rset2.getString("unJointNum"))==0 && Integer.parseInt(rset2.getString("waitJointNum")) > 0)
					{
						jointState = "wait";
					}
					else if(Integer.parseInt(rset2.getString("unJointNum"))==0 && Integer.parseInt(rset2.getString("waitJointNum")) == 0)
					{
						jointState = "look";
					}
				}
				
				while(unrset.next())
				{
					unsubmitNum = unrset.getString("unsubmitNum");	
					// As in UpdateTable, a zero count means every sum is NULL, so the "0" defaults
					// are kept for the parse step.
					if(!unsubmitNum.equals("0"))
					{
						unsubmitBaiduCl = unrset.getString("unsubmitBaiduCl");
						unsubmitFengjinNum = unrset.getString("unsubmitFengjinNum");
						unsubmitBeiheiNum = unrset.getString("unsubmitBeiheiNum");
						unsubmitFengjinliushouNum = unrset.getString("unsubmitFengjinliushouNum");
						unsubmitHaozhanNum = unrset.getString("unsubmitHaozhanNum");
						unsubmitSehaoNum = unrset.getString("unsubmitSehaoNum");
						
						unsubmitFengjinCl = unrset.getString("unsubmitFengjinCl");
						unsubmitBeiheiCl = unrset.getString("unsubmitBeiheiCl");
						unsubmitFengjinliushouCl = unrset.getString("unsubmitFengjinliushouCl");
						unsubmitHaozhanCl = unrset.getString("unsubmitHaozhanCl");
						unsubmitSehaoCl = unrset.getString("unsubmitSehaoCl");
						
						unmarkNum = Integer.parseInt(unrset.getString("unmarkNum"));
						baiduUnmark = Integer.parseInt(unrset.getString("baiduUnmark"));
					}
				}	
		
				//3.计算各种数量【totalNum,unmarkNum,fengjinNum,beiheiNum,fengjinliushouNum,haozhanNum,sehaoNum】						
				totalNum = Integer.parseInt(submitNum) + Integer.parseInt(unsubmitNum);
				baiduTotal = Integer.parseInt(submitBaiduCl) + Integer.parseInt(unsubmitBaiduCl);
									
				fengjinNum = Integer.parseInt(unsubmitFengjinNum) + Integer.parseInt(submitFengjinNum);
				beiheiNum = Integer.parseInt(unsubmitBeiheiNum) + Integer.parseInt(submitBeiheiNum);
				fengjinliushouNum = Integer.parseInt(unsubmitFengjinliushouNum) + Integer.parseInt(submitFengjinliushouNum);
				haozhanNum = Integer.parseInt(unsubmitHaozhanNum) + Integer.parseInt(submitHaozhanNum);
				seqinghaozhanNum = Integer.parseInt(unsubmitSehaoNum) + Integer.parseInt(submitSehaoNum);
				
				baiduFengjin = Integer.parseInt(unsubmitFengjinCl) + Integer.parseInt(submitFengjinCl);
				baiduBeihei = Integer.parseInt(unsubmitBeiheiCl) + Integer.parseInt(submitBeiheiCl);
				baiduFengjinliushou = Integer.parseInt(unsubmitFengjinliushouCl) + Integer.parseInt(submitFengjinliushouCl);
				baiduHaozhan = Integer.parseInt(unsubmitHaozhanCl) + Integer.parseInt(submitHaozhanCl);
				baiduSeqinghaozhan = Integer.parseInt(unsubmitSehaoCl) + Integer.parseInt(submitSehaoCl);
				
				//存入表【spam_mark_info】
				//insert						
				sqlStr = "insert into spam_mark_info" +
						"(source," +
						"submitTime," +
						"totalNum," +
						"totalPv," +
						"unmarkNum," +
						"unmarkPv," +
						"fengjinNum," +
						"fengjinPv," +
						"fengjinliushouNum," +
						"fengjinliushouPv," +
						"beiheiNum," +
						"beiheiPv," +
						"haozhanNum," +
						"haozhanPv," +
						"sehaoNum," +
						"sehaoPv," +
						"jointState," +
						"maxmarkTime) values " +
						"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				
				// The doInsert result is ignored. A failed insert is printed inside doInsert, and
				// the loop moves on to the next group.
				doInsert(sqlStr,String.valueOf(source),String.valueOf(submitTime),String.valueOf(totalNum),String.valueOf(baiduTotal),
						String.valueOf(unmarkNum),String.valueOf(baiduUnmark),String.valueOf(fengjinNum),String.valueOf(baiduFengjin),
						String.valueOf(fengjinliushouNum),String.valueOf(baiduFengjinliushou),String.valueOf(beiheiNum),String.valueOf(baiduBeihei),
						String.valueOf(haozhanNum),String.valueOf(baiduHaozhan),String.valueOf(seqinghaozhanNum),String.valueOf(baiduSeqinghaozhan),
						jointState,String.valueOf(maxmarkTime));
							
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally		
		{
			try						
			{
				if(rset2 != null) rset2.close();
				if(unrset != null) unrset.close();
				if(rset != null) rset.close();
				if(stmt2 != null) stmt2.close();
				if(stmt1 != null) stmt1.close();
				if(stmt != null) stmt.close();
				if(conn != null) conn.close();
			}
			catch(Exception e2)
			{
			}
		}
		
	}
	//专门负责删除数据的函数
	private static boolean doDelete(String delete, String... params)
	{
		// Opens a connection of its own, so the delete does not run on the caller's connection.
		Connection conn = null;
		PreparedStatement stmt = null;
		try						
		{		
			conn = MySQLConnect.ConnectMySQL();
			stmt = conn.prepareStatement(delete);
			// Parameters bind as strings to placeholders 1 to n in the order given, so
			// UpdateTable's source and submitTime fill the two placeholders of its delete.
			for(int i = 0; i < params.length; i++)
			{
				stmt.setString(i + 1, params[i]);
			}
			stmt.execute();		
			// Returns true as soon as the statement runs, even when it removed no row, so
			// UpdateTable reports 3 in that case too.
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally		
		{
			try						
			{
				stmt.close();
				conn.close();
			}
			catch(Exception e2)
			{
			}
		}	
		
	}
	/**
	 * Same binding rule as doDelete. The number of params must equal the number of placeholders,
	 * or no row is inserted and false is returned.
	 */
	private static boolean doInsert(String insert, String... params)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try						
		{		
			// A fresh connection is opened for every insert; doComputer therefore opens one per
			// group in addition to its own.
			conn = MySQLConnect.ConnectMySQL();
			stmt = conn.prepareStatement(insert);
			for(int i = 0; i < params.length; i++)
			{
				stmt.setString(i + 1, params[i]);
			}
			// The affected-row count is not checked; reaching this line without an exception is
			// what counts as success.
			stmt.executeUpdate();		
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally		
		{
			try						
			{
				stmt.close();
				conn.close();
			}
			catch(Exception e2)
			{
			}
		}		
	}
	/**
	 * Same binding rule as doInsert. It returns false if the update fails; one that matches no
	 * row returns true.
	 */
	private static boolean doUpdate(String update, String... params)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try						
		{		
			// UpdateTable calls this only after isExist found the row on a separate connection, so
			// the update and the check do not share a connection.
			conn = MySQLConnect.ConnectMySQL();
			stmt = conn.prepareStatement(update);
			for(int i = 0; i < params.length; i++)
			{
				stmt.setString(i + 1, params[i]);
			}
			// As with doInsert, the row count is discarded and only an exception turns the result
			// to false.
			stmt.executeUpdate();		
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally		
		{
			try						
			{
				stmt.close();
				conn.close();
			}
			catch(Exception e2)
			{
			}
		}
		
	}
	//按【marked_data】中各source和日期重新计算并更新【spam_mark_info】
	public static void doClean()
	{

		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		String sqlStr = null;
		try						
		{		
			// The connection and result set stay open for the whole loop while each UpdateTable
			// call opens its own connections.
			conn = MySQLConnect.ConnectMySQL();
			stmt = conn.createStatement();
			//先取出source和submitTime
			sqlStr = "select source,date(submitTime) from marked_data where date(submitTime) >= '2013-05-14' group by source,date(submitTime)";
			// Groups marked_data by source and day from a fixed cutoff date on, so each pair is
			// handed to UpdateTable once.
			rset = stmt.executeQuery(sqlStr);	
			String submitTime = "";
			String source = "";
			while(rset.next())
			{
				// The label matches the lowercase expression date(submitTime) in the select. The
				// value is a day string, which isExist compares by day for marked_data and exactly
				// for spam_mark_info.
				submitTime = rset.getString("date(submitTime)");
				source = rset.getString("source");
				// The status code is discarded. UpdateTable catches its own exceptions, so a
				// failure for one pair does not stop the loop. Because each pair comes from
				// marked_data, the call normally takes the update or insert branch rather than the
				// delete.
				UpdateTable(source, submitTime);
			}
		}
		catch(Exception e)
		{
		}
		finally		
		{
			try						
			{
				// An empty catch follows, so errors in the select or in closing go unreported.
				rset.close();
				stmt.close();
				conn.close();
			}
			catch(Exception e2)
			{
			}
		}
		
	}
	/**
	 * Runs only doClean; doComputer is never called from here, and UpdateTable is reached only
	 * through doClean's loop.
	 */
	public static void main(String [] args) throws UnsupportedEncodingException
	{
		doClean();
	}

}
