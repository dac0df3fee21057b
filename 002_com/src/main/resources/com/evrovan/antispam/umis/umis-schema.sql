-- Schema the umis tools read and write (MariaDB/MySQL). Load with: mariadb < umis-schema.sql
-- utf8mb4: most tools store GBK bytes as ISO8859-1 text (new String(s.getBytes("GBK"), "ISO8859-1")), the
-- record classes also write other characters (DomainRecord/PrefixRecord extra_attr).
--   umis:       marking data (umis.servlet.MySQLConnect): FilterData, ComputerMarkInfo, ComputerUnmarkInfo, ManualUmisJoint, UmisUtils
--   ubs_spider: block lists (umis.servlet.MySQLConnection, UmisOperations.openMysql): UmisOperations, ManualUmisJoint;
--               tb_low_weight is the table SubmitToUmis names in something.properties
CREATE DATABASE IF NOT EXISTS umis DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS ubs_spider DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'pdm_antispam'@'%' IDENTIFIED BY 'YOUR_DB_PASSWORD';
CREATE USER IF NOT EXISTS 'pdm_antispam'@'localhost' IDENTIFIED BY 'YOUR_DB_PASSWORD';
GRANT ALL ON umis.* TO 'pdm_antispam'@'%';
GRANT ALL ON ubs_spider.* TO 'pdm_antispam'@'%';
GRANT ALL ON umis.* TO 'pdm_antispam'@'localhost';
GRANT ALL ON ubs_spider.* TO 'pdm_antispam'@'localhost';

USE umis;
-- urls submitted for marking; state -1 = not marked yet, else the mark (1 fengjin, 3 beihei, 4 fengjinliushou, 5 haozhan, 6 sehao)
CREATE TABLE IF NOT EXISTS unmark_data (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  url VARCHAR(1024),
  type VARCHAR(64),
  source VARCHAR(255),
  sogouCl INT DEFAULT 0,
  baiduCl INT DEFAULT 0,
  sampleUrl VARCHAR(1024),
  sampleTitle VARCHAR(1024),
  submitTime DATETIME,
  markTime DATETIME,
  state INT DEFAULT -1,
  isFilter INT DEFAULT -1,
  note TEXT
);
-- marked urls; markResult as unmark_data.state; jointState 0 joined, 1 not joined, 2 waiting to join
CREATE TABLE IF NOT EXISTS marked_data (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  url VARCHAR(1024),
  type VARCHAR(64),
  source VARCHAR(255),
  sogouCl INT DEFAULT 0,
  baiduCl INT DEFAULT 0,
  sampleUrl VARCHAR(1024),
  sampleTitle VARCHAR(1024),
  submitTime DATETIME,
  markTime DATETIME,
  markPerson VARCHAR(64),
  markResult INT,
  jointState INT DEFAULT 1,
  subTime DATETIME,
  hitHuilao INT DEFAULT 0,
  hitWhite TEXT,
  whiteState INT DEFAULT 0,
  note TEXT
);
-- marking batches built by FilterData; id is the unmark_data id; isGet -1 = batch not taken yet
CREATE TABLE IF NOT EXISTS wait_marked (
  batchId VARCHAR(255),
  batchSubtime DATE,
  id INT,
  url VARCHAR(1024),
  type VARCHAR(64),
  source VARCHAR(255),
  sogouCl INT DEFAULT 0,
  baiduCl INT DEFAULT 0,
  sampleUrl VARCHAR(1024),
  sampleTitle VARCHAR(1024),
  submitTime DATETIME,
  state INT DEFAULT -1,
  isGet INT DEFAULT -1,
  note TEXT
);
-- per source and day summaries
CREATE TABLE IF NOT EXISTS spam_mark_info (
  source VARCHAR(255),
  submitTime DATE,
  totalNum INT, totalPv INT, unmarkNum INT, unmarkPv INT, fengjinNum INT, fengjinPv INT,
  fengjinliushouNum INT, fengjinliushouPv INT, beiheiNum INT, beiheiPv INT,
  haozhanNum INT, haozhanPv INT, sehaoNum INT, sehaoPv INT,
  jointState VARCHAR(16),
  maxmarkTime DATETIME
);
CREATE TABLE IF NOT EXISTS spam_unmark_info (
  source VARCHAR(255),
  submitTime DATE,
  totalNum INT, unmarkNum INT, sogouCl INT, baiduCl INT,
  maxmarkTime DATETIME
);

USE ubs_spider;
-- domain block list: tag_block 1 = blocked, 0 = kept (the www host of a domain blocked with its home page reserved)
CREATE TABLE IF NOT EXISTS tb_domain (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  url VARCHAR(255),
  tag_block INT,
  tag_reversible INT,
  reserve_id_str VARCHAR(255),
  extra_attr VARCHAR(255),
  user VARCHAR(64),
  sub_date DATETIME,
  info VARCHAR(1024),
  KEY (url)
);
-- url prefix block list
CREATE TABLE IF NOT EXISTS tb_prefix (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  url VARCHAR(1024),
  tag_block INT,
  tag_selfinclude INT,
  tag_reversible INT,
  reserve_id_str VARCHAR(255),
  extra_attr VARCHAR(255),
  user VARCHAR(64),
  sub_date DATETIME,
  info VARCHAR(1024),
  KEY (url(255))
);
-- protective white list: a url here is never blocked
CREATE TABLE IF NOT EXISTS tb_protective_white (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  url VARCHAR(1024),
  type VARCHAR(16),
  ip VARCHAR(64),
  user VARCHAR(64),
  sub_date DATETIME,
  info VARCHAR(1024),
  KEY (url(255))
);
-- low weight list (SubmitToUmis; type is "prefix" or "domain")
CREATE TABLE IF NOT EXISTS tb_low_weight (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  url VARCHAR(1024),
  lowweight INT,
  user VARCHAR(64),
  create_time DATETIME,
  modify_time DATETIME,
  start_time DATETIME,
  end_time DATETIME,
  type VARCHAR(16),
  detail VARCHAR(1024),
  sync_modify_time DATETIME,
  low_type INT,
  KEY (url(255))
);
