/*
 * Drives the UMIS marking tools against two database connections. MySQLConnect reaches the marking
 * tables such as marked_data, unmark_data, wait_marked and the spam_mark_info and spam_unmark_info
 * summaries. MySQLConnection reaches the block tables tb_domain, tb_prefix, tb_protective_white
 * and tb_low_weight. A test seeds rows with UmisDb.exec, calls a tool's main or a static method,
 * and reads results back with UmisDb.rows as pipe-separated lines, one per row. Some tests add
 * triggers that raise an error to make a statement fail, and drop them in finally. The properties
 * file for SubmitToUmis is written to the working folder and deleted afterwards.
 */
package com.evrovan.antispam.umis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.umis.servlet.MySQLConnect;
import com.evrovan.antispam.umis.servlet.MySQLConnection;

/** The marking tools against the local MariaDB (skipped without it). */
public class UmisJointTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before every test. The expected row lists assume each test starts from the state
        // this leaves.
        UmisDb.setUp();
    }

    /**
     * Shared column list for seeding marked_data; the tests append value tuples in this order.
     */
    private static final String MARKED = "insert into marked_data(id,url,type,source,sogouCl,baiduCl,submitTime,markTime,"
            + "markPerson,markResult,jointState) values ";

    @Test
    public void manualUmisJointBlocksMarkedUrlsAndSummarizesTheDay() throws Exception {
        // Four marked rows with jointState 2 and different markResult values, plus one unmarked
        // srcA row. Row 4 comes from srcB, so it stays out of the srcA summary.
        UmisDb.exec(MySQLConnect.ConnectMySQL(), MARKED
                + "(1,'spam1.com','t','srcA',10,5,'2026-12-01 10:00:00','2026-12-02 09:00:00','ann',1,2),"
                + "(2,'http://www.spam2.com/dir/','t','srcA',3,2,'2026-12-01 11:00:00','2026-12-02 09:30:00','ann',4,2),"
                + "(3,'white.com','t','srcA',1,1,'2026-12-01 12:00:00','2026-12-02 10:00:00','bob',1,2),"
                + "(4,'http://hit.com/x','t','srcB',7,4,'2026-12-01 12:00:00','2026-12-02 10:00:00','bob',5,2)",
                "insert into unmark_data(url,type,source,sogouCl,baiduCl,submitTime,state) values "
                + "('http://u1.com/','t','srcA',2,3,'2026-12-01 13:00:00',-1)");
        UmisDb.exec(MySQLConnection.ConnectMySQL(),
                "insert into tb_protective_white(url,type,user,sub_date,info) values ('white.com','1','w','2026-01-01','ad_white')",
                "insert into tb_domain(url,tag_block,user,sub_date,info) values ('www.spam1.com',1,'old','2026-01-01','x')");
        File in = tmp.newFile("joint.txt");
        // Each line is an action, two filler fields and a marked_data id: join for ids 1 to 3 and
        // hit for id 4.
        Files.write(in.toPath(), "join\tx\tx\t1\njoin\tx\tx\t2\njoin\tx\tx\t3\nhit\tx\tx\t4\n".getBytes());

        ManualUmisJoint.main(new String[] { in.getPath() });

        // spam1.com replaces the www record; the prefix is blocked without itself; white.com stays out
        assertEquals("spam1.com|1|ann|srcA\n",
                UmisDb.rows(MySQLConnection.ConnectMySQL(), "select url,tag_block,user,info from tb_domain"));
        assertEquals("http://www.spam2.com/dir/|1|0\n",
                UmisDb.rows(MySQLConnection.ConnectMySQL(), "select url,tag_block,tag_selfinclude from tb_prefix"));
        // Every handled row goes to jointState 0. Row 3 records white.com; in hitWhite, and the
        // hit row 4 gets hitHuilao 1.
        assertEquals("1|0|0|null\n2|0|0|null\n3|0|0|white.com;\n4|0|1|null\n", UmisDb.rows(MySQLConnect.ConnectMySQL(),
                "select id,jointState,hitHuilao,hitWhite from marked_data order by id"));
        assertEquals("1\n", UmisDb.rows(MySQLConnect.ConnectMySQL(), "select whiteState from marked_data where id = 3"));
        // the hit row is handed back to unmark_data as unmarked
        assertEquals("http://hit.com/x|7|4|-1\n", UmisDb.rows(MySQLConnect.ConnectMySQL(),
                "select url,sogouCl,baiduCl,state from unmark_data where url like '%hit%'"));
        // srcA's day: 3 marked + 1 unmarked, pv 5+2+1+3, fengjin 2 (pv 6), fengjinliushou 1 (pv 2)
        assertEquals("srcA|2026-12-01|4|11|1|3|2|6|1|2|look\n", UmisDb.rows(MySQLConnect.ConnectMySQL(),
                "select source,submitTime,totalNum,totalPv,unmarkNum,unmarkPv,fengjinNum,fengjinPv,"
                + "fengjinliushouNum,fengjinliushouPv,jointState from spam_mark_info where source = 'srcA'"));
    }

    @Test
    public void manualUmisJointRetriesEachRecordAfterADatabaseError() throws Exception {
        // The trigger makes each id's first update fail: it records the id in fail_once and raises
        // an error, and the next update of that id finds the record and passes. fail_once is
        // MyISAM, which is not transactional, so the recorded id stays even though the failing
        // update is undone.
        UmisDb.exec(MySQLConnect.ConnectMySQL(), MARKED
                + "(1,'spam1.com','t','srcA',10,5,'2026-12-01 10:00:00','2026-12-02 09:00:00','ann',1,2),"
                + "(2,'spam2.com','t','srcA',3,2,'2026-12-01 11:00:00','2026-12-02 09:30:00','ann',1,2)",
                // the first update of each row fails once, as a dropped connection would
                "drop trigger if exists fail_once", "drop table if exists fail_once",
                "create table fail_once (n int) engine=MyISAM",
                "create trigger fail_once before update on marked_data for each row begin "
                + "if not exists (select 1 from fail_once where n = old.id) then insert into fail_once values (old.id); "
                + "signal sqlstate '45000' set message_text = 'transient'; end if; end");
        File in = tmp.newFile("joint.txt");
        Files.write(in.toPath(), "join\tx\tx\t1\njoin\tx\tx\t2\n".getBytes());
        try {
            ManualUmisJoint.main(new String[] { in.getPath() });
        } finally {
            // Dropped in finally, so the trigger cannot fail updates in later tests even when main
            // throws.
            UmisDb.exec(MySQLConnect.ConnectMySQL(), "drop trigger fail_once", "drop table fail_once");
        }

        // Both rows reach jointState 0, so each record's update ran again after its first failure.
        assertEquals("1|0\n2|0\n", UmisDb.rows(MySQLConnect.ConnectMySQL(),
                "select id,jointState from marked_data order by id"));
    }

    @Test
    public void filterDataStartsANewBatchAfterAHundredRows() throws Exception {
        StringBuilder sql = new StringBuilder("insert into unmark_data(url,type,source,sogouCl,baiduCl,submitTime) values ");
        // 102 rows with sogouCl 0 and baiduCl counting down from 1000 to 899, more than one batch
        // can hold.
        for (int i = 0; i < 102; i++) {
            sql.append(i > 0 ? "," : "").append("('http://u").append(i).append(".com/','t','srcA',0,")
                    .append(1000 - i).append(",'2026-12-01')");
        }
        // One more row, with sogouCl 3 and baiduCl 1. It ends with isFilter -1 and joins no batch,
        // while the other 102 get isFilter 1.
        UmisDb.exec(MySQLConnect.ConnectMySQL(), sql.toString(),
                "insert into unmark_data(url,type,source,sogouCl,baiduCl,submitTime) values ('http://low.com/','t','srcA',3,1,'2026-12-01')");

        FilterData.main(new String[0]);

        // currDate is a static field set by FilterData.main. Batch ids start with the day in
        // parentheses and end in _01, _02 and so on: the first batch fills at 100 rows and the
        // remaining 2 go to the second.
        String day = FilterData.currDate;
        assertEquals("(" + day + ")???_01|100\n(" + day + ")???_02|2\n", UmisDb.rows(MySQLConnect.ConnectMySQL(),
                "select batchId,count(*) from wait_marked group by batchId order by batchId"));
        assertEquals("-1|1\n1|102\n", UmisDb.rows(MySQLConnect.ConnectMySQL(),
                "select isFilter,count(*) from unmark_data group by isFilter order by isFilter"));
    }

    @Test
    public void computerMarkInfoRecomputesTheDaysSummary() throws Exception {
        // Row 1 has markResult 3 and jointState 1. Row 2 has markResult 6, jointState 0 and the
        // later markTime. The stored summary with totalNum 99 is replaced by recomputed figures.
        UmisDb.exec(MySQLConnect.ConnectMySQL(), MARKED
                + "(1,'a.com','t','srcA',1,5,'2026-12-01 10:00:00','2026-12-02 09:00:00','ann',3,1),"
                + "(2,'b.com','t','srcA',1,7,'2026-12-01 11:00:00','2026-12-03 09:00:00','ann',6,0)",
                "insert into unmark_data(url,type,source,sogouCl,baiduCl,submitTime,state) values "
                + "('http://u1.com/','t','srcA',2,3,'2026-12-01 13:00:00',5)",
                "insert into spam_mark_info(source,submitTime,totalNum) values ('srcA','2026-12-01',99)");

        ComputerMarkInfo.main(new String[0]);

        // Three rows in all, with pv 5 + 7 + 3 = 15. Each category pair holds one row and its pv,
        // and the latest markTime of the day is kept as maxmarkTime.
        assertEquals("3|15|0|1|5|1|3|1|7|joint|2026-12-03 09:00:00\n", UmisDb.rows(MySQLConnect.ConnectMySQL(),
                "select totalNum,totalPv,unmarkNum,beiheiNum,beiheiPv,haozhanNum,haozhanPv,sehaoNum,sehaoPv,"
                + "jointState,cast(maxmarkTime as char) from spam_mark_info"));
    }

    @Test
    public void computerUnmarkInfoUpdatesAndDropsSummaries() throws Exception {
        // srcA has two unmarked rows for the day, with states -1 and 1. The summary for gone has
        // no rows behind it.
        UmisDb.exec(MySQLConnect.ConnectMySQL(),
                "insert into unmark_data(url,type,source,sogouCl,baiduCl,submitTime,state) values "
                + "('http://u1.com/','t','srcA',2,3,'2026-12-01 13:00:00',-1),('http://u2.com/','t','srcA',5,1,'2026-12-01 14:00:00',1)",
                "insert into spam_unmark_info(source,submitTime,totalNum) values ('srcA','2026-12-01',9),('gone','2026-11-30',4)");

        ComputerUnmarkInfo.main(new String[0]);

        // Only srcA's summary remains: 2 rows, 1 of them unmarked, with sums 2 + 5 = 7 and 3 + 1 =
        // 4. The gone summary is removed.
        assertEquals("srcA|2026-12-01|2|1|7|4\n", UmisDb.rows(MySQLConnect.ConnectMySQL(),
                "select source,submitTime,totalNum,unmarkNum,sogouCl,baiduCl from spam_unmark_info"));
    }

    @Test
    public void computerUnmarkInfoReportsAFailedUpdate() throws Exception {
        // the day's sogou sum is past the range of spam_unmark_info.sogouCl, so the update fails
        UmisDb.exec(MySQLConnect.ConnectMySQL(),
                "insert into unmark_data(url,type,source,sogouCl,baiduCl,submitTime,state) values "
                + "('http://u1.com/','t','srcA',2000000000,3,'2026-12-01 13:00:00',-1),"
                + "('http://u2.com/','t','srcA',2000000000,1,'2026-12-01 14:00:00',1)",
                "insert into spam_unmark_info(source,submitTime,totalNum) values ('srcA','2026-12-01',9)");

        // The two values of 2000000000 sum to 4000000000. UpdateTable returns 0, and the stored
        // totalNum 9 is left as it was.
        assertEquals(0, ComputerUnmarkInfo.UpdateTable("srcA", "2026-12-01"));
        assertEquals("9\n", UmisDb.rows(MySQLConnect.ConnectMySQL(), "select totalNum from spam_unmark_info"));
    }

    @Test
    public void computerMarkInfoReportsAFailedInsert() throws Exception {
        // The trigger refuses every insert into spam_mark_info. No summary row exists for srcA's
        // day, so UpdateTable's insert fails and it returns 0.
        UmisDb.exec(MySQLConnect.ConnectMySQL(), MARKED
                + "(1,'spam1.com','t','srcA',10,5,'2026-12-01 10:00:00','2026-12-02 09:00:00','ann',1,2)",
                "create trigger fail_insert before insert on spam_mark_info for each row "
                + "signal sqlstate '45000' set message_text = 'refused'");
        try {
            assertEquals(0, ComputerMarkInfo.UpdateTable("srcA", "2026-12-01"));
        } finally {
            UmisDb.exec(MySQLConnect.ConnectMySQL(), "drop trigger fail_insert");
        }
    }

    @Test
    public void submitToUmisInsertsThenUpdatesByUrl() throws Exception {
        File in = tmp.newFile("low.txt");
        // A prefix URL and a bare domain, six tab fields each. The third field sets the months
        // between start_time and end_time.
        Files.write(in.toPath(), "http://www.low.com/a/\t3\t2\tdetail1\t1\tann\nlow2.com\t2\t1\td2\t2\tbob\n".getBytes());
        // The properties file is written under this name in the working folder and deleted in
        // finally. table names tb_low_weight as the target.
        File props = new File("something.properties");
        Files.write(props.toPath(), ("server=127.0.0.1\ndatabase=ubs_spider\nusername=pdm_antispam\n"
                + "password=YOUR_DB_PASSWORD\ntable=tb_low_weight\n").getBytes());
        try {
            SubmitToUmis.main(new String[] { in.getPath() });
            // The second run carries low2.com alone with new values. These replace its record
            // instead of adding a row.
            Files.write(in.toPath(), "low2.com\t5\t1\td3\t2\tcat\n".getBytes());
            SubmitToUmis.main(new String[] { in.getPath() });
        } finally {
            props.delete();
        }
        // The last column counts months between start and end: 2 for the prefix and 1 for low2.com
        // after its update, each taken from the third field.
        assertEquals("http://www.low.com/a/|3|ann|prefix|2\nlow2.com|5|cat|domain|1\n",
                UmisDb.rows(MySQLConnection.ConnectMySQL(), "select url,lowweight,user,type,"
                        + "timestampdiff(MONTH,start_time,end_time) from tb_low_weight order by id"));
    }

    @Test
    public void blockDomainWithHomePageKeepsTheWwwHost() throws Exception {
        Connection conn = MySQLConnection.ConnectMySQL();
        try {
            // Setting reserveHomePage to true is the case under test.
            DomainRecord record = new DomainRecord("spam.com", 1, "it's spam", "u");
            record.reserveHomePage = true;
            BlockResult result = UmisOperations.block_domain(record, conn);
            assertEquals(BlockResult.Status.SUCCESS, result.status);
        } finally {
            conn.close();
        }
        assertEquals(".spam.com|1|it's spam\nwww.spam.com|0|it's spam\n.www.spam.com|1|it's spam\n",
                UmisDb.rows(MySQLConnection.ConnectMySQL(), "select url,tag_block,info from tb_domain order by id"));
        assertEquals("http://www.spam.com/|0\nhttp://spam.com/|0\n",
                UmisDb.rows(MySQLConnection.ConnectMySQL(), "select url,tag_selfinclude from tb_prefix order by id"));
    }

    @Test
    public void umisOperationsMainBlocksItsPrefixOnTheSetHost() throws Exception {
        // main takes no arguments and leaves exactly one tb_prefix row, with tag_block 1 and
        // tag_selfinclude 0.
        UmisOperations.main(new String[0]);
        assertEquals("http://www.sample-site.example/s/a.html'|1|0\n", UmisDb.rows(MySQLConnection.ConnectMySQL(),
                "select url,tag_block,tag_selfinclude from tb_prefix"));
    }
}
