package it.ixnetec.smartfoxserver.admin;

/**
 * A task that the AdminTaskExecutor runs once its time has come. A repeating task runs again after
 * the same interval that separated its creation from its first run.
 */
public abstract class AbstractAdminTask {
	long executionTime;
	long interval;
	boolean repeat;

	/**
	 * @param executionTime	when to run, in System.currentTimeMillis() terms
	 * @param repeat	run again every (executionTime - now) milliseconds
	 */
	public AbstractAdminTask(long executionTime, boolean repeat) {
		this.executionTime = executionTime;
		this.interval = executionTime - System.currentTimeMillis();
		this.repeat = repeat;
	}

	public abstract void execute();
}
