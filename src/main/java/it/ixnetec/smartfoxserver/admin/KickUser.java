package it.ixnetec.smartfoxserver.admin;

import it.ixnetec.smartfoxserver.SmartFoxServer;

import java.nio.channels.SocketChannel;

/**
 * Disconnects a user's channel at the given time.
 */
public class KickUser extends AbstractAdminTask {
	private SocketChannel channel;

	public KickUser(SocketChannel channel, long executionTime, boolean repeat) {
		super(executionTime, repeat);
		this.channel = channel;
	}

	public void execute() {
		// The same disconnect call that BanUserTask ends with, minus the ban entry.
		SmartFoxServer.getInstance().lostConnection(channel);
	}
}
