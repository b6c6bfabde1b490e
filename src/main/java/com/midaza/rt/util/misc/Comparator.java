package com.midaza.rt.util.misc;

/**
 * The runtime's comparator type; {@link Collections#sort} orders lists with it.
 */
public interface Comparator extends java.util.Comparator
{
}
