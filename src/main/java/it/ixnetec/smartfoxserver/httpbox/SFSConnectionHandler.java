package it.ixnetec.smartfoxserver.httpbox;

import it.ixnetec.smartfoxserver.httpbox.data.SFSClient;
import it.ixnetec.smartfoxserver.httpbox.util.LibUtil;
import it.ixnetec.utils.net.xmlsocket.IXMLSocketEventHandler;

/**
 * A client's socket events: what the server sends is queued for the client's next poll, and the
 * client is disposed of when the socket closes.
 */
public class SFSConnectionHandler implements IXMLSocketEventHandler {

    private SFSClient client;

    public SFSConnectionHandler(SFSClient client) {
        this.client = client;
    }

    public void onConnect(boolean success) {
    }

    public void onData(String data) {
        // Queues the data and resumes a waiting poll.
        client.addMessage(data);
    }

    public void onError(Exception e) {
        LibUtil.logger.warning("Client " + client.getSessionId() + ": " + e);
    }

    public void onClose() {
        // If the socket closes because dispose() closed it, the client is already removed and this
        // does nothing.
        ConnectionManager.getInstance().disposeClient(client.getSessionId());
    }
}
