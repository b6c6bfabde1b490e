package com.id.shared.app.util;

import jargs.gnu.CmdLineParser;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Command line parser that keeps a help text per option and prints the options as usage.
 */
public class CmdLineHelpParser extends CmdLineParser
{
	private final Map<Option, String> helps = new IdentityHashMap<Option, String>();

	public void addHelp(Option option, String help)
	{
		helps.put(option, help);
	}

	/**
	 * Prints every option added to this parser to standard output, ordered by long form, with its
	 * help text where one was added, e.g. "  -f, --file=&lt;value&gt;  ID LOGIK Server Property Datei".
	 */
	public void printUsage()
	{
		Set<Option> options = new LinkedHashSet<Option>(getOptions());
		options.addAll(helps.keySet());
		String format = "  %-" + options.stream().mapToInt(option -> form(option).length()).max().orElse(0) + "s  %s";
		System.out.println("Usage:");
		options.stream().sorted(Comparator.comparing(Option::longForm)).forEach(option -> System.out.println(
			String.format(format, form(option), helps.getOrDefault(option, "")).replaceAll("\\s+$", "")));
	}

	private static String form(Option option)
	{
		return (option.shortForm() != null ? "-" + option.shortForm() + ", " : "    ")
			+ "--" + option.longForm() + (option.wantsValue() ? "=<value>" : "");
	}

	/**
	 * The options of the jargs parser, which keeps them in a private table by short and long form.
	 */
	@SuppressWarnings("unchecked")
	private Collection<Option> getOptions()
	{
		try
		{
			Field field = CmdLineParser.class.getDeclaredField("options");
			field.setAccessible(true);
			return ((Map<String, Option>) field.get(this)).values();
		}
		catch (ReflectiveOperationException e)
		{
			return helps.keySet();
		}
	}
}
