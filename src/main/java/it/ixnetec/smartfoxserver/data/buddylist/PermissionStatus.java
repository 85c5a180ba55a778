package it.ixnetec.smartfoxserver.data.buddylist;

/**
 * The answer to an add-buddy permission request
 */
public enum PermissionStatus {
	/**
	 * Only GRANTED lets setPermissionStatus return true.
	 */
	GRANTED,
	REJECTED
}
