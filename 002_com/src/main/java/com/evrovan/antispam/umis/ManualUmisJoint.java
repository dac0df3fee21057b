/*
 * Reads a tab-separated file of marked-record ids and applies each id either by copying the row
 * into unmark_data or by turning it into a domain or prefix block rule. Lines tagged "hit" are
 * copied and flagged right away. Every other id is loaded into a JointData list and then passed to
 * UmisOperations on a second connection. Each BlockResult updates the NEW, REPEAT or HIT WHITE
 * counters, and the row's jointState is then reset. After that, the source/date statistics
 * captured before processing are refreshed, and main runs FilterData.transBatch under SOURCE.
 */
package com.evrovan.antispam.umis;

import com.evrovan.antispam.umis.servlet.MySQLConnect;
import com.evrovan.antispam.umis.servlet.MySQLConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManualUmisJoint {
    /**
     * Source label written into unmark_data through toLatin1 and passed to FilterData.transBatch
     * and ComputerUnmarkInfo; it is used as an opaque constant here.
     */
    public static String SOURCE = "\ufffd\ufffd\ufffd\u043b\ufffd\ufffd\ufffd";
    /**
     * Accumulates the summary line printed at the end of umisJoint; being static, it would grow if
     * umisJoint ran twice in one JVM.
     */
    private static String content = "";
    private static BufferedReader reader;

    /**
     * Expects exactly one argument, the input file path; any other count prints usage and exits
     * with status 1.
     */
    public static void main(String[] args) {
        String fileName = "";
        if (args.length != 1) {
            System.out.println("Usage:#<fileName>");
            System.exit(1);
        }
        Connection conn = null;
        fileName = args[0];
        try {
            // umisJoint catches all of its own exceptions, so transBatch still runs after a partly
            // failed import.
            umisJoint(fileName);
            conn = MySQLConnect.ConnectMySQL();
            FilterData.transBatch(SOURCE, conn);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If ConnectMySQL threw, conn is still null here, and the resulting exception is
                // swallowed by the empty catch.
                conn.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Collects one "source\tdate" entry per distinct source and submit day among rows still
     * pending (jointState 2) with baiduCl above zero. For example, rows of source A submitted on
     * day D yield the single entry "A\tD". umisJoint calls this before processing because
     * processing sets jointState to 0 and would hide these rows.
     */
    private static ArrayList<String> getBatchNo() {
        ArrayList<String> list = new ArrayList<String>();
        Connection conn = null;
        Statement statement = null;
        ResultSet rset = null;
        try {
            conn = MySQLConnect.ConnectMySQL();
            statement = conn.createStatement();
            String selectSql = "select source,date(submitTime) from marked_data where jointState = 2 and baiduCl > 0 group by source, date(submitTime)";
            rset = statement.executeQuery(selectSql);
            while (rset.next()) {
                String source = rset.getString("source");
                String subTime = rset.getString("date(submitTime)");
                list.add(source + "\t" + subTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes in reverse order of opening; a null member, from a failed connect or
                // query, makes the later closes be skipped inside the swallowed catch.
                rset.close();
                statement.close();
                conn.close();
            } catch (Exception e) {

            }
        }
        return list;
    }

    /**
     * Encodes to GBK bytes and reads each byte back as one ISO-8859-1 char, so a two-byte GBK
     * character becomes two Latin-1 chars; getData and transfer undo this with the opposite pair.
     * String.valueOf turns a null argument into the text "null".
     */
    private static String toLatin1(String value) throws UnsupportedEncodingException {
        return new String(String.valueOf(value).getBytes("GBK"), "ISO8859-1");
    }

    /**
     * Loads one marked_data row by id into a JointData, or returns null when no row matches or the
     * query fails. The caller skips null results.
     */
    private static JointData getData(String sqlId, Connection conn) {
        JointData data = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        String sql = "select * from marked_data where id = ?";
        try {
            statement = conn.prepareStatement(sql);
            statement.setString(1, sqlId);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                // The id column is read as a string and parsed, so a non-numeric value throws and
                // is caught below, giving null.
                int id = Integer.parseInt(resultSet.getString("id"));
                // Reverses the Latin-1 storage trick so source and url come back as GBK-decoded
                // text.
                String source = new String(resultSet.getString("source").getBytes("ISO-8859-1"), "GBK");
                String url = new String(resultSet.getString("url").getBytes("ISO8859-1"), "GBK");
                String type = resultSet.getString("type");
                String markPerson = resultSet.getString("markPerson");
                String markResult = resultSet.getString("markResult");
                // Result code 3 is folded into 4, so umisJoint handles both as "block but keep the
                // home page" for domains, or prefix flag 0 for URLs.
                if (markResult.equals("3")) {
                    markResult = "4";
                }
                data = new JointData(id, source, url, type, markResult, markPerson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                resultSet.close();
                statement.close();
            } catch (Exception e) {

            }
        }
        return data;
    }

    /**
     * Marks a "hit" row with hitHuilao 1 and jointState 0 so it no longer counts as pending; any
     * failure is ignored without a trace.
     */
    private static void updateHit(String id, Connection conn) {
        PreparedStatement statement = null;
        try {
            String sql = "update marked_data set hitHuilao = 1, jointState = 0 where id = ?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, id);
            statement.executeUpdate();
        } catch (Exception e) {
        } finally {
            try {
                statement.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Copies a marked_data row into unmark_data under SOURCE with the current time as submitTime.
     * The row's original source, submit time, mark time, marker and result are packed into note.
     */
    private static void transfer(String id, Connection conn) {
        PreparedStatement statement = null;
        PreparedStatement upsStatement = null;
        ResultSet rset = null;

        try {
            String sql = "select * from marked_data where id = ?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, id);
            upsStatement = conn.prepareStatement(
                    "insert into unmark_data(url,type,source,sogouCl,baiduCl,sampleUrl,sampleTitle,submitTime,note) values (?,?,?,?,?,?,?,?,?)");
            rset = statement.executeQuery();
            while (rset.next()) {
                String url = rset.getString("url");
                String type = rset.getString("type");
                String sogouCl = rset.getString("sogouCl");
                String baiduCl = rset.getString("baiduCl");
                String sampleUrl = rset.getString("sampleUrl");
                String sampleTitle = rset.getString("sampleTitle");
                if (sampleTitle != null) {
                    // Only sampleTitle is decoded from its Latin-1 form before toLatin1 re-encodes
                    // it; null is kept so the decode is skipped.
                    sampleTitle = new String(sampleTitle.getBytes("ISO8859-1"), "GBK");
                }
                // Current time as yyyy-MM-dd HH:mm:ss, the same value passed into the format for
                // every field.
                String currDatetime = String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", System.currentTimeMillis());
                StringBuilder noteBuilder = new StringBuilder();
                noteBuilder
                        .append("sou:" + new String(rset.getString("source").getBytes("ISO8859-1"), "GBK") + " ");
                noteBuilder.append("sub:" + rset.getString("submitTime") + " ");
                noteBuilder.append("mti:" + rset.getString("markTime") + " ");
                noteBuilder.append("mpe:" + rset.getString("markPerson") + " ");
                noteBuilder.append("sta:" + rset.getString("markResult"));
                upsStatement.setString(1, toLatin1(url));
                upsStatement.setString(2, toLatin1(type));
                upsStatement.setString(3, toLatin1(SOURCE));
                upsStatement.setString(4, toLatin1(sogouCl));
                upsStatement.setString(5, toLatin1(baiduCl));
                upsStatement.setString(6, toLatin1(sampleUrl));
                upsStatement.setString(7, toLatin1(sampleTitle));
                upsStatement.setString(8, toLatin1(currDatetime));
                upsStatement.setString(9, toLatin1(noteBuilder.toString()));
                upsStatement.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                statement.close();
                upsStatement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the whole import in two passes. The first pass reads the file and sorts ids into
     * immediate transfers or a JointData list. The second pass applies the list to the block
     * rules, retrying once per record. Summary counts are printed in finally, and the statistics
     * tables are then refreshed even if the second pass failed.
     */
    private static void umisJoint(String fileName) {
        try {
            // Captured before any row is changed, because the loop below resets jointState to 0
            // for every processed id.
            ArrayList<String> batchNoList = getBatchNo();
            File file = new File(fileName);
            reader = new BufferedReader(new FileReader(file));
            Connection conn = null;
            Connection whiteconn = null;
            Statement statement = null;
            ArrayList<JointData> list = new ArrayList<JointData>();
            int totalNum = 0;
            int newNum = 0;
            int coverNum = 0;
            int whiteNum = 0;
            try {
                conn = MySQLConnect.ConnectMySQL();
                String line = reader.readLine();
                while (line != null) {
                    try {
                        // The id is the fourth tab field and the first field selects the path; a
                        // line with fewer than four fields throws here and only that line is
                        // skipped.
                        String[] arr = line.split("\t");
                        String id = arr[3];
                        if (arr[0].equals("hit")) {
                            // The row is copied first and flagged second, so the copy reads the
                            // row as it was marked.
                            transfer(id, conn);
                            updateHit(id, conn);
                            // The next line is read here because continue skips the readLine at
                            // the bottom of the loop.
                            line = reader.readLine();
                            continue;
                        }

                        JointData data = getData(id, conn);
                        if (data != null) {
                            list.add(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    line = reader.readLine();
                }
                // Block operations and white-list checks go through this second connection, while
                // marked_data updates stay on conn.
                whiteconn = MySQLConnection.ConnectMySQL();
                statement = conn.createStatement();
                UmisUtils uu = new UmisUtils();
                System.out.println("LIST LENGTH\ufffd\ufffd" + list.size());
                int errNum = 0;
                for (int index = 0; index < list.size(); index++) {
                    totalNum++;
                    JointData data = list.get(index);
                    int id = data.getId();
                    String sou = data.getSource();
                    String url = data.getUrl();
                    String type = data.getType();

                    String markPerson = data.getMarkPerson();
                    String mark_result = data.getMarkResult();
                    try {
                        // Starts with a result for the type whose status is checked for null
                        // below; result codes not matched below, and code 7 for a value isDomain
                        // rejects, keep it unchanged.
                        BlockResult block_result = new BlockResult(type);
                        if (!url.startsWith("http://"))// Domain
                        {
                            if (mark_result.equals("1")) {
                                DomainRecord drecord = new DomainRecord(url.replaceAll("'", "\\'"), 1, sou,
                                        markPerson);
                                block_result = UmisOperations.block_domain(drecord, whiteconn);
                            } else if (mark_result.equals("4")) {
                                DomainRecord drecord = new DomainRecord(url.replaceAll("'", "\\'"), 1, sou,
                                        markPerson);
                                drecord.reserveHomePage = true;
                                block_result = UmisOperations.block_domain(drecord, whiteconn);
                            } else if (mark_result.equals("7")) {
                                if (!uu.isDomain(url)) {
                                } else {
                                    DomainRecord drecord = new DomainRecord(url, 1, sou, markPerson);
                                    block_result = UmisOperations.block_domain_remain_www(drecord, whiteconn);
                                }
                            }
                        } else {// Prefix
                            if (mark_result.equals("1")) {
                                PrefixRecord precord = new PrefixRecord(url.replaceAll("'", "\\'"), 1, 1, sou,
                                        markPerson);
                                block_result = UmisOperations.block_prefix(precord, whiteconn);
                            } else if (mark_result.equals("4")) {
                                // The third argument is 1 for code 1 and 0 for code 4; this is the
                                // only difference between the two prefix cases.
                                PrefixRecord precord = new PrefixRecord(url.replaceAll("'", "\\'"), 1, 0, sou,
                                        markPerson);
                                block_result = UmisOperations.block_prefix(precord, whiteconn);
                            }
                        }

                        if (block_result.status != null) {
                            if (block_result.status == BlockResult.Status.SUCCESS) {
                                // A success that replaced existing domain or prefix records counts
                                // as REPEAT in the summary; one that replaced nothing counts as
                                // NEW.
                                if (block_result.deletedDomainRecords.size() == 0
                                        && block_result.deletedPrefixRecords.size() == 0) {
                                    newNum++;
                                } else {
                                    coverNum++;
                                }
                            } else if (block_result.status == BlockResult.Status.IN_WHITE_LIST) {
                                whiteNum++;
                                List<WhiteRecord> white_record_list = block_result.conflictingWhiteRecords;
                                boolean isAdwhite = false;
                                String white_string = "";
                                for (int i = 0; i < white_record_list.size(); i++) {
                                    // Conflicting white-list urls are joined with a trailing ';',
                                    // so two records a and b give "a;b;".
                                    white_string += white_record_list.get(i).url + ";";
                                    if (white_record_list.get(i).isAdWhite()) {
                                        isAdwhite = true;
                                    }
                                }
                                // The update matches by url, not id, so every marked row with the
                                // same url gets the white-list info; whiteState is 1 if any
                                // conflict is ad-white, otherwise 2.
                                String insertStr = "update marked_data set hitWhite=?,whiteState = ? where url = ?";
                                PreparedStatement whiteStatement = conn.prepareStatement(insertStr);
                                try {
                                    whiteStatement.setString(1, white_string);
                                    whiteStatement.setInt(2, isAdwhite ? 1 : 2);
                                    whiteStatement.setString(3, url);
                                    whiteStatement.executeUpdate();
                                } finally {
                                    whiteStatement.close();
                                }
                            }

                        }
                        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff; the row is
                        // closed with jointState 0 whatever the block outcome was.
                        String subTime = new Timestamp(new java.util.Date().getTime()).toString();
                        String updateStr = "update marked_data set subTime='" + subTime + "', jointState = 0 where id = " + id ;
                        statement.execute(updateStr);
                        // Reset on success so the retry budget below applies to each record
                        // separately.
                        errNum = 0;
                    } catch (Exception e) {
                        System.out.println("ERR----->" + url + "	id:	" + id);
                        errNum++;
                        e.printStackTrace();
                        if (errNum > 1) {
                            String deleteStr = "delete from marked_data where id='" + id + "'";
                            statement.execute(deleteStr);
                            errNum = 0;
                            continue;
                        } else {
                            // reconnect once and retry the same record
                            statement.close();
                            // If reconnecting throws, the exception leaves the loop for the outer
                            // catch, and the remaining records are not processed.
                            whiteconn.close();
                            conn.close();
                            whiteconn = MySQLConnection.ConnectMySQL();
                            conn = MySQLConnect.ConnectMySQL();
                            statement = conn.createStatement();
                            index--;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Tab-separated counters appended to the static content and printed even when
                // processing stopped early.
                content = content + "TOTAL:" + totalNum + "	REPEAT:" + coverNum + "	NEW:" + newNum
                        + "	HIT WHITE:" + whiteNum;
                System.out.println(content);
                try {
                    statement.close();
                    whiteconn.close();
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Refreshes statistics only for the source/date pairs captured before processing;
            // entries that do not split into exactly two fields are skipped.
            for (String line : batchNoList) {
                String[] arr = line.split("\t");
                if (arr.length == 2) {
                    String source = arr[0];
                    String subTime = arr[1];
                    ComputerMarkInfo.UpdateTable(source, subTime);
                }
            }
            // SOURCE gets the same GBK-to-Latin-1 conversion as toLatin1, paired with today's date
            // as yyyy-MM-dd for the unmark statistics.
            ComputerUnmarkInfo.UpdateTable(new String(SOURCE.getBytes("GBK"), "ISO8859-1"),
                    String.format("%1$tY-%1$tm-%1$td", System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
