/*
 * Declares three identity accessors, two returning int and one short.
 */
package com.midaza.rt.db;

public interface Identifiable {

	public int _pt_getBlkId();

	public int _pt_getLVal();

	public short _pt_getHVal();

}
