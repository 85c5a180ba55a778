package it.ixnetec.smartfoxserver.licenseserver.security;

public class LSSecurityException extends Exception {

	public LSSecurityException(String message) {
		super( message );
	}

}
