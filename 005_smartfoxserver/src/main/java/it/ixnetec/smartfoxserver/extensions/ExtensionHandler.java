package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.EventWriter;
import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.controllers.MessageHandler;
import it.ixnetec.smartfoxserver.data.Room;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.lib.ServerEvent;

/**
 * Receives the extension messages (<code>&lt;msg t='xt'&gt;</code> and the raw string protocol),
 * creates the room extensions and holds the admin extension.
 * Extension requests are queued and logged; they are not routed to the extensions yet.
 */
public class ExtensionHandler extends MessageHandler {
	private SmartFoxServer sfs;
	private EventWriter eventWriter;
	private AdminExtension adminExtension;

	public ExtensionHandler(SmartFoxServer s, EventWriter ew) {
		sfs = s;
		eventWriter = ew;
	}

	public void setupHandler() {
		// no setup is required
	}

	public void run() {
		running = true;
		ServerEvent event;

		while (running) {
			try {
				// Extract message from the queue
				if ((event = eventQueue.deQueue()) != null) {
					processEvent(event);
				}
			} catch (InterruptedException ex) {
				if(!SmartFoxServer.IS_SHUTTING_DOWN) {
					SmartFoxServer.log.warning("Problems during event processing > " + ex);
				}
			}
		}
	}

	protected void processEvent() {
		// not used
	}

	protected void processEvent(ServerEvent event) {
		String req = event.getIsStr() ? event.getStrMsg() : event.getXmlMsg().getContent();

		SmartFoxServer.log.info("Extension request not handled (extensions are not run yet): " + req);
	}

	/**
	 * The extension of the admin zone, created on first use
	 */
	public synchronized AdminExtension getAdminExtension() {
		if (adminExtension == null) {
			adminExtension = new AdminExtension();
			adminExtension.init();
		}

		return adminExtension;
	}

	/**
	 * Creates an extension and adds it to a room (roomId > -1) or to the zone, then runs its init().
	 * Type 1 is a Java class named by script; scripts (type 2, 3) are not run yet.
	 */
	public void createExtension(String name, String script, int type, String zone, int roomId) {
		Zone z = sfs.getZone(zone);

		if (z == null)
			return;

		if (type != 1) {
			SmartFoxServer.log.warning("Extension [ " + name + " ] not created: script extensions are not run yet (" + script + ")");
			return;
		}

		try {
			AbstractExtension ext = (AbstractExtension) Class.forName(script).getDeclaredConstructor().newInstance();
			ExtensionManager em;

			if (roomId > -1) {
				Room r = z.getRoom(roomId);

				if (r == null)
					return;

				em = r.getExtManager();
			} else
				em = z.getExtManager();

			em.addExtension(name, script, type, ext);
			ext.init();
		} catch (Exception e) {
			SmartFoxServer.log.warning("Extension [ " + name + " ] could not be created: " + e);
		}
	}
}
