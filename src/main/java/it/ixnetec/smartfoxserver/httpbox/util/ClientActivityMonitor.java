/*
 * Periodically scans the shared session map for clients whose last activity or last request is
 * older than the configured limits. It hands their session ids to the ConnectionManager for
 * disposal. It is meant to run on its own thread. stop() clears the volatile running flag, which
 * the loop checks once per cycle after sleeping interval milliseconds.
 */
package it.ixnetec.smartfoxserver.httpbox.util;

import it.ixnetec.smartfoxserver.httpbox.ConnectionManager;
import it.ixnetec.smartfoxserver.httpbox.data.SFSClient;

import java.util.LinkedList;
import java.util.Map;

public class ClientActivityMonitor implements Runnable {

    private long interval;
    private Map<String, SFSClient> connections;
    private volatile boolean running = false;
    private ConnectionManager connManager;
    private long maxIdleTime;
    private long maxRequestTime;


    public ClientActivityMonitor(long interval, Map<String, SFSClient> connections, ConnectionManager connManager) {
        this.interval = interval;
        this.connections = connections;
        this.connManager = connManager;

        // Configured limits are in seconds and converted to milliseconds: client_idle_time=30
        // gives 30000. A missing property makes parseInt throw here in the constructor.
        maxIdleTime = Integer.parseInt(LibUtil.getConfiguration().getProperty("client_idle_time")) * 1000;
        maxRequestTime = Integer.parseInt(LibUtil.getConfiguration().getProperty("client_idle_request_time")) * 1000;
    }

    public void run() {
        running = true;
        LibUtil.logger.info("Activity Monitor starts");

        while (running) {

            long now = System.currentTimeMillis();
            // Ids are collected first and disposed after the loop, so disposal does not change the
            // map while it is being iterated.
            LinkedList<String> disposableClients = new LinkedList<String>();

            // Iterate through the list marking any session that lives too idle
            // or has been waiting for too long without any activity
            for (Map.Entry<String, SFSClient> entry : connections.entrySet()) {
                String sessionId = entry.getKey();
                SFSClient client = entry.getValue();

                // Check elapsed connection time
                boolean idleTimeout = (now - (client.getLastActivityTime() + maxIdleTime)) > 0;

                // Check elapsed request (waiting time)
                boolean requestTimedOut = (now - (client.getLastRequestTime() + maxRequestTime)) > 0;

                // A client last active at 1000 with a limit of 30000 becomes disposable once now
                // exceeds 31000. Either limit alone is enough.
                if (idleTimeout || requestTimedOut) {
                    disposableClients.add(sessionId);
                }
            }

            // Dispose all Idle clients
            connManager.disposeClients(disposableClients);

            try {
                Thread.sleep(interval);
            } catch (InterruptedException ie) {
                // An interrupt ends the loop at the next flag check, after disposal of this cycle
                // has already happened.
                stop();
            }

        }
    }

    public void stop() {
        running = false;
    }
}
