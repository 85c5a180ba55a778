package it.ixnetec.smartfoxserver.lib;

/**
 * Holder for password handling, kept as a single instance (the admin extension takes it at start).
 */
public class Password {
	private static Password _instance = null;

	private Password() {
	}

	/**
	 * Synchronized so that two first callers can never build two instances.
	 */
	public static synchronized Password getInstance() {
		if (_instance == null)
			_instance = new Password();

		return _instance;
	}
}
