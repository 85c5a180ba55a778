package it.ixnetec.smartfoxserver.licenseserver.security;

public class SecretFilter
{
	private static final String VERIFY_REGEX = "^[a-z]{40,100}$";
	private static final String FILTER_REGEX = "[^smartfox]";
	
	public static String filter( String message ) throws LSSecurityException
	{
		boolean isValid = message.matches( VERIFY_REGEX );
		
		if ( isValid == false )
			throw new LSSecurityException("Invalid handshake message.");
		
		message = message.replaceAll(FILTER_REGEX, "");
		return message;
	}
}
