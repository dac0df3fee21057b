package com.evrovan.antispam.blacklist;

import java.net.Socket;

/**
 * Handles one connection of a black list daemon (see ListHandler for the exchange).
 */
class BlackListHandler extends ListHandler {

	private BlackList blackList;

	public BlackListHandler(Socket socket, BlackList blackList) {
		super(socket);
		this.blackList = blackList;
	}

	@Override
	void hit(String url, HitResult result) {
		// hitBlackItem fills in result for the handler to send back.
		blackList.hitBlackItem(url, result);
	}
}
