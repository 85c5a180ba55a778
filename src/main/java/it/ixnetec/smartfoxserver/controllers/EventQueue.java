package it.ixnetec.smartfoxserver.controllers;

import it.ixnetec.smartfoxserver.lib.ServerEvent;

import java.util.LinkedList;

/**
 * The queue of events waiting for a MessageHandler thread. enQueue refuses events beyond the
 * given capacity; deQueue waits until an event is there.
 */
public class EventQueue {
	private LinkedList<ServerEvent> events = new LinkedList<ServerEvent>();

	public synchronized boolean enQueue(ServerEvent e, int capacity) {
		// A capacity of zero or less means no limit.
		if (capacity > 0 && events.size() >= capacity) {
			return false;
		}

		events.addLast(e);
		// Wakes every thread blocked in deQueue, not just one.
		notifyAll();

		return true;
	}

	public synchronized ServerEvent deQueue() throws InterruptedException {
		// A loop, not an if: after waking, another consumer may already have taken the event.
		while (events.isEmpty()) {
			wait();
		}

		// Events leave in arrival order.
		return events.removeFirst();
	}

	public synchronized int size() {
		return events.size();
	}
}
