/*
 * Holds one shared Pool whose factory makes a new GregorianCalendar whenever the pool asks for
 * one; getInstance creates that pool on first use.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.util.resource.Factory;
import com.midaza.rt.util.resource.Pool;

import java.util.GregorianCalendar;

final class CalendarPool
    extends Pool
{
    private static volatile CalendarPool instance;
    
    private CalendarPool()
    {
        super(new Factory() {
            public Object create()
            {
                return new GregorianCalendar();
            }
        });
    }
    
    static CalendarPool getInstance()
    {
        // Double-checked locking: the volatile field lets the unlocked read see only a fully built
        // pool, and the locked recheck stops two threads from creating two pools.
        if (instance != null)
            return instance;
        synchronized (CalendarPool.class) {
            if (instance != null)
                return instance;
            return instance = new CalendarPool();
        }
    }
}
