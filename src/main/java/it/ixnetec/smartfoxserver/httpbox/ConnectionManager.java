package it.ixnetec.smartfoxserver.httpbox;

import it.ixnetec.smartfoxserver.httpbox.data.SFSClient;
import it.ixnetec.smartfoxserver.httpbox.util.ClientActivityMonitor;
import it.ixnetec.smartfoxserver.httpbox.util.LibUtil;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BlueBox clients by session id. It starts the ClientActivityMonitor, which disposes of the
 * idle ones.
 */
public class ConnectionManager {

    /**
     * The servlet-context attribute that holds the BBC buffer
     */
    public static final String BBC = "bbc";

    /**
     * Taken while no licence is granted: SessionIDFilter indexes it with the number of clients, so
     * its length is the number of BlueBox clients then (a further connect is refused)
     */
    public static final byte[] BBC_BUFFER = new byte[20];

    // Milliseconds between two passes of the activity monitor
    private static final long MONITOR_INTERVAL = 1000;

    /**
     * Created on the first getInstance(), which also starts the monitor thread.
     */
    private static ConnectionManager _instance = null;

    /**
     * A concurrent map lets the monitor iterate while servlet threads add and remove clients.
     */
    private Map<String, SFSClient> clients = new ConcurrentHashMap<String, SFSClient>();

    private ConnectionManager() {
        Thread monitor = new Thread(new ClientActivityMonitor(MONITOR_INTERVAL, clients, this), "BlueBoxActivityMonitor");
        // A daemon thread does not keep the JVM running.
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * synchronized, so only one instance and one monitor thread are ever created.
     */
    public static synchronized ConnectionManager getInstance() {
        if (_instance == null) {
            _instance = new ConnectionManager();
        }

        return _instance;
    }

    public void add(String sessionId, SFSClient client) {
        // A second client under the same id replaces the first without disposing of it.
        clients.put(sessionId, client);
    }

    /**
     * The client with that session id, or null
     */
    public SFSClient getClient(String sessionId) {
        return clients.get(sessionId);
    }

    public SFSClient[] getClients() {
        // Returns a copy; later adds and removes do not affect it.
        return clients.values().toArray(new SFSClient[0]);
    }

    /**
     * The number of clients
     */
    public int getStatus() {
        return clients.size();
    }

    /**
     * Removes the clients, closes their sockets and ends their waiting polls
     */
    public void disposeClients(LinkedList<String> sessionIds) {
        for (String sessionId : sessionIds) {
            disposeClient(sessionId);
        }
    }

    /**
     * Removes the client, if it is still there, closes its socket and ends its waiting poll
     */
    public void disposeClient(String sessionId) {
        // Only the caller whose remove() returns the client disposes of it, so disposal happens at
        // most once even if the monitor and a socket close race.
        SFSClient client = clients.remove(sessionId);

        if (client != null) {
            LibUtil.logger.info("Client disposed: " + sessionId + " (" + client.getIpAddress() + ")");
            client.dispose();
        }
    }
}
