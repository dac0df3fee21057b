package com.evrovan.antispam.blacklist;

import java.net.Socket;

/**
 * Handles one connection of a white list daemon (see ListHandler for the exchange).
 */
class WhiteListHandler extends ListHandler {

	private WhiteList whiteList;

	public WhiteListHandler(Socket socket, WhiteList whiteList) {
		super(socket);
		this.whiteList = whiteList;
	}

	/**
	 * Each url the exchange reports goes to the white list's hitBlackItem.
	 */
	@Override
	void hit(String url, HitResult result) {
		whiteList.hitBlackItem(url, result);
	}
}
