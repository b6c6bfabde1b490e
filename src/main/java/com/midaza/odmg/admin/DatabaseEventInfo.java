package com.midaza.odmg.admin;

/**
 * Read-only view of one admin event. Each getter delegates, so the values are whatever the wrapped
 * event reports.
 */
public class DatabaseEventInfo 
{
 	private com.midaza.jdo.admin.DatabaseEventInfo jdoEvent=null;
	
	/**
	 * Package-private. EventIterator.next builds a new wrapper on every call, so two calls never
	 * return the same object.
	 */
	DatabaseEventInfo(com.midaza.jdo.admin.DatabaseEventInfo evt)
	{
		jdoEvent = evt;	
	}
	
	/**
	 * Retrieve the event's eventGroup
	 *@return eventGroup
	 */
	public int getEventGroup()
	{
		return jdoEvent.getEventGroup();
	}
	 
	/**
	 * Retrieve the event's eventId
	 *@return eventId
	 */
	public int getEventId()
	{
		return jdoEvent.getEventId();
	}
	
	/**
	 * Retrieve the event's errorCode
	 *@return errorCode
	 */
	public int getErrorCode()
	{
		return jdoEvent.getErrorCode();
	}
	
	/**
	 * Retrieve the event's message
	 *@return message
	 */
	public java.lang.String getEventMessage()
	{
		return jdoEvent.getEventMessage();
	}
	
	/**
	  * Returns the string representation of the event
	  */
	public String toString()
	{
		return jdoEvent.toString();
	}
}
