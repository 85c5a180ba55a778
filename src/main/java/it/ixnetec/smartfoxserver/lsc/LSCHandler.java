/*
 * Drives one connection to a license server through a fixed sequence of messages, and reports each
 * stage to the ILSCListener as a PyList whose first item is a stage tag. The first inbound message
 * sets up a SessionSecurityManager, and the reply is its DH public key. The second sets the secret
 * key and sends a random "Hi," challenge. The third must match SecretFilter.filter of that
 * challenge before "GetLicense," is sent, and later messages are license replies or pongs. The
 * stage is held in session attributes keyed by getMs strings, so the messages must arrive in this
 * order.
 */
package it.ixnetec.smartfoxserver.lsc;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.lib.SmartFoxLib;
import it.ixnetec.smartfoxserver.licenseserver.security.SecretFilter;
import it.ixnetec.smartfoxserver.licenseserver.security.SessionSecurityManager;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;

public class LSCHandler extends IoHandlerAdapter {

    private ILSCListener listener;
    private int idleTime;
    private String license;
    private int keepAliveInterval;
    /**
     * Daemon timer, so it does not keep the JVM running; every session of this handler schedules
     * its ping task here.
     */
    private Timer keepAliveTimer;
    private String regKey = "lscj";

    public LSCHandler(int idleTime, String license, int keepAliveInterval, ILSCListener listener) {
        this.idleTime = idleTime;
        this.keepAliveInterval = keepAliveInterval;
        this.license = license;
        this.listener = listener;
        this.keepAliveTimer = new Timer(true);
    }

    @Override
    public void sessionOpened(IoSession session) {
        listener.handleEvent(new PyList(new PyObject[]{new PyString(SmartFoxLib.getMs(this.regKey, 0))}));
        // MINA reads this idle time in seconds, and once both directions are idle that long,
        // sessionIdle reports it and closes the session.
        session.setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
    }

