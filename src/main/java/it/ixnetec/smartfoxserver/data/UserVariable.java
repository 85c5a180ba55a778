package it.ixnetec.smartfoxserver.data;

/**
 * One user variable's value and type. User.setVariable replaces both on update.
 */
public class UserVariable {
	private String value;
	private String type;

	public UserVariable(String value, String type) {
		this.value	= value;
		this.type	= type;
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
}
