package com.id.shared.app.interruption;

/**
 * Lets a running job be interrupted from outside: the job asks isInterrupted, others call
 * interrupt, which may run a callback.
 */
public interface InterruptionHandler {

    boolean isInterrupted();

    void interrupt();

    Runnable getExecuteOnInterrupt();

    void setExecuteOnInterrupt(Runnable executeOnInterrupt);
}
