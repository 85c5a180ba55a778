package it.ixnetec.smartfoxserver;

import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.lib.ServerEvent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Writes the outgoing messages, each ended by a NUL byte. Every channel has its own queue of at
 * most ConfigData.MAX_CHANNEL_QUEUE messages; the writer threads empty the queues in order.
 */
public class EventWriter {
	/**
	 * One lock guards both the queues and the pending list; a channel has a queue only while it
	 * holds unwritten messages.
	 */
	private HashMap<SocketChannel, LinkedList<ByteBuffer>> queues = new HashMap<SocketChannel, LinkedList<ByteBuffer>>();

	// Channels with queued data, each at most once, and not while a writer thread works on it
	private LinkedList<SocketChannel> pending = new LinkedList<SocketChannel>();

	public EventWriter() {
		// At least one writer thread starts, even when OUT_QUEUE_THREADS is zero or negative.
		for (int i = 0; i < Math.max(1, ConfigData.OUT_QUEUE_THREADS); i++) {
			Thread t = new Thread("EventWriter-" + i) {
				public void run() {
					writeLoop();
				}
			};

			// Daemon threads never keep the process alive on their own.
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Queue the event's message for each of its recipients
	 */
	public void handleEvent(ServerEvent e) {
		LinkedList recipients = e.getRecipients();

		if (recipients == null || e.getStrMsg() == null) {
			return;
		}

		if (ConfigData.DEBUG_OUTGOING_MESSAGES) {
			SmartFoxServer.log.info("OUT: " + e.getStrMsg());
		}

		// One byte array is shared by all recipients; each gets its own ByteBuffer wrapper, so
		// their write positions stay apart. For example, "abc" becomes 4 bytes, the last one 0.
		byte[] data = (e.getStrMsg() + "\0").getBytes(StandardCharsets.UTF_8);

		synchronized (queues) {
			for (Iterator it = recipients.iterator(); it.hasNext();) {
				SocketChannel ch = (SocketChannel) it.next();

				if (ch == null || !ch.isOpen()) {
					continue;
				}

				LinkedList<ByteBuffer> q = queues.get(ch);

				if (q == null) {
					q = new LinkedList<ByteBuffer>();
					queues.put(ch, q);
					// Only a new queue puts the channel on pending. A channel with a queue is
					// either pending already or being written by a thread, which goes on to the
					// new message.
					pending.add(ch);
				}

				// A full queue drops the message for this channel only; the other recipients still
				// get it.
				if (q.size() >= ConfigData.MAX_CHANNEL_QUEUE) {
					SmartFoxServer.outGoingDroppedMessages++;
					continue;
				}

				q.add(ByteBuffer.wrap(data));
			}

			// The writers recheck pending after waking, so waking them when nothing was queued
			// does no harm.
			queues.notifyAll();
		}
	}

	/**
	 * Messages waiting in all queues
	 */
	public int getQueueSize() {
		int size = 0;

		synchronized (queues) {
			for (Iterator<LinkedList<ByteBuffer>> it = queues.values().iterator(); it.hasNext();) {
				size += it.next().size();
			}
		}

		return size;
	}

	private void writeLoop() {
		while (true) {
			SocketChannel ch;
			ByteBuffer buf;

			synchronized (queues) {
				while (pending.isEmpty()) {
					try {
						queues.wait();
					} catch (InterruptedException ie) {
						return;
					}
				}

				// Taking the channel off pending gives this thread the only write access to it
				// until it is put back.
				ch = pending.removeFirst();
				buf = queues.get(ch).getFirst();
			}

			boolean stalled = false;

			try {
				// Write this channel's messages until its queue is empty or the socket is full
				while (buf != null) {
					int n = ch.write(buf);
					SmartFoxServer.dataOUT += n;

					synchronized (queues) {
						LinkedList<ByteBuffer> q = queues.get(ch);

						// A partial write means the socket buffer is full. The buffer keeps its
						// position, so the rest is written later without repeating bytes.
						if (buf.hasRemaining()) {
							stalled = true;
							pending.addLast(ch);
							buf = null;
						} else {
							q.removeFirst();

							if (q.isEmpty()) {
								// Dropping the empty queue lets the next handleEvent put the
								// channel on pending again.
								queues.remove(ch);
								buf = null;
							} else {
								buf = q.getFirst();
							}
						}
					}
				}
			} catch (IOException ioe) {
				// The channel is closed: its messages are dropped
				synchronized (queues) {
					queues.remove(ch);
					pending.remove(ch);
				}
			}

			// A short pause, so a channel whose socket stays full is not retried in a tight loop.
			if (stalled) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}
