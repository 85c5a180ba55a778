package it.ixnetec.smartfoxserver;

import it.ixnetec.smartfoxserver.lib.SmartFoxLib;
import it.ixnetec.smartfoxserver.lsc.ILSCListener;

import org.python.core.PyList;

/**
 * Hears the licence server connection that LSCHandler runs: logs each event and keeps the
 * outcome. HS4 grants the licence; before it, a refusal (HSX), a failed handshake (HS3F), an idle
 * or a closed connection ends the check without one. LSCHandler names its session events with
 * SmartFoxLib.getMs under its key "lscj": 0 opened, 1 closed, 2 idle.
 */
public class LicenseListener implements ILSCListener {
	private static final String LSC_KEY = "lscj";

	private boolean done = false;
	private String refusal = null;

	public void handleEvent(PyList params) {
		StringBuffer sb = new StringBuffer("Licence server:");

		for (int i = 0; i < params.size(); i++) {
			sb.append(' ').append(params.get(i));
		}

		SmartFoxServer.log.info(sb.toString());

		// Only the first parameter names the event; every parameter is logged.
		String evt = String.valueOf(params.get(0));

		if (evt.equals("HS4")) {
			end(null);
		} else if (evt.equals("HSX")) {
			end("the licence server refused the licence (HSX)");
		} else if (evt.equals("HS3F")) {
			end("the licence server's answer failed the handshake check (HS3F)");
		} else if (evt.equals(SmartFoxLib.getMs(LSC_KEY, 2))) {
			end("the licence server connection was idle too long");
		} else if (evt.equals(SmartFoxLib.getMs(LSC_KEY, 1))) {
			end("the licence server connection closed");
		}
	}

	/**
	 * Only the first outcome counts. Later events, such as the close that follows HS4, do not
	 * change it.
	 */
	private synchronized void end(String why) {
		if (!done) {
			done = true;
			refusal = why;
			notifyAll();
		}
	}

	/**
	 * Waits for the outcome: null once the licence is granted, else why there is none
	 */
	public synchronized String waitForLicense() throws InterruptedException {
		// The loop also covers wakeups that come before an outcome is set.
		while (!done) {
			wait();
		}

		return refusal;
	}
}
