/*
 * Base type metadata that gives only the type's name; ClassMetaData builds on it.
 */
package com.bralevo.spi;

public interface TypeMetaData
{
   String _getName();
}
