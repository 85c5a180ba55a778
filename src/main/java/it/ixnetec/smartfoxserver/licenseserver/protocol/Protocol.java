package it.ixnetec.smartfoxserver.licenseserver.protocol;

public class Protocol
{
	// protocol signs
    public static final String DELIMITER = ",";
	
	// commands
    public static final String CMD_HANDSHAKE = "Hi";
    public static final String CMD_GET_LICENSE = "GetLicense";
    public static final String CMD_LICENSE_OK = "LICENSE_OK";
    public static final String CMD_PING = "Ping";
    public static final String CMD_PONG = "Pong";
    
    
    // license types
    public static final String LICENSE_TYPE_BASIC = "BASIC";
    public static final String LICENSE_TYPE_PRO = "PRO";
    public static final String LICENSE_TYPE_TEMP = "TEMP";
    public static final String LICENSE_TYPE_UNLIMITED = "unlimited";
}
