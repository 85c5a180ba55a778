package it.ixnetec.smartfoxserver.httpbox.servlet;

import it.ixnetec.smartfoxserver.httpbox.ConnectionManager;
import it.ixnetec.smartfoxserver.httpbox.data.RequestStatus;
import it.ixnetec.smartfoxserver.httpbox.data.SFSClient;
import it.ixnetec.smartfoxserver.httpbox.debug.SimpleDebugger;
import it.ixnetec.smartfoxserver.httpbox.errors.ErrorCodes;
import it.ixnetec.smartfoxserver.httpbox.protocol.IMessage;
import it.ixnetec.smartfoxserver.httpbox.protocol.StringProtocolCodec;
import it.ixnetec.smartfoxserver.httpbox.util.ContinuationFactory;
import it.ixnetec.smartfoxserver.httpbox.util.LibUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.util.ajax.Continuation;

/**
 * The end of SessionIDFilter's chain: acts on the message that the filter decoded. "poll" answers
 * the client's queued messages, or waits for one up to client_idle_request_time and then answers
 * "ok"; "disconnect" disposes of the client; any other data goes to the server on the client's
 * socket. An unknown session id answers ERR#01. A GET with debugCmd shows the debug page.
 */
public class HttpBoxServlet extends HttpServlet {

    // Request attribute: the poll's RequestStatus, which outlives Jetty's dispatches of one request
    private static final String REQUEST_STATUS = "requestStatus";

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        if (req.getParameter("debugCmd") != null) {
            new SimpleDebugger().handleDebugRequest(req, res);
        } else {
            doPost(req, res);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        IMessage message = (IMessage) req.getAttribute(StringProtocolCodec.REQUEST_DECODED_MESSAGE);

        // Nothing is written when no message was decoded.
        if (message == null) return;

        PrintWriter out = res.getWriter();
        SFSClient client = ConnectionManager.getInstance().getClient(message.getSessionID());
        long now = System.currentTimeMillis();

        if (client == null) {
            out.print(ErrorCodes.INVALID_SESSION);
            return;
        }

        // Every request, polls included, refreshes the request time the activity monitor checks.
        client.setLastRequestTime(now);

        if (message.getMessage().equals(StringProtocolCodec.POLL_REQUEST)) {
            handlePoll(req, out, client);
        } else if (message.getMessage().equals(StringProtocolCodec.DISCONNECT_REQUEST)) {
            ConnectionManager.getInstance().disposeClient(client.getSessionId());
        } else {
            // Only data sent to the server counts as activity; polls alone do not keep a client
            // past client_idle_time.
            client.setLastActivityTime(now);
            client.getSocket().send(message.getMessage());
        }
    }

    private void handlePoll(HttpServletRequest req, PrintWriter out, SFSClient client) {
        // The status survives Jetty's second dispatch, where STATE_RESUMED stops the poll from
        // suspending again.
        RequestStatus status = (RequestStatus) req.getAttribute(REQUEST_STATUS);

        if (status == null) {
            status = new RequestStatus();
            req.setAttribute(REQUEST_STATUS, status);
        }

        // Holding the client's lock, which addMessage also takes, means no message can arrive
        // between the queue check and setPoll and be left waiting.
        synchronized (client) {
            if (status.state == RequestStatus.STATE_NEW && client.getMessageQueueSize() == 0) {
                Continuation cont = ContinuationFactory.getContinuation(req, client);
                client.setPoll(cont);
                status.state = RequestStatus.STATE_RESUMED;

                // Jetty's NIO connector throws RetryRequest here, and dispatches the request again
                // once it is resumed or timed out; a waiting continuation returns then
                cont.suspend(Long.parseLong(LibUtil.getConfiguration().getProperty("client_idle_request_time")) * 1000);
            }

            // Cleared first so addMessage no longer resumes this request and getLastRequestTime
            // returns the stored time again.
            client.setPoll(null);
            client.setLastRequestTime(System.currentTimeMillis());

            String messages = client.takeMessages();
            // An empty queue answers ErrorCodes.EMPTY_POLL.
            out.print(messages.length() > 0 ? messages : ErrorCodes.EMPTY_POLL);
        }
    }
}
