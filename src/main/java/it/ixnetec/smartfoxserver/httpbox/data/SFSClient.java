package it.ixnetec.smartfoxserver.httpbox.data;

import it.ixnetec.utils.net.xmlsocket.XMLSocket;

import java.util.LinkedList;
import java.util.UUID;

import org.mortbay.util.ajax.Continuation;

/**
 * A BlueBox client: its session id, its socket to the server, the messages that the server sent
 * it (kept until its next poll), the poll that waits for them, and its times.
 */
public class SFSClient {

    // 32 hex characters
    private String sessionId = UUID.randomUUID().toString().replace("-", "");
    private XMLSocket socket;
    private LinkedList<String> messages = new LinkedList<String>();
    private Continuation poll;
    /**
     * Null until setIpAddress() is called.
     */
    private String ipAddress;

    private long creationTime = System.currentTimeMillis();
    /**
     * volatile: written by servlet threads and read, without a lock, by the activity monitor.
     */
    private volatile long lastActivityTime = creationTime;
    private volatile long lastRequestTime = creationTime;

    public SFSClient(XMLSocket socket) {
        this.socket = socket;
    }

    public String getSessionId() {
        return sessionId;
    }

    public XMLSocket getSocket() {
        return socket;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * When the client last sent data to the server
     */
    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(long time) {
        lastActivityTime = time;
    }

    /**
     * When the client's last request came or was answered; now while a poll waits, so a poll is
     * not taken for an idle request while it is answered
     */
    public synchronized long getLastRequestTime() {
        return poll != null ? System.currentTimeMillis() : lastRequestTime;
    }

    public void setLastRequestTime(long time) {
        lastRequestTime = time;
    }

    public synchronized int getMessageQueueSize() {
        return messages.size();
    }

    /**
     * Queues a message from the server and resumes the waiting poll
     */
    public synchronized void addMessage(String message) {
        messages.add(message);

        // Runs under the same lock that handlePoll holds, so the resumed poll finds this message
        // in the queue.
        if (poll != null) poll.resume();
    }

    /**
     * The queued messages, each ended by a NUL byte as the server sent it; the queue is emptied
     */
    public synchronized String takeMessages() {
        StringBuilder sb = new StringBuilder();

        for (String message : messages) {
            // e.g. messages "a" and "b" give "a\0b\0".
            sb.append(message).append('\0');
        }

        messages.clear();
        return sb.toString();
    }

    /**
     * The poll that waits for a message, or null
     */
    public synchronized void setPoll(Continuation poll) {
        this.poll = poll;
    }

    /**
     * Closes the socket and resumes the waiting poll
     */
    public void dispose() {
        // Closed outside the lock so a slow close does not block addMessage or a poll.
        try {
            socket.close();
        } catch (RuntimeException e) {
            // A socket that never connected has no connection to close
        }

        synchronized (this) {
            // Resuming lets the waiting poll answer at once instead of waiting out its timeout.
            if (poll != null) poll.resume();
        }
    }
}
