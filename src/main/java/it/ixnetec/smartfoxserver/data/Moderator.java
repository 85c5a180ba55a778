package it.ixnetec.smartfoxserver.data;

public class Moderator {
	private String name;
	private String pwd;

	public Moderator(String name, String pwd) {
		this.name	= name;
		// Kept exactly as passed to the constructor.
		this.pwd	= pwd;
	}

	public String getName() {
		return name;
	}

	public String getPwd() {
		return pwd;
	}
}
