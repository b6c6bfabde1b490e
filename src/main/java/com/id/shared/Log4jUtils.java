package com.id.shared;

import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Configures log4j from code.
 */
public final class Log4jUtils
{
	private Log4jUtils()
	{
	}

	/**
	 * Drops every appender and level set so far.
	 */
	public static void reset()
	{
		LogManager.resetConfiguration();
	}

	/**
	 * Sets the root level and adds an appender writing to standard output with the given pattern.
	 */
	public static void addRootConsoleAppender(Level level, String pattern)
	{
		Logger root = Logger.getRootLogger();
		root.setLevel(level);
		root.addAppender(new ConsoleAppender(new PatternLayout(pattern)));
	}

	/**
	 * Sets the root level and adds an appender appending to the given file with the given pattern.
	 */
	public static void addRootFileAppender(Level level, String pattern, String fileName) throws IOException
	{
		Logger root = Logger.getRootLogger();
		root.setLevel(level);
		root.addAppender(new FileAppender(new PatternLayout(pattern), fileName, true));
	}
}
