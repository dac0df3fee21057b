package com.evrovan.antispam.umis;

import com.evrovan.antispam.umis.bean.WaitMarkBean;
import com.evrovan.antispam.umis.servlet.MySQLConnect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class FilterData {
	public static final int NUMPERBATCH = 100;
	/**
	 * Formatted as yyyy-MM-dd once at class load, so every batch and query in one run uses the
	 * same day.
	 */
	public static String currDate = String.format("%1$tY-%1$tm-%1$td", System.currentTimeMillis());
	public static void main(String[] args) {
		Connection conn = null;
		try {
			conn = MySQLConnect.ConnectMySQL();
			doFilter(conn);
			// Runs after doFilter, so the numbered batches for the day are filled before the
			// source-named batch is built.
			transBatch("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd-\ufffd\ufffd\u0427\ufffd\ufffd\ufffd\ufffd\u05e2", conn);
		} catch (Exception e) {

		} finally {
			try {
				conn.close();
			} catch (Exception ex) {

			}
		}

	}

	public static void doFilter(Connection conn) {
		Statement statement = null;
		ResultSet rset = null;
		try {
			statement = conn.createStatement();
			String sql = "select * from unmark_data where source != '\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd-\ufffd\ufffd\u0427\ufffd\ufffd\ufffd\ufffd\u05e2' and source != '\ufffd\ufffd\ufffd\u043b\ufffd\ufffd\ufffd' and (baiduCl > 1 or sogouCl > 200) and isFilter = -1 order by baiduCl desc,sogouCl desc";
			
			// The SQL text is re-read as ISO8859-1 so that each GBK byte reaches the connection
			// unchanged as one char. The same round trip is used on every Chinese value written
			// here, and getMaxBatch reverses it when reading.
			sql = new String(sql.getBytes("GBK"),"ISO8859-1");
			rset = statement.executeQuery(sql);

			while (rset.next()) {
				WaitMarkBean tmpbean = new WaitMarkBean();
				tmpbean.batchSubtime = currDate;
				tmpbean.id = rset.getString("id");
				tmpbean.type = rset.getString("type");
				tmpbean.url = rset.getString("url");
				tmpbean.sogouCl = rset.getString("sogouCl");
				tmpbean.baiduCl = rset.getString("baiduCl");
				tmpbean.source = rset.getString("source");
				tmpbean.submitTime = rset.getString("submitTime");
				tmpbean.sampleUrl = rset.getString("sampleUrl");
				tmpbean.sampleTitle = rset.getString("sampleTitle");

				tmpbean.state = rset.getString("state");

				tmpbean.note = rset.getString("note");

				// Each row is inserted and marked one at a time, so the fullness check in doInsert
				// sees the rows already added in this run.
				doInsert(tmpbean, conn);
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rset.close();
				statement.close();
			} catch (Exception e) {

			}
		}
	}
/**
 * 更新过滤器字段
 */
	private static void updateFilter(String tmpid, Connection conn) {
		PreparedStatement statement = null;

		try {
			statement = conn.prepareStatement("update unmark_data set isFilter = 1 where id = ?");
			statement.setString(1, tmpid);
			statement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				statement.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 如果当前日期有正在做的标注批次，则将新数据加入到当前批次；否则创建新的批次
	 */
	public static void doInsert(WaitMarkBean tmpbean, Connection conn) {
		PreparedStatement statement = null;
		// A full current batch means this row opens the next numbered batch. Otherwise the row
		// joins the current one. If no batch id is set, nothing is inserted.
		if (isFull(conn)) {
			try {
				String batchId = getMaxBatch(conn);
				if (batchId != null) {
					int pos = batchId.indexOf("_");
					// Only the text after the first "_" is taken as the batch number. Below 9, the
					// next number is zero-padded, so "_03" becomes "_04" and "_09" becomes "_10",
					// while "_12" becomes "_13". The padding keeps max(batchId) in getMaxBatch
					// ordering correctly as a string up to "_99".
					if (Integer.parseInt(batchId.substring(pos + 1)) < 9) {
						tmpbean.setBatchId("(" + currDate + ")\ufffd\ufffd\ufffd_0"
								+ (Integer.parseInt(batchId.substring(pos + 1)) + 1));
					} else {
						tmpbean.setBatchId("(" + currDate + ")\ufffd\ufffd\ufffd_"
								+ (Integer.parseInt(batchId.substring(pos + 1)) + 1));
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			try {
				String batchId = getMaxBatch(conn);
				if (batchId != null) {
					tmpbean.setBatchId(batchId);
				}
			} catch (Exception e) {

			}

		}

		try {
			if (tmpbean.batchId != null) {
				statement = conn.prepareStatement("insert into wait_marked(batchId,batchSubtime,id,url,type,source,sogouCl,baiduCl,sampleUrl,sampleTitle,submitTime,state,note) values "
						+ "(?,?,?,?,?,?,?,?,?,?,?,?,?)");
				bindWaitMarked(statement, tmpbean);
				statement.executeUpdate();
				// Setting isFilter = 1 after the insert keeps this row out of later "isFilter =
				// -1" scans.
				updateFilter(tmpbean.id, conn);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				statement.close();
			} catch (Exception e) {

			}
		}
	}

	private static boolean isFull(Connection conn) {
		PreparedStatement statement = null;
		ResultSet rset = null;
		boolean flag = false;
		int num = 0;
		try {
			String batchId = getMaxBatch(conn);
			batchId = new String(batchId.getBytes("GBK"),"ISO8859-1");
			statement = conn.prepareStatement(
					"select * from wait_marked where batchId = ? and batchSubtime = ?");
			statement.setString(1, batchId);
			statement.setString(2, currDate);
			rset = statement.executeQuery();
			String state = "-1";
			if (rset.next()) {
				state = rset.getString("isGet");
			}
			// The batch counts as full once its first row has an isGet other than "-1". A null
			// isGet leaves the batch open. With isGet "-1", it is full only when it holds
			// NUMPERBATCH (100) rows or more.
			if (state != null && !state.equals("-1")) {
				flag = true;
			} else if (state == null) {

			} else if (state.equals("-1")) {
				// The rows are counted by moving to the last one and reading its row number.
				rset.last();
				if((num = rset.getRow())>=NUMPERBATCH){
					flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rset.close();
				statement.close();
			} catch (Exception e) {

			}
		}
		return flag;
	}

	private static String getMaxBatch(Connection conn) {
		Statement statement = null;
		ResultSet rset = null;
		// "_01" is the fallback when the date has no matching batch. It is also returned if the
		// query fails before a row is read.
		String batchId = "(" + currDate + ")\ufffd\ufffd\ufffd_01";
		try {
			 
			statement = conn.createStatement();

			// Only batch ids that start with digits, "(" or "-" and end in digits are considered.
			// This keeps batches named after a source, as in transBatch, out of the numbering.
			String sql = String.format(
					"select max(batchId) from wait_marked where batchSubtime = '%s' and batchId REGEXP '^[(0-9-]+[)]' and batchId REGEXP '[0-9]+$'",
					currDate);
			rset = statement.executeQuery(sql);
			if (rset.next()) {
				batchId = rset.getString("max(batchId)");
				if (batchId == null) {
					batchId = "(" + currDate + ")\ufffd\ufffd\ufffd_01";
				} else {
					batchId = new String(batchId.getBytes("ISO8859-1"),"GBK");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rset.close();
				statement.close();
			} catch (Exception e) {

			}
		}
		return batchId;
	}

	private static int getRow(Connection conn) {
		int row = 0;
		Statement statement = null;
		ResultSet rset = null;
		try {
			
			statement = conn.createStatement();
			String sql = String.format(
					"select * from wait_marked where date(submitTime) = '%s' and batchId REGEXP '^[(0-9-]+[)]' and batchId REGEXP '[0-9]$'",
					currDate);
			rset = statement.executeQuery(sql);

			rset.last();
			row = rset.getRow();
		} catch (Exception ex) {

		} finally {
			try {
				rset.close();
				statement.close();
			} catch (Exception e) {

			}
		}
		return row;
	}
	
	private static void doTranser(WaitMarkBean tmpbean, Connection conn) {
		PreparedStatement statement = null;

		try {
			if (tmpbean.batchId != null) {
				statement = conn.prepareStatement("insert into wait_marked(batchId,batchSubtime,id,url,type,source,sogouCl,baiduCl,sampleUrl,sampleTitle,submitTime,state,note) values "
						+ "(?,?,?,?,?,?,?,?,?,?,?,?,?)");
				bindWaitMarked(statement, tmpbean);
				statement.executeUpdate();
				updateFilter(tmpbean.id, conn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				statement.close();
			} catch (Exception e) {

			}
		}
	}
	
	private static void bindWaitMarked(PreparedStatement statement, WaitMarkBean tmpbean) throws Exception {
		statement.setString(1, new String(tmpbean.batchId.getBytes("GBK"),"ISO8859-1"));
		statement.setString(2, tmpbean.batchSubtime);
		statement.setString(3, tmpbean.id);
		statement.setString(4, tmpbean.url);
		statement.setString(5, tmpbean.type);
		statement.setString(6, tmpbean.source);
		statement.setString(7, tmpbean.sogouCl);
		statement.setString(8, tmpbean.baiduCl);
		statement.setString(9, tmpbean.sampleUrl);
		statement.setString(10, tmpbean.sampleTitle);
		statement.setString(11, tmpbean.submitTime);
		// The state column is always written as "-1", whatever state the bean holds.
		statement.setString(12, "-1");
		statement.setString(13, tmpbean.note);
	}

	public static void transBatch(String src, Connection conn) {
		PreparedStatement statement = null;
		ResultSet rset = null;
		try {
			statement = conn.prepareStatement(
					"select * from unmark_data where date(submitTime) = ? and source = ? and isFilter = -1");
			statement.setString(1, currDate);
			statement.setString(2, new String(src.getBytes("gbk"),"ISO8859-1"));
			rset = statement.executeQuery();

			while (rset.next()) {
				WaitMarkBean tmpbean = new WaitMarkBean();
				tmpbean.id = rset.getString("id");
				tmpbean.batchSubtime = currDate;
				// Rows moved here form a batch named after the source string itself, not a
				// numbered batch.
				tmpbean.batchId = src;
				tmpbean.type = rset.getString("type");
				tmpbean.url = rset.getString("url");
				tmpbean.sogouCl = rset.getString("sogouCl");
				tmpbean.baiduCl = rset.getString("baiduCl");
				tmpbean.source = rset.getString("source");
				tmpbean.submitTime = rset.getString("submitTime");
				tmpbean.sampleUrl = rset.getString("sampleUrl");
				tmpbean.sampleTitle = rset.getString("sampleTitle");

				tmpbean.state = rset.getString("state");

				tmpbean.note = rset.getString("note");

				doTranser(tmpbean, conn);

			}
		} catch (Exception e) {

		} finally {
			try {
				rset.close();
				statement.close();
			} catch (Exception e) {

			}
		}
	}
}
