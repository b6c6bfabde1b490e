/*
 * Counts how often one transaction holds a read lock, starting at 1.
 */
package com.midaza.rt.concurrency.scheduler.sieve;

class ReadTransactionCtx {
	private int useCounter = 1;
	
	public ReadTransactionCtx(){
		super();
	}

	public int incUseCounter(){
		return ++useCounter;
	}
	
	public int decUseCounter(){
		return --useCounter;
	}
}
