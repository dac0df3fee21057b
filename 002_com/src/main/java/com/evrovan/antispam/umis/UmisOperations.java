/*
 * Maintains a URL blacklist in a MySQL database spread over three tables: tb_domain, tb_prefix and
 * tb_protective_white. The small select, insert and delete helpers each run one statement on a
 * Connection supplied by the caller and close that statement before returning. The block_* methods
 * build on them in a fixed order: first check the whitelist or existing info, then delete rows
 * keyed by urls derived from UmisUtils.reserveHomePageTuple, then insert fresh rows, recording
 * every change in a BlockResult. openMysql creates the connection, and the record methods leave it
 * open; main closes the one it opens.
 */
package com.evrovan.antispam.umis;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds static helpers only, with no shared mutable state, so the only thing calls share is the
 * Connection they are given.
 */
public class UmisOperations {
	
	/**
	 * Default host, used only when the system property umis.db.host is absent.
	 */
	public static final String DB_HOST = "10.11.196.237";
	public static final String DB_NAME = "ubs_spider";
	public static final String DB_USER = "pdm_antispam";
	public static final String DB_PASSWORD = "YOUR_DB_PASSWORD";
	
	/**
	 * Loaded by name in openMysql so the driver registers with DriverManager before the connection
	 * lookup.
	 */
	public static final String DRIVER_CLASS = "com.mysql.jdbc.Driver";
	
	/**
	 * 打开数据库联接  
	 */
	public static Connection openMysql() {
		try {
			// A missing driver is rethrown unchecked, so callers of openMysql do not have to
			// declare ClassNotFoundException.
			Class.forName(DRIVER_CLASS);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		String uri = String.format("jdbc:mysql://%s:3306/%s?useUnicode=true&characterEncoding=gbk", System.getProperty("umis.db.host", DB_HOST), DB_NAME);
		Connection conn = null;
		try {
			// A failed connect becomes a RuntimeException; on success the caller owns the
			// connection and must close it.
			conn = DriverManager.getConnection(uri, DB_USER, DB_PASSWORD);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return conn;
	}
	
	/**
	 * 查询和此url匹配的域名黑名单记录
	 */
	public static DomainRecord selectDomainRecord(String url, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// Matches the url column exactly, so the caller must pass the url in the same form it
			// was stored in; no trimming or case folding happens here.
			stmt = conn.prepareStatement("select * from tb_domain where url = ?");
			stmt.setString(1, url);
			ResultSet rs = stmt.executeQuery();
			DomainRecord record = null;
			// Only the first matching row becomes a record, and any further rows with the same url
			// are ignored.
			if(rs.first()) {
				record = DomainRecord.fromResultSet(rs);
				// Closing the statement also closes its ResultSet, so fromResultSet must finish
				// reading the row before this point.
				stmt.close();
				return record;
			} else {
				stmt.close();
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			stmt.close();
			// SQLException is passed through unchanged, while any other failure, such as one from
			// fromResultSet, is wrapped so the signature only needs to declare SQLException.
			if (e instanceof SQLException)
				throw (SQLException) e;
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 插入一条域名黑名单
	 * @param record
	 */
	public static boolean insertDomainRecord(DomainRecord record, Connection conn) {
		String sql = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// The column list and the value list come from the record as ready-made text and are
			// formatted straight into the statement. keysForInsert and valuesForInsert must
			// therefore produce matching counts in the same order.
			sql = String.format("insert into tb_domain (%s) values (%s)", record.keysForInsert(), record.valuesForInsert());
			stmt.execute(sql);
			// Success means exactly one row was affected; any other count returns false.
			int updateCount = stmt.getUpdateCount();
			stmt.close();
			return updateCount == 1;
		} catch (SQLException e) {
			// Prints the statement that failed, so the exact text sent to the server can be seen
			// next to the stack trace.
			System.err.println(sql);
			e.printStackTrace();
			try {
				stmt.close();
			} catch (SQLException e1) {
			}
			// Errors come back as false rather than as an exception, and the block_* methods turn
			// a false insert into an ERROR status.
			return false;
		}
	}
	
	/**
	 * 删除一条域名黑名单
	 * @param record
	 */
	public static boolean deleteDomainRecord(DomainRecord record, Connection conn) {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("delete from tb_domain where url = ?");
			// Deletes by url alone, so every row with that url is removed. If two rows match, the
			// update count is 2, the method returns false and block_* does not list the record as
			// deleted, even though the rows are gone.
			stmt.setString(1, record.url);
			stmt.execute();
			int updateCount = stmt.getUpdateCount();
			stmt.close();
			return updateCount == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				stmt.close();
			} catch (SQLException e1) {
			}
			return false;
		}
	}
	
	/**
	 * PrefixRecord load
	 * @param url
	 * @return
	 */
	public static PrefixRecord selectPrefixRecord(String url, Connection conn) throws SQLException {
		PreparedStatement stmt =  null;
		try {
			stmt = conn.prepareStatement("select * from tb_prefix where url = ?");
			stmt.setString(1, url);
			ResultSet rs = stmt.executeQuery();
			PrefixRecord record = null;
			// Works like selectDomainRecord, but only SQLException is caught here, so other
			// exceptions from fromResultSet propagate without the statement being closed.
			if(rs.first()) {
				record = PrefixRecord.fromResultSet(rs);
				stmt.close();
				return record;
			} else {
				stmt.close();
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			stmt.close();
			throw e;
		}
	}
	
	/**
	 * PrefixRecord insert
	 * @param record
	 * @return
	 */
	public static boolean insertPrefixRecord(PrefixRecord record, Connection conn) {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// Uses the same text-built insert as insertDomainRecord, but the statement is not
			// printed on failure.
			String sql = String.format("insert into tb_prefix (%s) values (%s)", record.keysForInsert(), record.valuesForInsert());
			stmt.execute(sql);
			int updateCount = stmt.getUpdateCount();
			stmt.close();
			return updateCount == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				stmt.close();
			} catch (SQLException e1) {
			}
			return false;
		}
	}
	
