package it.ixnetec.smartfoxserver.data;

/**
 * Holds one room variable as strings. The persistent and private flags are only stored here.
 * Nothing in this class enforces them, and the setters change them at any time.
 */
public class RoomVariable {
	private String value;
	private String type;
	private User owner;
	private boolean persistent;
	private boolean priv;

	/**
	 * @param value	Variable value
	 * @param type	Variable type
	 * @param owner	User who owns the variable (null for the server)
	 * @param persistent	Kept when the owner leaves the room
	 * @param priv	Only the owner can change or delete it
	 */
	public RoomVariable(String value, String type, User owner, boolean persistent, boolean priv) {
		this.value		= value;
		this.type		= type;
		this.owner		= owner;
		this.persistent	= persistent;
		this.priv		= priv;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isPrivate() {
		return priv;
	}

	public void setPrivate(boolean priv) {
		this.priv = priv;
	}
}