    @Override
    public void sessionClosed(IoSession session) {
        listener.handleEvent(new PyList(new PyObject[]{new PyString(SmartFoxLib.getMs(this.regKey, 1))}));

        // Cancelling stops the ping task from writing to a closed session; sessions that never got
        // a license have no task, hence the null check.
        TimerTask keepAliveTask = (TimerTask) session.removeAttribute("keepAliveTask");
        if (keepAliveTask != null) keepAliveTask.cancel();
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {
        listener.handleEvent(new PyList(new PyObject[]{new PyString(SmartFoxLib.getMs(this.regKey, 2))}));
        session.close();
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {

        byte[] data = (byte[]) message;

        // If the getMs(3) attribute is absent, this is the session's first message: it is handed
        // to ssm.init and answered with the DH public key bytes.
        if (!session.containsAttribute(SmartFoxLib.getMs(this.regKey, 3))) {
            SessionSecurityManager ssm = new SessionSecurityManager();
            ssm.init(data);
            session.setAttribute(SmartFoxLib.getMs(this.regKey, 3), ssm);
            byte[] dhpk = ssm.getDHPublicKey().toByteArray();
            ByteBuffer bb = ByteBuffer.allocate(dhpk.length);
            bb.put(dhpk);
            listener.handleEvent(new PyList(new PyObject[]{new PyString("HS1")}));
            session.write(bb.array());

        } else {
            SessionSecurityManager ssm = (SessionSecurityManager) session.getAttribute(SmartFoxLib.getMs(this.regKey, 3));
            // When the getMs(4) attribute is present, the data is read as a text reply to the
            // license request.
            if (session.containsAttribute(SmartFoxLib.getMs(this.regKey, 4))) {

                // Receive license
                String response = new String(data);
                // The limit of 2 splits only at the first comma, so "LICENSE_OK,a,b" gives
                // "LICENSE_OK" and "a,b".
                String[] toks = response.split("\\,", 2);
                if (toks[0].equals("LICENSE_OK")) {
                    listener.handleEvent(new PyList(new PyObject[]{new PyString("HS4"), new PyString(toks[1])}));
                    TimerTask keepAliveTask = new TimerTask() {

                        @Override
                        public void run() {
                            Calendar now = new GregorianCalendar();
                            // Builds "Ping," plus the 24-hour time (hour not zero-padded) and the
                            // global user count; at 9:05:07 with 12 users this gives
                            // "Ping,9:05:07,12".
                            String keepAliveMessage = new StringBuilder("Ping,")
                                    .append(String.format("%1$tk:%1$tM:%1$tS", now))
                                    .append(",")
                                    .append(SmartFoxServer.getInstance().getGlobalUserCount())
                                    .toString();
                            session.write(keepAliveMessage.getBytes());
                        }
                    };


                    session.setAttribute("keepAliveTask", keepAliveTask);
                    // The first ping goes out after keepAliveInterval milliseconds, then again
                    // every keepAliveInterval milliseconds until sessionClosed cancels it.
                    this.keepAliveTimer.schedule(keepAliveTask, keepAliveInterval, keepAliveInterval);
                } else if (response.startsWith("Pong")) {
                    listener.handleEvent(new PyList(new PyObject[]{new PyString("Pong")}));
                } else {
                    // Any other reply is reported under HSX with its raw text, and the connection
                    // is dropped.
                    listener.handleEvent(new PyList(new PyObject[]{new PyString("HSX"), new PyString(new String(data))}));

                    session.close();
                }
            } else if (session.containsAttribute(SmartFoxLib.getMs(this.regKey, 5))) {
                String handshakeMsg = (String) session.getAttribute(SmartFoxLib.getMs(this.regKey, 6));
                // Drops the first three characters of the reply before comparing.
                String handshakeReply = new String(data).substring(3);
                // The expected answer is derived from the challenge stored under getMs(6) when it
                // was sent.
                String expectedReply = SecretFilter.filter(handshakeMsg);
                if (expectedReply.equals(handshakeReply)) {
                    listener.handleEvent(new PyList(new PyObject[]{new PyString("HS3"), new PyString(handshakeReply)}));
                    session.setAttribute(SmartFoxLib.getMs(this.regKey, 7));
                    String req = new StringBuilder("GetLicense,").append(this.license).toString();
                    session.write(req.getBytes());
                } else {
                    listener.handleEvent(new PyList(new PyObject[]{new PyString("HS3F")}));

                    session.close();
                }
            } else {
                try {
                    // If this throws, the trace is printed and no stage attribute is set, so the
                    // next message comes back to this branch.
                    ssm.setSecretKey(data);
                    session.setAttribute(SmartFoxLib.getMs(this.regKey, 8));
                    session.setAttribute(SmartFoxLib.getMs(this.regKey, 9));
                    session.setAttribute(SmartFoxLib.getMs(this.regKey, 5));
                    String hsM = generateHandshakeMessage();
                    session.setAttribute(SmartFoxLib.getMs(this.regKey, 6), hsM);
                    listener.handleEvent(new PyList(new PyObject[]{new PyString("HS2"), new PyString(hsM)}));
                    session.write(new StringBuilder("Hi,").append(hsM).toString().getBytes());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private String generateHandshakeMessage() {
        SecureRandom random = new SecureRandom();
        // nextInt(61) yields 0 to 60, so the challenge is 40 to 100 characters long, each one in
        // the range 97 to 122, that is 'a' to 'z'.
        int len = random.nextInt(61) + 40;
        byte[] msg = new byte[len];

        for (int i = 0; i < len; i++) {
            msg[i] = (byte) (random.nextInt(26) + 97);
        }
        return new String(msg);
    }

    /**
     * Splits the string on every comma. For two fields "A,B" the result is "A,B," plus getMs(12).
     * For three fields the third is appended, preceded by getMs(12) when it equals getMs(11)
     * ignoring case. Other field counts return the input unchanged.
     */
    private String getLicenseToken(String lic) {
        StringBuilder sb = new StringBuilder();
        String res = null;

        String[] meta = lic.split("\\,");
        sb.append(meta[0]).append(",").append(meta[1]);
        if (meta.length == 3) {
            if (!meta[2].equalsIgnoreCase(SmartFoxLib.getMs(this.regKey, 11)))
                sb.append(",").append(meta[2]);
            else
                sb.append(",").append(SmartFoxLib.getMs(this.regKey, 12)).append(",").append(meta[2]);
            res = sb.toString();
        } else if (meta.length == 2) {
            sb.append(",").append(SmartFoxLib.getMs(this.regKey, 12));
            res = sb.toString();
        } else {
            res = lic;
        }
        return res;
    }
}
