package it.ixnetec.smartfoxserver.admin;

import it.ixnetec.smartfoxserver.SmartFoxServer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimerTask;

/**
 * Runs the admin tasks whose time has come, each time its Timer fires it.
 */
public class AdminTaskExecutor extends TimerTask {
	private LinkedList tasks;

	public AdminTaskExecutor() {
		tasks = new LinkedList();
	}

	public void addTask(AbstractAdminTask task) {
		synchronized (tasks) {
			tasks.add(task);
		}
	}

	public void run() {
		// now is read once, so every task in this pass is judged against the same instant.
		long now = System.currentTimeMillis();
		LinkedList due = new LinkedList();

		// Due tasks are only collected under the lock. They run after it is released, so a slow
		// task does not block addTask on other threads.
		synchronized (tasks) {
			Iterator it = tasks.iterator();

			while (it.hasNext()) {
				AbstractAdminTask task = (AbstractAdminTask) it.next();

				if (task.executionTime <= now) {
					due.add(task);

					// A repeating task is rescheduled from now, not from its old time, so a late
					// firing shifts all later runs. With an interval of zero or less it is due on
					// every firing.
					if (task.repeat)
						task.executionTime = now + task.interval;
					else
						it.remove();
				}
			}
		}

		Iterator it = due.iterator();

		while (it.hasNext()) {
			AbstractAdminTask task = (AbstractAdminTask) it.next();

			// A failing task must not stop the Timer, which would drop every later task
			try {
				task.execute();
			} catch (Exception e) {
				SmartFoxServer.log.warning("Admin task failed: " + e);
			}
		}
	}
}
