package it.ixnetec.smartfoxserver.admin;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.data.BannedUser;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The repeating task that clears the expired bans: with BanCleaning "auto" a ban ends once it is
 * older than BanDuration (milliseconds); otherwise bans stay until the admin removes them.
 */
public class KickedUserCleanerTask extends AbstractAdminTask {
	public KickedUserCleanerTask(long executionTime, boolean repeat) {
		super(executionTime, repeat);
	}

	public void execute() {
		// Any value other than "auto" (case ignored) turns cleaning off, but the task keeps firing
		// and returns here.
		if (!"auto".equalsIgnoreCase(ConfigData.BAN_CLEAN_MODE))
			return;

		// With the default BAN_DURATION of 1800000 and now at 10000000, bans dated before 8200000
		// are removed. A ban exactly at the limit stays.
		long expired = System.currentTimeMillis() - ConfigData.BAN_DURATION;
		LinkedList banList = SmartFoxServer.getInstance().getBanList();

		// Same lock as BanUserTask, so an entry is never added and removed at the same time.
		synchronized (banList) {
			Iterator it = banList.iterator();

			while (it.hasNext()) {
				if (((BannedUser) it.next()).getBanDate() < expired)
					it.remove();
			}
		}
	}
}
