package it.ixnetec.smartfoxserver.admin;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.BannedUser;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * At the given time, adds a ban by name, by address or both (a null one is not banned) to the
 * server's ban list, then disconnects the user's channel.
 */
public class BanUserTask extends AbstractAdminTask {
	private SocketChannel channel;
	private String name;
	private String ip;

	public BanUserTask(SocketChannel channel, long executionTime, boolean repeat, String name, String ip) {
		super(executionTime, repeat);
		this.channel = channel;
		this.name = name;
		this.ip = ip;
	}

	public void execute() {
		// With neither a name nor an address, no ban entry is added, but the channel below is
		// still disconnected.
		if (name != null || ip != null) {
			LinkedList banList = SmartFoxServer.getInstance().getBanList();

			synchronized (banList) {
				// The ban list is shared with KickedUserCleanerTask, so it is only changed under
				// its own lock.
				banList.add(new BannedUser(name != null ? name : "", ip != null ? ip : ""));
			}
		}

		// The disconnect happens whether or not a ban entry was added.
		SmartFoxServer.getInstance().lostConnection(channel);
	}
}
