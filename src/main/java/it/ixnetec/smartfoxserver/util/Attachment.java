/*
 * Bundles a fixed-size direct read buffer, a growable text accumulator, two flags, a session id
 * and a secret key into one mutable holder whose public fields callers read and write directly.
 */
package it.ixnetec.smartfoxserver.util;

import it.ixnetec.smartfoxserver.config.ConfigData;

import java.nio.ByteBuffer;

public class Attachment {
    public ByteBuffer readBuffer;
    public StringBuffer msg;
    public boolean blueBoxed;
    public String bbSessionId;
    public boolean dropping;
   
    /**
     * Stays null until setSecretKey is called, since the constructor leaves it unset.
     */
    private String secretKey = null;
   
    public Attachment() {
        // Direct, off-heap buffer of ConfigData.MAX_MSG_LEN bytes; its capacity never grows.
        this.readBuffer = ByteBuffer.allocateDirect(ConfigData.MAX_MSG_LEN);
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
