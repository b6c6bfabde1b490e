/*
 * Carries one audit message with its source and a severity that must be exactly one of the four
 * constants. The constructor rejects any other value, so toString always finds a label.
 */
package com.midaza.rt.util.audit;

import java.util.EventObject;

public class AuditEvent
	extends EventObject
{
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 4;
	public static final int FATAL = 8;

	private String msg;

	private int severity;

	public AuditEvent(Object src, String msg, int severity)
	{
		super(src);
		this.msg = msg;
		this.severity = severity;
		check();
	}

	/**
	 * For example, severity 3 or 0 throws IllegalArgumentException.
	 */
	private void check()
	{
		switch (severity)
		{
		case INFO:
			return;
		case WARNING:
			return;
		case ERROR:
			return;
		case FATAL:
			return;
		default:
			throw new IllegalArgumentException("illegal severity: " + severity);
		}
	}

	public String getMessage()
	{
		return msg;
	}

	public int getSeverity()
	{
		return severity;
	}

	/**
	 * Labels are padded to nine characters so messages line up, as in "INFO     Context service:
	 * started".
	 */
	public String toString()
	{
		String tmp = "";
		switch (severity)
		{
		case INFO:
			tmp += "INFO     ";
			break;
		case WARNING:
			tmp += "WARNING  ";
			break;
		case ERROR:
			tmp += "ERROR    ";
			break;
		case FATAL:
			tmp += "FATAL    ";
			break;
		}
		return tmp + getSource().toString() + ": " + msg;
	}
}
