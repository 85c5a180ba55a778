package it.ixnetec.smartfoxserver.extensions;

/**
 * An extension declared in the config: its class name (or script), its type (1 = java,
 * 2 = javascript, 3 = python) and its zone.
 */
public class ExtensionItem {
	private String className;
	private int type;
	private String zone;

	/**
	 * type is not checked; createExtension treats anything but 2 or 3 as a Java class.
	 */
	public ExtensionItem(String className, int type, String zone) {
		this.className = className;
		this.type = type;
		this.zone = zone;
	}

	public String getClassName() {
		return className;
	}

	public int getType() {
		return type;
	}

	public String getZone() {
		return zone;
	}
}
