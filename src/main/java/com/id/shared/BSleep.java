package com.id.shared;

/**
 * Pauses the calling thread.
 */
public final class BSleep
{
	private BSleep()
	{
	}

	/**
	 * Sleeps the given milliseconds. An interrupt ends the pause early and stays set on the thread.
	 */
	public static void doSleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
