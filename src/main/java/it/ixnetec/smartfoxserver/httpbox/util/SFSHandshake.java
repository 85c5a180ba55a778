package it.ixnetec.smartfoxserver.httpbox.util;

import it.ixnetec.utils.net.xmlsocket.IXMLSocketEventHandler;
import it.ixnetec.utils.net.xmlsocket.XMLSocket;

public class SFSHandshake {

    // Timeout in millis
    private long hsStart;
    private int TIMEOUT = 5000;

    private XMLSocket socket;
    private IXMLSocketEventHandler handler;

    // Handshake sequence string
    private static final String HANDSHAKE_REQ = "<msg t='bb'><body action='hs'/></msg>";

    // Response
    private volatile String response = null;

    private volatile boolean block;

    /**
     * Blocks the calling thread for up to TIMEOUT ms (5 s), polling every 100 ms, until
     * handleResponse stores a reply. After a timeout, getResponse returns null.
     */
    public SFSHandshake() {

        hsStart = System.currentTimeMillis();

        // Set a new XMLSocket connection and send hadshake seq.
        socket = new XMLSocket();
        handler = new SFSHandshakeHandler(this);
        socket.setEventHandler(handler);

        // Set before the request goes out, so a reply that comes at once is not overwritten
        block = true;

        // Connect and send HS request
        socket.connect(LibUtil.getConfiguration().getProperty("sfsAddr"), Integer.parseInt(LibUtil.getConfiguration().getProperty("sfsPort")));
        socket.send(HANDSHAKE_REQ);

        // Temporary block the main thread and wait for the server response
        try {

            while (block) {
                long elapsedTime = System.currentTimeMillis() - hsStart;
                if (elapsedTime > TIMEOUT) {
                    block = true;
                    break;
                }

                Thread.sleep(100);
            }

        } catch (InterruptedException ie) {
            ;
        }

    }

    /**
     * Handshake response from SmartFoxServer
     */
    public void handleResponse(String response) {

        // A policy file sent by the server is skipped, so it is not taken as the handshake reply.
        if (response.indexOf("<cross-domain-policy>") == 0) return;
        this.response = response;
        block = false;
    }

    public String getResponse() {
        return response;
    }

}
