/*
 * Mule messaging exception strategy that rolls back the transaction as its parent does, then
 * blocks the current thread for a configured number of milliseconds before returning.
 */
package com.privomex.mule.exceptionstrategy;

import org.mule.api.exception.RollbackSourceCallback;
import org.mule.exception.DefaultMessagingExceptionStrategy;

public class DelayedRollbackExceptionStrategy extends DefaultMessagingExceptionStrategy {
	private long rollbackDelay; // ms

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void rollback(RollbackSourceCallback rollbackCallback) {
		if(logger.isDebugEnabled())
		{
			logger.debug("Rolling back transaction.");
		}
		
		super.rollback(rollbackCallback);
		
		try
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Sleeping for " + rollbackDelay + " ms.");
			}
			// Runs after the rollback; the default of 0 returns at once, and a negative delay
			// makes Thread.sleep throw.
			Thread.sleep(rollbackDelay);
		}
		catch (InterruptedException e)
		{
			// keep the interrupt for the callers, such as a shutdown
			Thread.currentThread().interrupt();
		}
	}
	
	public long getRollbackDelay() {
		return rollbackDelay;
	}

	public void setRollbackDelay(long rollbackDelay) {
		this.rollbackDelay = rollbackDelay;
	}
}
