package it.ixnetec.smartfoxserver.controllers;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.Room;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.lib.ServerEvent;

/**
 * A thread that takes events from its queue and processes them, and hands internal events to the
 * zone and room extensions.
 */
public abstract class MessageHandler extends Thread {
	/**
	 * volatile so that clearing it from another thread ends the loop in run.
	 */
	protected volatile boolean running;
	protected SmartFoxServer sf = SmartFoxServer.getInstance();
	/**
	 * Each handler has a queue of its own; addEvent feeds only this thread.
	 */
	protected EventQueue eventQueue = new EventQueue();

	public abstract void setupHandler();

	protected abstract void processEvent();

	protected abstract void processEvent(ServerEvent event);

	/**
	 * Takes each event from the queue and processes it, until running is cleared
	 */
	public void run() {
		running = true;
		ServerEvent event;

		while (running) {
			try {
				// deQueue blocks until an event is there. A null, which enQueue accepts, is
				// skipped.
				if ((event = eventQueue.deQueue()) != null) {
					processEvent(event);
				}
			} catch (InterruptedException ex) {
				// An interrupt only ends the current wait; the loop goes on while running is true.
				// During shutdown interrupts are expected and not logged.
				if(!SmartFoxServer.IS_SHUTTING_DOWN) {
					SmartFoxServer.log.warning("Problems during event processing > " + ex);
				}
			}
		}
	}

	/**
	 * Queue an event for this handler; events beyond the incoming queue limit are dropped
	 */
	public void addEvent(ServerEvent e) {
		// The limit is read on every call, so a changed limit applies to the next event. A refused
		// event is counted and dropped.
		if (!eventQueue.enQueue(e, SmartFoxServer.getMAX_INCOMING_QUEUE())) {
			SmartFoxServer.inComingDroppedMessages++;
			SmartFoxServer.log.warning(getName() + ": incoming queue is full, message dropped.");
		}
	}

	public int getQueueSize() {
		return eventQueue.size();
	}

	/**
	 * Hand an internal event to the zone's extensions and to those of the named room (if any)
	 */
	public void dispatchEvent(InternalEventObject ieo, String zone, String room) {
		Zone z = sf.getZone(zone);

		// For an unknown zone no extension receives the event, room extensions included.
		if (z == null) {
			return;
		}

		z.getExtManager().handleInternalEvent(ieo);

		if (room != null) {
			// The room is looked up by name. An unknown name or a room without extensions makes
			// this a no-op.
			dispatchToRoom(ieo, z.getRoomByName(room));
		}
	}

	/**
	 * Hand an internal event to the zone's extensions and to those of the rooms with the given ids
	 */
	public void dispatchEvent(InternalEventObject ieo, String zone, String room, int[] roomIds) {
		// The zone and the named room are served first. A room both named and listed in roomIds
		// receives the event twice.
		dispatchEvent(ieo, zone, room);

		Zone z = sf.getZone(zone);

		if (z != null && roomIds != null) {
			for (int i = 0; i < roomIds.length; i++) {
				dispatchToRoom(ieo, z.getRoom(roomIds[i]));
			}
		}
	}

	private void dispatchToRoom(InternalEventObject ieo, Room r) {
		// Rooms without an extension manager are skipped.
		if (r != null && r.getExtManager() != null) {
			r.getExtManager().handleInternalEvent(ieo);
		}
	}
}
