/*
 * Runs submitted commands one at a time on a single shared background thread, created lazily on
 * the first execute call.
 */
package net.prisavex.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private static TaskManager manager;
	
	private ExecutorService threadPool;
	
	private TaskManager() {
		threadPool = Executors.newFixedThreadPool(1);
		logger.info("TaskManager initialized...");
		if(manager == null) {
			manager = this;
		}
	}
	
	/**
	 * Synchronized so concurrent first calls build only one manager and pool.
	 */
	public static synchronized void execute(Runnable command) {
		if(manager==null) {
			manager = new TaskManager();
		}
		manager.threadPool.execute(command);
	}

}
