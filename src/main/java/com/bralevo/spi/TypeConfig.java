/*
 * Empty marker interface that declares no members, so implementing it adds no behaviour.
 */
package com.bralevo.spi;

public interface TypeConfig
{
}
