package com.evrovan.antispam.blacklist.util.online;

/**
 * One domain level with its scatter width, the number of top bits it spreads over.
 */
class NameScatterItem{  //保存每个层的域名和散播度
	

	
	String name;   //名称
	int scatter; //散播度

}
