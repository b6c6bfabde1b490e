package com.midaza.jdo.event;

/**
 * A progress listener throws it to cancel the operation in progress.
 */
public class ProgressCancel
    extends RuntimeException
{
    public ProgressCancel(String message)
    {
        super(message);
    }
}
