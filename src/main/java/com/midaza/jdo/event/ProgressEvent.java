/*
 * Reports the progress of a long task as a start, a finish, a percentage step, or an information
 * message carrying short text, long text and an error code.
 */
package com.midaza.jdo.event;

import java.util.EventObject;

public class ProgressEvent extends EventObject
{
	public static final int    STARTING   = 1;
	public static final int    FINISHED   = 2;
	public static final int    PROGRESS   = 4;
	public static final int    INFORMATION  = 8;

	private int        eventType;
	private int        percentage;
	private String     text;
	private String     longText;
	private int        errorCode;

	public ProgressEvent(Object source, int eventType)
	{
		super(source);
		this.eventType = eventType;
		// A start counts as 0 percent and every other type counts as 100, so a FINISHED event
		// reads as complete.
		percentage = (eventType == STARTING) ? 0 : 100;
		text = null;
		longText = null;
		errorCode = 0;
	}

	public ProgressEvent(Object source, int type, int percentage)
	{
		super(source);
		this.eventType = PROGRESS;
		this.percentage = percentage;
		text = null;
		longText = null;
		errorCode = 0;
	}

	/**
	 * Information events carry a fixed 0 percent.
	 */
	public ProgressEvent(Object object, String shortText, String longText, int errorCode)
	{
		super(object);
		this.eventType = INFORMATION;
		this.percentage = 0;
		this.text = shortText;
		this.longText = longText;
		this.errorCode = errorCode;

	}

	public int getPercentage()
	{
		return percentage;
	}

	public String getText()
	{
		return text;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String toString()
	{
		String des = null;

		switch (eventType)
		{
			case PROGRESS:
				des = "" + percentage + " percent ";
				break;

			case FINISHED:
				des = "finished ";
				break;

			case STARTING:
				des = "starting ";
				break;

			case INFORMATION:
				des = this.text;
				// A zero error code means no code is shown: text "disk" with code 5 gives "disk
				// err: 5 ", and with code 0 gives "disk ".
				if (errorCode != 0)
					des = des + " err: " + errorCode + " ";
				else
					des = des + " ";
				break;
		}
		// A type other than the four constants leaves des null, so null is returned.
		return des;
	}

	public int getEventType()
	{
		return eventType;
	}
}
