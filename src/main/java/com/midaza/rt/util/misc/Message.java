package com.midaza.rt.util.misc;

/**
 * Class to store Information about errors and warning messages and their locations in files.
 * 
 * Derived classes especially for Errors and Warnings are possible.
 */
public class Message
{
	private String txt;

	private FileLocation loc;

	/**
	 * constructor with message and location
	 */
	public Message(String txt, FileLocation loc)
    {
        this.txt = txt;
        this.loc = loc;
    }

	/**
	 * @return returns the location of the message
	 */
	public FileLocation getFileLocation()
	{
		return loc;
	}

	/**
	 * @return returns the pure message
	 */
	public String getMessage()
	{
		return txt;
	}

	/**
	 * @return returns form location and message as a <String>
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();

		// Without a location only the text is returned. Otherwise it reads "At " + loc + ": " +
		// txt, using the location's toString.
		if (loc != null)
		{
			s.append("At " + loc + ": ");
		}

		s.append(txt);
		return s.toString();
	}
}
