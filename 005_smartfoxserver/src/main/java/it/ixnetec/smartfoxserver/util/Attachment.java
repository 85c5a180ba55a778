package it.ixnetec.smartfoxserver.util;

import it.ixnetec.smartfoxserver.SmartFoxServer;

import java.nio.ByteBuffer;

public class Attachment {
    public ByteBuffer readBuffer;
    public StringBuffer msg;
   
    /**
     * Null until setSecretKey is called.
     */
    private String secretKey = null;
   
    public Attachment() {
        // Direct, off-heap buffer of SmartFoxServer.MAX_MSG_LEN bytes; its capacity never grows.
        this.readBuffer = ByteBuffer.allocateDirect(SmartFoxServer.MAX_MSG_LEN);
        this.msg        = new StringBuffer();
    }
    
    public int howMany() {
        return 0;
    }
    
    public String getSecretKey() {
        return secretKey;
    }


    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
