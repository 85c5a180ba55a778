package it.ixnetec.smartfoxserver.data;

/**
 * A ban entry: a user name, an IP address or both (an empty string for the part not banned).
 */
public class BannedUser {
	private String name;
	private String ip;
	private long banDate;

	public BannedUser(String name, String ip) {
		this.name	= name;
		this.ip		= ip;
		// Set from the system clock when the entry is made; callers cannot supply it.
		banDate		= System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Time the ban was made, in milliseconds
	 */
	public long getBanDate() {
		return banDate;
	}
}
