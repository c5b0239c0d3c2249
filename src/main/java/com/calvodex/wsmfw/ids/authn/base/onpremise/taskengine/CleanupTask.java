/*
 * Runs as a scheduled task and performs three cleanups in a fixed order: the state manager, the
 * authentication tokens, then the claimed one-time-code buffer. An exception in any step skips the
 * steps after it. It is logged at INFO and is not rethrown as TaskExecutionException.
 */
package com.calvodex.wsmfw.ids.authn.base.onpremise.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl.GoogleAuthenticator;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnTokenManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupTask implements Task{
	
	private static final Logger LOGGER = Logger.getLogger(CleanupTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		try{
			
			LOGGER.log(Level.INFO,"CleanupTask.executeTask(): CleanUp job initiated...");
			
			StateManager.cleanup();		//cleaning up State Manager
			LOGGER.log(Level.INFO,"CleanupTask.executeTask(): State Manager CleanUp completed successfully...");
			
			AuthnTokenManager.cleanup();	//cleaning up AuthnTokenManager
			LOGGER.log(Level.INFO,"CleanupTask.executeTask(): AuthnTokenManager CleanUp completed successfully...");
			
			//clear used totp details once the time expired
			GoogleAuthenticator.clearUsedTOTPBuffer();
			LOGGER.log(Level.INFO,"CleanupTask.executeTask(): TOTP Buffer cleanup completed successfully...");
			
			LOGGER.log(Level.INFO,"CleanupTask.executeTask(): CleanUp job completed...");
			
			
		}catch(Exception e){
			
			// The failure is only logged at INFO, so the scheduler sees the run as finished.
			LOGGER.log(Level.INFO,"Exception while executing executeTask",e);
			
		}

	}

	/**
	 * There is nothing to interrupt, so stopping does nothing.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
		
	}

}
