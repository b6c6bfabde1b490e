package com.id.shared.app.util;

import jargs.gnu.CmdLineParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line parser that keeps a help text per option and prints them as usage.
 */
public class CmdLineHelpParser extends CmdLineParser
{
	private final List<Option> options = new ArrayList<Option>();
	private final List<String> helps = new ArrayList<String>();

	/**
	 * Adds a help text for an option; options are listed in the order their help was added.
	 */
	public void addHelp(Option option, String help)
	{
		options.add(option);
		helps.add(help);
	}

	/**
	 * Prints one line per option with help to standard output, e.g.
	 * "  -f, --file=&lt;value&gt;  ID LOGIK Server Property Datei".
	 */
	public void printUsage()
	{
		List<String> forms = new ArrayList<String>();
		int width = 0;
		for (Option option : options)
		{
			String form = (option.shortForm() != null ? "-" + option.shortForm() + ", " : "    ")
				+ "--" + option.longForm() + (option.wantsValue() ? "=<value>" : "");
			forms.add(form);
			width = Math.max(width, form.length());
		}
		System.out.println("Usage:");
		for (int i = 0; i < options.size(); i++)
		{
			System.out.println(String.format("  %-" + width + "s  %s", forms.get(i), helps.get(i)));
		}
	}
}
