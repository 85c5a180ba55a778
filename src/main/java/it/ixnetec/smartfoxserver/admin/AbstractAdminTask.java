package it.ixnetec.smartfoxserver.admin;

import java.util.Timer;

/**
 * A task that the AdminTaskExecutor runs once its time has come. A repeating task runs again after
 * the same interval that separated its creation from its first run.
 */
public abstract class AbstractAdminTask {
	/**
	 * How long the restart and the halt wait, as the admin's message announces them
	 */
	static final long SIGNAL_DELAY = 10000;

	long executionTime;
	long interval;
	boolean repeat;

	/**
	 * @param executionTime	when to run, in System.currentTimeMillis() terms
	 * @param repeat	run again every (executionTime - now) milliseconds
	 */
	public AbstractAdminTask(long executionTime, boolean repeat) {
		this.executionTime = executionTime;
		// interval is the gap between creation and the first run: created at 1000 with
		// executionTime 11000, it is 10000. An executionTime already past gives zero or a negative
		// interval.
		this.interval = executionTime - System.currentTimeMillis();
		this.repeat = repeat;
	}

	public abstract void execute();

	/**
	 * Runs the task on an executor and timer of its own: the admin extension cancels its timer
	 * before it asks for a restart or a halt.
	 */
	void runOnOwnTimer() {
		AdminTaskExecutor executor = new AdminTaskExecutor();
		executor.addTask(this);

		// Timer.schedule refuses a negative delay, so a time already past runs at once. The daemon
		// timer does not keep the JVM alive.
		new Timer(true).schedule(executor, Math.max(0, interval));
	}
}
