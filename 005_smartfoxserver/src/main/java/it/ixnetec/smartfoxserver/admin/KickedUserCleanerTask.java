package it.ixnetec.smartfoxserver.admin;

/**
 * The repeating task that is to clear expired bans. It does nothing yet: ban expiry comes with the
 * admin tasks' issue.
 */
public class KickedUserCleanerTask extends AbstractAdminTask {
	public KickedUserCleanerTask(long executionTime, boolean repeat) {
		super(executionTime, repeat);
	}

	public void execute() {
	}
}
