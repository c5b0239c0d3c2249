/*
 * Ties CleanupTask's runs to the web application's life: the container calls contextInitialized at
 * deployment and contextDestroyed at shutdown, and one scheduler thread does the runs in between.
 * On shutdown stopTask is called first, then the executor is shut down, which stops later runs but
 * does not interrupt a run in progress.
 */
package com.calvodex.wsmfw.ids.authn.base.onpremise.taskengine;

import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Plays the task engine's part: runs CleanupTask at the start and every 5 minutes.
 */
@WebListener
public class CleanupTaskScheduler implements ServletContextListener {

	private static final Logger LOGGER = Logger.getLogger(CleanupTaskScheduler.class.getName());

	private final CleanupTask cleanupTask = new CleanupTask();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	@Override
	public void contextInitialized(ServletContextEvent event) {
		scheduler.scheduleAtFixedRate(() -> {
			// Only TaskExecutionException is caught here. An unchecked exception from a run would
			// end the schedule, since scheduleAtFixedRate runs nothing more once a run throws.
			try {
				cleanupTask.executeTask(new TaskContext());
			}
			catch (TaskExecutionException e) {
				LOGGER.log(Level.INFO, "Exception while executing CleanupTask", e);
			}
		}, 0, 5, TimeUnit.MINUTES);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		try {
			cleanupTask.stopTask();
		}
		catch (TaskExecutionException e) {
			LOGGER.log(Level.INFO, "Exception while stopping CleanupTask", e);
		}
		scheduler.shutdown();
	}

}
