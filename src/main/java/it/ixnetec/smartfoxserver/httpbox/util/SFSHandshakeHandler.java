/*
 * Adapts XMLSocket events to an SFSHandshake. Each received packet is passed to its
 * handleResponse, and so are a failed connect and any socket error, both as strings starting with
 * #ERR:. Close events are ignored.
 */
package it.ixnetec.smartfoxserver.httpbox.util;

import it.ixnetec.utils.net.xmlsocket.IXMLSocketEventHandler;

public class SFSHandshakeHandler implements IXMLSocketEventHandler {

    private SFSHandshake parent;

    public SFSHandshakeHandler(SFSHandshake parent) {
        this.parent = parent;
    }

    public void onConnect(boolean success) {
        if (!success) parent.handleResponse("#ERR: Could not connect to SmartFoxServer");
    }

    public void onData(String packet) {
        parent.handleResponse(packet);
    }

    public void onError(Exception err) {
        parent.handleResponse("#ERR: " + err.getMessage());
    }

    public void onClose() {

    }

}