	/**
	 * PrefixRecord delete, 硬删除
	 * @param record
	 * @return
	 */
	public static boolean deletePrefixRecord(PrefixRecord record, Connection conn) {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("delete from tb_prefix where url = ?");
			String url = record.url;
			stmt.setString(1, url);
			stmt.execute();
			int updateCount = stmt.getUpdateCount();
			stmt.close();
			// As with domain rows, a url stored twice deletes both rows but reports false.
			return updateCount == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				stmt.close();
			} catch (SQLException e1) {
			}
			return false;
		}
	}

	/**
	 * 加载白名单记录
	 * protective white load
	 * @param url
	 * @return
	 */
	public static WhiteRecord selectWhiteRecord(String url, Connection conn) throws SQLException {
		PreparedStatement stmt =  null;
		try {
			// Only an exact url match counts as a whitelist conflict; the derived urls used later
			// in block_domain are never checked against this table.
			stmt = conn.prepareStatement("select * from tb_protective_white where url = ?");
			stmt.setString(1, url);
			ResultSet rs = stmt.executeQuery();
			WhiteRecord record = null;
			if(rs.first()) {
				record = WhiteRecord.fromResultSet(rs);
				stmt.close();
				return record;
			} else {
				stmt.close();
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			stmt.close();
			throw e;
		}
	}

	/**
	 * 删除一条白名单记录, 硬删除
	 * protective white delete
	 * @param record
	 * @return
	 */
	public static boolean deleteWhiteRecord(WhiteRecord record, Connection conn) {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("delete from tb_protective_white where url = ?");
			// Removes every whitelist row with this url; true only when exactly one row went.
			stmt.setString(1, record.url);
			stmt.execute();
			int updateCount = stmt.getUpdateCount();
			stmt.close();
			return updateCount == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				stmt.close();
			} catch (SQLException e1) {
			}
			return false;
		}
	}

	/**
	 * 域名黑名单的处理.
	 * 删除相关的域名/前缀记录, 再按是否保留主页重新插入
	 * @param record
	 * @param conn
	 * @return
	 */
	public static BlockResult block_domain(DomainRecord record, Connection conn) {
		// The result wraps the input record, and each exit path sets its status before returning.
		BlockResult result = new BlockResult(record);
		// A record with tag_block 0 asks for nothing to be blocked, so the method reports SUCCESS
		// without touching the database.
		if(record.tag_block == 0) {
			result.status = BlockResult.Status.SUCCESS;
			return result;
		}
		
		try {
			// A whitelist hit stops the method before any delete, so the database is left
			// unchanged and the conflicting row is returned in the result.
			WhiteRecord whiteRecord = selectWhiteRecord(record.url, conn);
			if(whiteRecord != null) {
				// 和白名单冲突
				result.conflictingWhiteRecords.add(whiteRecord);
				result.status = BlockResult.Status.IN_WHITE_LIST;
				return result;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result.status = BlockResult.Status.ERROR;
			return result;
		}
		
		// 删除相关的域名和前缀记录
		List<String> urlList = UmisUtils.reserveHomePageTuple(record.url);
		// As used below, a six-entry tuple gives four tb_domain keys (indices 0 to 3) and two
		// tb_prefix keys (indices 4 and 5). A two-entry tuple gives one domain key and one prefix
		// key, and for any other size nothing is deleted.
		try {
			// 删除域名表中的相关记录
			if(urlList.size() == 6) {
				DomainRecord domainRecord = null;
				PrefixRecord prefixRecord = null;
				domainRecord = selectDomainRecord(urlList.get(0), conn);
				// The && short-circuit means a delete is attempted only when the select found a
				// row, and the record is listed only when the delete reported exactly one row.
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				domainRecord = selectDomainRecord(urlList.get(1), conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				domainRecord = selectDomainRecord(urlList.get(2), conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				domainRecord = selectDomainRecord(urlList.get(3), conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				// 删除前缀表中的相关记录
				prefixRecord = selectPrefixRecord(urlList.get(4), conn);
				if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
					result.deletedPrefixRecords.add(prefixRecord);
				
				prefixRecord = selectPrefixRecord(urlList.get(5), conn);
				if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
					result.deletedPrefixRecords.add(prefixRecord);
			} else if(urlList.size() == 2) {
				DomainRecord domainRecord = null;
				PrefixRecord prefixRecord = null;
				domainRecord = selectDomainRecord(urlList.get(0), conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				prefixRecord = selectPrefixRecord(urlList.get(1), conn);
				if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
					result.deletedPrefixRecords.add(prefixRecord);
			}
			
		} catch (SQLException e) {
			// A failed lookup aborts with ERROR, and any deletions already done in this block are
			// not undone here.
			e.printStackTrace();
			result.status = BlockResult.Status.ERROR;
			return result;
		}
		
		// 添加域名黑名单和前缀
		if(record.reserveHomePage) {
			// 保留主页
			if(urlList.size() == 6) {
				// With a six-entry tuple, indices 1, 2 and 3 are reinserted as domain rows with
				// tag_block 1, 0 and 1, and indices 4 and 5 as prefix rows. Index 0 is only
				// deleted and never written back.
				DomainRecord domainRecord = null;
				PrefixRecord prefixRecord = null;
				String url = null;
				// Each new row is built from the input record and then given its own url and
				// tag_block, so shared fields such as user and info come from the input.
				domainRecord = new DomainRecord(record);
				url = urlList.get(1);
				domainRecord.url = url;
				domainRecord.tag_block = 1;
				if(insertDomainRecord(domainRecord, conn))
					result.insertedDomainRecords.add(domainRecord);
				else {
					// The first failed insert stops the method with ERROR; rows inserted before it
					// stay in the table and in insertedDomainRecords.
					result.status = BlockResult.Status.ERROR;
					return result;
				}
				
				domainRecord = new DomainRecord(record);
				url = urlList.get(2);
				domainRecord.url = url;
				domainRecord.tag_block = 0;
				if(insertDomainRecord(domainRecord, conn))
					result.insertedDomainRecords.add(domainRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
				
				domainRecord = new DomainRecord(record);
				url = urlList.get(3);
				domainRecord.url = url;
				domainRecord.tag_block = 1;
				if(insertDomainRecord(domainRecord, conn))
					result.insertedDomainRecords.add(domainRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
				
				prefixRecord = new PrefixRecord(record);
				url = urlList.get(4);
				prefixRecord.url = url;
				prefixRecord.tag_block = 1;
				// Every prefix row this method generates gets tag_selfinclude 0, whatever the
				// input record holds.
				prefixRecord.tag_selfinclude = 0;
				if(insertPrefixRecord(prefixRecord, conn))
					result.insertedPrefixRecords.add(prefixRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
				
				prefixRecord = new PrefixRecord(record);
				url = urlList.get(5);
				prefixRecord.url = url;
				prefixRecord.tag_block = 1;
				prefixRecord.tag_selfinclude = 0;
				if(insertPrefixRecord(prefixRecord, conn))
					result.insertedPrefixRecords.add(prefixRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
			} else {
				// Any tuple size other than six reaches this branch and reads index 1, which for a
				// two-entry tuple is the prefix key; get(1) needs at least two entries.
				PrefixRecord prefixRecord = null;
				String url = null;
				prefixRecord = new PrefixRecord(record);
				url = urlList.get(1);
				prefixRecord.url = url;
				prefixRecord.tag_block = 1;
				prefixRecord.tag_selfinclude = 0;
				if(insertPrefixRecord(prefixRecord, conn))
					result.insertedPrefixRecords.add(prefixRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
			}
		}else {
			// 不保留主页
			DomainRecord domainRecord = null;
			// Without reserveHomePage, a single blocked domain row for record.url itself replaces
			// whatever was deleted above, and no prefix rows are written back.
			domainRecord = new DomainRecord(record);
			domainRecord.url = record.url;
			domainRecord.tag_block = 1;
			if(insertDomainRecord(domainRecord, conn))
				result.insertedDomainRecords.add(domainRecord);
			else {
				result.status = BlockResult.Status.ERROR;
				return result;
			}
		}
		
		// Reached only when every insert on the chosen path succeeded.
		result.status = BlockResult.Status.SUCCESS;
		return result;
	}
	
	/**
	 * 域名黑名单的处理, 只重新插入域名记录, 不插入前缀记录.
	 * @param record
	 * @param conn
	 * @return
	 */
	public static BlockResult block_domain_remain_www(DomainRecord record, Connection conn) {
		// The tag_block and whitelist checks match block_domain, and the differences come after
		// them.
		BlockResult result = new BlockResult(record);
		if(record.tag_block == 0) {
			result.status = BlockResult.Status.SUCCESS;
			return result;
		}
		
		try {
			WhiteRecord whiteRecord = selectWhiteRecord(record.url, conn);
			if(whiteRecord != null) {
				// 和白名单冲突
				result.conflictingWhiteRecords.add(whiteRecord);
				result.status = BlockResult.Status.IN_WHITE_LIST;
				return result;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result.status = BlockResult.Status.ERROR;
			return result;
		}
		
		// Only a six-entry tuple changes anything here; for any other size nothing is deleted or
		// inserted, yet SUCCESS is still returned.
		List<String> urlList = UmisUtils.reserveHomePageTuple(record.url);
		try {
			if(urlList.size() == 6) {
				DomainRecord domainRecord = null;
				PrefixRecord prefixRecord = null;
				String url = null;
				domainRecord = selectDomainRecord(urlList.get(0), conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				domainRecord = selectDomainRecord(urlList.get(1), conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				domainRecord = selectDomainRecord(urlList.get(2), conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				domainRecord = selectDomainRecord(urlList.get(3), conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);
				
				prefixRecord = selectPrefixRecord(urlList.get(4), conn);
				if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
					result.deletedPrefixRecords.add(prefixRecord);
				
				prefixRecord = selectPrefixRecord(urlList.get(5), conn);
				if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
					result.deletedPrefixRecords.add(prefixRecord);
				
				// The same three domain rows as block_domain's six-entry path are reinserted
				// whatever reserveHomePage says, while the two prefix rows deleted above are not
				// reinserted.
				domainRecord = new DomainRecord(record);
				url = urlList.get(1);
				domainRecord.url = url;
				domainRecord.tag_block = 1;
				if(insertDomainRecord(domainRecord, conn))
					result.insertedDomainRecords.add(domainRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
				
				domainRecord = new DomainRecord(record);
				url = urlList.get(2);
				domainRecord.url = url;
				domainRecord.tag_block = 0;
				if(insertDomainRecord(domainRecord, conn))
					result.insertedDomainRecords.add(domainRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
				
				domainRecord = new DomainRecord(record);
				url = urlList.get(3);
				domainRecord.url = url;
				domainRecord.tag_block = 1;
				if(insertDomainRecord(domainRecord, conn))
					result.insertedDomainRecords.add(domainRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result.status = BlockResult.Status.ERROR;
			return result;
		}
		
		result.status = BlockResult.Status.SUCCESS;
		return result;
	}
	
	/**
	 * 防开同步的黑名单处理.
	 * @param record
	 * @param conn
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static BlockResult fangkai_block_domain(DomainRecord record, Connection conn) throws UnsupportedEncodingException {
		BlockResult result = new BlockResult(record);
		// When the existing row's info carries one of the tags checked by not_huilao, the method
		// reports SUCCESS and changes nothing. This check runs before tag_block is read, and this
		// method has no whitelist check.
		if(not_huilao(record.url, conn)){
			result.status = BlockResult.Status.SUCCESS;
			return result;
		}
		if(record.tag_block == 0) {
			result.status = BlockResult.Status.SUCCESS;
			return result;
		}

		// 如果域名已存在, 沿用原来的user和info
		try {
			// This changes the caller's record in place, so every row inserted below inherits the
			// stored user and info. Any exception here, including a missing row, is swallowed and
			// leaves the record as it was.
			DomainRecord dRecord = selectDomainRecord(record.url, conn);
			if(dRecord != null){
				record.user = dRecord.user;
				record.info = dRecord.info;
			}
		}
		catch(Exception e) {
		}

		// 删除相关的域名和前缀记录
		List<String> urlList = UmisUtils.reserveHomePageTuple(record.url);
		try {
			// Deletion happens only inside the branch that then reinserts; with reserveHomePage
			// set and a tuple size other than six or two, nothing is changed but SUCCESS is
			// returned.
			if(record.reserveHomePage) {
				if(urlList.size() == 6) {
					DomainRecord domainRecord = null;
					PrefixRecord prefixRecord = null;
					domainRecord = selectDomainRecord(urlList.get(0), conn);
					if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
						result.deletedDomainRecords.add(domainRecord);

					domainRecord = selectDomainRecord(urlList.get(1), conn);
					if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
						result.deletedDomainRecords.add(domainRecord);

					domainRecord = selectDomainRecord(urlList.get(2), conn);
					if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
						result.deletedDomainRecords.add(domainRecord);

					domainRecord = selectDomainRecord(urlList.get(3), conn);
					if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
						result.deletedDomainRecords.add(domainRecord);

					// 删除前缀表中的相关记录
					prefixRecord = selectPrefixRecord(urlList.get(4), conn);
					if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
						result.deletedPrefixRecords.add(prefixRecord);

					prefixRecord = selectPrefixRecord(urlList.get(5), conn);
					if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
						result.deletedPrefixRecords.add(prefixRecord);

					DomainRecord domainRecord2 = new DomainRecord(record);
					String url = urlList.get(1);
					domainRecord2.url = url;
					domainRecord2.tag_block = 1;
					if(insertDomainRecord(domainRecord2, conn))
						result.insertedDomainRecords.add(domainRecord2);
					else {
						result.status = BlockResult.Status.ERROR;
						return result;
					}

					domainRecord2 = new DomainRecord(record);
					url = urlList.get(2);
					domainRecord2.url = url;
					domainRecord2.tag_block = 0;
					if(insertDomainRecord(domainRecord2, conn))
						result.insertedDomainRecords.add(domainRecord2);
					else {
						result.status = BlockResult.Status.ERROR;
						return result;
					}

					domainRecord2 = new DomainRecord(record);
					url = urlList.get(3);
					domainRecord2.url = url;
					domainRecord2.tag_block = 1;
					if(insertDomainRecord(domainRecord2, conn))
						result.insertedDomainRecords.add(domainRecord2);
					else {
						result.status = BlockResult.Status.ERROR;
						return result;
					}

					prefixRecord = new PrefixRecord(record);
					url = urlList.get(4);
					prefixRecord.url = url;
					prefixRecord.tag_block = 1;
					prefixRecord.tag_selfinclude = 0;
					if(insertPrefixRecord(prefixRecord, conn))
						result.insertedPrefixRecords.add(prefixRecord);
					else {
						result.status = BlockResult.Status.ERROR;
						return result;
					}

					prefixRecord = new PrefixRecord(record);
					url = urlList.get(5);
					prefixRecord.url = url;
					prefixRecord.tag_block = 1;
					prefixRecord.tag_selfinclude = 0;
					if(insertPrefixRecord(prefixRecord, conn))
						result.insertedPrefixRecords.add(prefixRecord);
					else {
						result.status = BlockResult.Status.ERROR;
						return result;
					}
				} else if(urlList.size() == 2) {
					DomainRecord domainRecord = null;
					PrefixRecord prefixRecord = null;
					domainRecord = selectDomainRecord(urlList.get(0), conn);
					if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
						result.deletedDomainRecords.add(domainRecord);

					prefixRecord = selectPrefixRecord(urlList.get(1), conn);
					if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
						result.deletedPrefixRecords.add(prefixRecord);

					PrefixRecord prefixRecord2 = new PrefixRecord(record);
					String url = urlList.get(1);
					prefixRecord2.url = url;
					prefixRecord2.tag_block = 1;
					prefixRecord2.tag_selfinclude = 0;
					// Sets info to the value the input record already carries, which may have been
					// replaced by the stored info above.
					prefixRecord2.info = record.info;
					if(insertPrefixRecord(prefixRecord2, conn))
						result.insertedPrefixRecords.add(prefixRecord2);
					else {
						result.status = BlockResult.Status.ERROR;
						return result;
					}
					
				}
			} else {
				// Without reserveHomePage, only the row with exactly this url is replaced, and the
				// other urls from the tuple are left as they are.
				DomainRecord domainRecord = null;
				domainRecord = selectDomainRecord(record.url, conn);
				if(domainRecord != null && deleteDomainRecord(domainRecord, conn))
					result.deletedDomainRecords.add(domainRecord);

				domainRecord = new DomainRecord(record);
				domainRecord.url = record.url;
				domainRecord.tag_block = 1;
				if(insertDomainRecord(domainRecord, conn))
					result.insertedDomainRecords.add(domainRecord);
				else {
					result.status = BlockResult.Status.ERROR;
					return result;
				}
			}
			result.status = BlockResult.Status.SUCCESS;
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			result.status = BlockResult.Status.ERROR;
			return result;
		}
	}
	
	/**
	 * 已存在记录的info是否包含下列任一标签? 是，返回true, 否或无记录，返回false
	 * @param url
	 * @param conn
	 * @return
	 */
	private static boolean not_huilao(String url, Connection conn) {
		// If no matching row exists, the select returns null and reading .info throws; the catch
		// swallows this, so info keeps its initial value and the method returns false, as the doc
		// states.
		String info = "";
		try {
			if(!(url.startsWith("http://")||url.startsWith("https://")))
				info = selectDomainRecord(url, conn).info;
			else
				info = selectPrefixRecord(url, conn).info;
		} catch (Exception e) {
		}
		
		// A stored row whose info column is null also yields false.
		if(info != null){
			// The result is true when info contains any one of these six fixed substrings.
			return info.contains("\ufffd\ufffd\ufffd\ufffd")
					|| info.contains("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04b3")
					|| info.contains("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
					|| info.contains("\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd")
					|| info.contains("\ufffd\ufffd\ufffd\ufffd\ufffd")
					|| info.contains("\ufffd\ufffd\ufffd\u073b\ufffd\ufffd\ufffd");
		}
			
		return false;
	}
	
	/**
	 * @param recordList
	 * @param conn
	 * @return
	 */
	public static List<BlockResult> block_domain_list(List<DomainRecord> recordList, Connection conn) {
		// Records are processed one at a time in input order, and one record's ERROR does not stop
		// the rest, so the results line up with the inputs by index.
		List<BlockResult> resultList = new ArrayList<BlockResult>();
		for(DomainRecord record : recordList) {
			resultList.add(block_domain(record, conn));
		}
		return resultList;
	}

	/**
	 * 前缀表的黑名单添加
	 * 输入：一条前缀记录
	 * 结果：数据库中更新出一条完整的前缀记录
	 * @param record 前缀记录
	 * @param conn
	 * @return
	 */
	public static BlockResult block_prefix(PrefixRecord record, Connection conn) {
		// The outer catch guards every step, while SQL errors are handled by the inner blocks with
		// an ERROR status.
		BlockResult result = new BlockResult(record);
		try {
			// 分流
			if (record.tag_block == 0) {
				result.status = BlockResult.Status.SUCCESS;
				return result;
			}
			
			// 白名单校验
			try {
				// An exact url match in the whitelist stops the method before any delete.
				WhiteRecord whiteRecord = selectWhiteRecord(record.url, conn);
				if (whiteRecord != null) {
					result.conflictingWhiteRecords.add(whiteRecord);
					result.status = BlockResult.Status.IN_WHITE_LIST;
					return result;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				result.status = BlockResult.Status.ERROR;
				return result;
			}
			
			// 删除同名前缀
			PrefixRecord prefixRecord = null;
			try {
				// When a row with this url already exists, its info replaces the caller's info in
				// place. The insert below runs even if the delete did not report exactly one row.
				prefixRecord = selectPrefixRecord(record.url, conn);
				// 如果url已存在, 用原来的info替换
				if (prefixRecord != null) {
					record.info = prefixRecord.info;
					if (deletePrefixRecord(prefixRecord, conn)) {
						result.deletedPrefixRecords.add(prefixRecord);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				result.status = BlockResult.Status.ERROR;
				return result;
			}
			
			// 插入前缀

			prefixRecord = new PrefixRecord(record);
			// The url, tag_block and tag_selfinclude fields are copied from the input, so this row
			// keeps the caller's tag_selfinclude, unlike the prefix rows block_domain generates
			// with 0.
			prefixRecord.url = record.url;
			prefixRecord.tag_block = record.tag_block;
			prefixRecord.tag_selfinclude = record.tag_selfinclude;
			prefixRecord.info = record.info;
			if (insertPrefixRecord(prefixRecord, conn)) {
				result.insertedPrefixRecords.add(prefixRecord);
				result.status = BlockResult.Status.SUCCESS;
				return result;
			} else {
				result.status = BlockResult.Status.ERROR;
				return result;
			}
			
		} catch (Exception e) {
			// Reached only for exceptions other than the SQLExceptions handled above, and the
			// result is returned without a status being assigned here.
			e.printStackTrace();
			return result;
		}
	}
	
	/**
	 * 防开同步的黑名单处理.
	 * @param record
	 * @param conn
	 * @return
	 */
	public static BlockResult fangkai_block_prefix(PrefixRecord record, Connection conn) {
		BlockResult result = new BlockResult(record);
		// The not_huilao check comes first, so a tagged existing row is left untouched even when
		// tag_block is 0.
		if(not_huilao(record.url, conn)){
			result.status = BlockResult.Status.SUCCESS;
			return result;
		}

		PrefixRecord prefixRecord = null;
		// Here tag_block 0 means removal: any row with this url is deleted and SUCCESS returned,
		// whereas block_prefix does nothing for 0.
		if(record.tag_block == 0) {
			try {
				prefixRecord = selectPrefixRecord(record.url, conn);
				if(prefixRecord != null && deletePrefixRecord(prefixRecord, conn))
					result.deletedPrefixRecords.add(prefixRecord);
			} catch (SQLException e) {
				e.printStackTrace();
				result.status = BlockResult.Status.ERROR;
				return result;
			}
			result.status = BlockResult.Status.SUCCESS;
			return result;
		}


		try {
			prefixRecord = selectPrefixRecord(record.url, conn);
			if (prefixRecord != null) {
				// The stored info and user carry over into the new row through this in-place
				// change to the caller's record.
				record.info = prefixRecord.info;
				record.user = prefixRecord.user;
				if(deletePrefixRecord(prefixRecord, conn))
					result.deletedPrefixRecords.add(prefixRecord);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result.status = BlockResult.Status.ERROR;
			return result;
		}

		// 插入前缀
		prefixRecord = new PrefixRecord(record);
		// info is not assigned here, so the row carries whatever the constructor takes from
		// record, which already holds the inherited value.
		prefixRecord.url = record.url;
		prefixRecord.tag_block = record.tag_block;
		prefixRecord.tag_selfinclude = record.tag_selfinclude;
		if(insertPrefixRecord(prefixRecord, conn)) {
			result.insertedPrefixRecords.add(prefixRecord);
			result.status = BlockResult.Status.SUCCESS;
			return result;
		}
		result.status = BlockResult.Status.ERROR;
		return result;

	}
	
	
	/**
	 * @param recordList
	 * @param conn
	 * @return
	 */
	public static List<BlockResult> block_prefix_list(List<PrefixRecord> recordList, Connection conn) {
		// Works like block_domain_list, with one BlockResult per record in input order.
		List<BlockResult> resultList = new ArrayList<BlockResult>();
		for(PrefixRecord record : recordList) {
			resultList.add(block_prefix(record, conn));
		}
		return resultList;
	}
	
	/**
	 * 按记录类型分别处理前缀和域名记录
	 * @param recordList
	 * @param conn
	 * @return
	 */
	public static List<BlockResult> block_object_list(List<? extends Object> recordList , Connection conn) {
		List<BlockResult> resultList = new ArrayList<BlockResult>();
		for(Object record : recordList) {
			// PrefixRecord is tested first. Elements of neither type are skipped without a result,
			// so the returned list can be shorter than the input and indices may not line up.
			if(record instanceof PrefixRecord)
				resultList.add(block_prefix((PrefixRecord)record, conn));
			else if(record instanceof DomainRecord)
				resultList.add(block_domain((DomainRecord)record, conn));
		}
		return resultList;
	}
	
	/**
	 * Opens a connection, blocks one sample prefix record, prints the result and closes the
	 * connection; an exception before the close leaves it open.
	 */
	public static void main(String[] args) throws SQLException {
		Connection conn = openMysql();
		
		// The arguments are the url, then tag_block 1, tag_selfinclude 0, then info and user, as
		// passed to the constructor.
		PrefixRecord precord = new PrefixRecord("http://www.sample-site.example/s/a.html'", 1, 0, "\ufffd\ufffd\ufffd\ufffd", "operator@corp.example");
		
		System.out.println(block_prefix(precord, conn));

		conn.close();
	}
}
