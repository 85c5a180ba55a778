package it.ixnetec.smartfoxserver.data.buddylist;

/**
 * One buddy of a loaded buddy list
 */
public class LoadableBuddyItem {
	private String name;
	/**
	 * loadBuddyList gives -1 here exactly when active is false.
	 */
	private int userId;
	private boolean active;
	/**
	 * Taken from the owner's blocked flag.
	 */
	private boolean ignored;

	/**
	 * @param name	Buddy name
	 * @param userId	Buddy user id, -1 when offline
	 * @param active	Buddy is online
	 * @param ignored	Buddy is blocked by the list owner
	 */
	public LoadableBuddyItem(String name, int userId, boolean active, boolean ignored) {
		this.name		= name;
		this.userId		= userId;
		this.active		= active;
		this.ignored	= ignored;
	}

	public String getName() {
		return name;
	}

	public int getUserId() {
		return userId;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isIgnored() {
		return ignored;
	}
}
