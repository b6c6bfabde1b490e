/*
 * Reusable daemon worker threads: each starts when it is built and waits on its monitor until
 * start(Runnable) hands it a task. It then runs the task, clears it and queues itself in the
 * shared unlimited pool for the next create. free interrupts the thread, which leaves run at its
 * next wait, so Pool.clear stops queued threads.
 */
package com.midaza.rt.util.resource;

public class PooledThread extends Thread implements Resource {

    private static Pool pool = new Pool(new Factory() {
            public Object create() {
                return new PooledThread();
            }
        });

    public static PooledThread create() {
        return (PooledThread)pool.create();
    }

    private static int highestId = 0;

    private static synchronized int newId() {
        return highestId++;
    }

    private Runnable task;
    private Object monitor;

    private PooledThread() {
        super("FastObjects-"+newId());
        monitor = new Object();
        setDaemon(true);
        start();
    }

    public void start(Runnable task) {
        synchronized(monitor) {
            this.task = task;
            monitor.notify();
        }
    }

    public void run() {
        while (true) {
            synchronized(monitor) {
                while(task == null) {
                    try {
                        monitor.wait();
                    } catch(InterruptedException ie) {
                        return;
                    }

                }
            }
            // A task that throws ends this thread, and the thread is not queued again.
            task.run();
            task = null;
            pool.reuse(this);
        }
    }

    public void free() {
        interrupt();
    }

    public void freeNative() {        
    }
}
