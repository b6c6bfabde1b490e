package com.id.shared.app.interruption;

import org.apache.log4j.Logger;

/**
 * Default interruption handler that records an interrupt and runs an optional
 * callback when it is received.
 *
 */
public class DefaultInterruptionHandler implements InterruptionHandler {
    /** Logger for this class. */
    private static Logger logger = Logger.getLogger(DefaultInterruptionHandler.class);
    /** Has this interruption been interrupted. */
    private volatile boolean interrupted = false;
    private volatile Runnable executeOnInterrupt = null;

    /**
     * Returns whether the interruption has been interrupted.
     *
     * @return Whether the interruption has been interrupted.
     */
    @Override
    public boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Interrupt the interruption.
     */
    @Override
    public void interrupt() {
        logger.info("Interrupt received.");
        // The flag is set before the callback runs, so a callback that checks isInterrupted
        // already sees true.
        this.interrupted = true;
        Runnable executeOnInterrupt = this.executeOnInterrupt;
        if (executeOnInterrupt != null && this.executeOnInterrupt != null)
        {
            // The callback runs on the thread that called interrupt. If it throws, the exception
            // reaches that caller, but the flag stays set.
            executeOnInterrupt.run();
        }
    }

    @Override
    public synchronized Runnable getExecuteOnInterrupt() {
        return executeOnInterrupt;
    }

    @Override
    public synchronized void setExecuteOnInterrupt(Runnable executeOnInterrupt) {
        this.executeOnInterrupt = executeOnInterrupt;
    }
}
