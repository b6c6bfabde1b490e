/*
 * Models a tree of report entries. Each entry carries a severity type, a subtype, a source, a
 * caption, text, action and link, plus child blocks. Identity rests on the seven fields only:
 * toString joins them with '|', equals and hashCode compare that string, and add uses it to skip
 * duplicates, so children play no part. fromString reads the same format back and print writes the
 * whole tree with indentation. The search methods walk the children depth first, with -1 or null
 * as wildcards for type, subtype, source and caption.
 */
package com.id.shared.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Diese Klasse stellt einen Informationsblock dar.
 * Über die Attribute <code>source</code> und <code>caption</code>
 * lässt sich ein Information eindeutig einer Quelle (z.B. einer
 * Prüfklasse des Datenbankchecks) zuordnen.
 */
public class InfoBlock {

	/**
	 * Child blocks in insertion order; getSubItems returns this list itself and setSubItems stores
	 * the given list as it is, so changes through either affect the tree.
	 */
	private List<InfoBlock> subItems = new ArrayList<InfoBlock>();
	
	private int type;
	
	/**
	 * Values for type; the field accepts any int, and the search methods read -1 as any type.
	 */
	public final static int TYPE_INFORMATION = 0;
	public final static int TYPE_WARNING = 1;
	public final static int TYPE_ERROR = 2;
	
	/**
	 * Values for subType, kept apart from the type constants; -1 again means any in searches.
	 */
	public final static int SUBTYPE_EXPLANATION = 0;
	public final static int SUBTYPE_HINT = 1;
	public final static int SUBTYPE_UNCRITICAL_ERROR = 2;
	public final static int SUBTYPE_CRITICAL_ERROR = 3;
	public final static int SUBTYPE_SEVERE_WARNING = 4;
	 
	private int subType;
	
	private String source;
	
	private String caption;
	
	private String text;
	
	private String action;
	
	private String link;
	
	public InfoBlock() {
		super();
	}
	
	public InfoBlock(int type, int subType, String source, String caption, String text, String action, String link) {
		this();
		this.type = type;
		this.subType = subType;
		this.source = source;
		this.caption = caption;
		this.text = text;
		this.action = action;
		this.link = link;
	}
	
	@Override
	public InfoBlock clone()
	{
		// Copies the fields and clones each child recursively; force true keeps children that
		// equal each other, which add(block) would drop.
		InfoBlock other = new InfoBlock(type, subType, source, caption, text, action, link);
		for (InfoBlock subBlock : subItems)
		{
			other.add(subBlock.clone(), true);
		}
		return other;
	}
	
	public void add(InfoBlock block)
	{
		add(block, false); 
	}
	
	public void add(InfoBlock block, boolean force)
	{
		// indexOf goes through equals, i.e. the seven fields, so a block whose fields match an
		// existing child is skipped even if its children differ.
		if (force || subItems.indexOf(block) < 0)
		{
			subItems.add(block);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof InfoBlock)) 
		{
			return false;
		}
		final InfoBlock other = (InfoBlock)obj;
		return other.toString().equals(toString());	
	}
	
	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
	
	@Override
	public String toString()
	{
		// For type 2, subType 3, source Check, caption Missing, text t and null action and link,
		// this gives 2|3|Check|Missing|t|null|null.
		return toString("|");
	}
	
	public String toString(String separator)
	{
		final StringBuilder b = new StringBuilder();
		try
		{
			append(b, separator);
		}
		catch (IOException e)
		{
			// bei StringBuilder kann dies nicht passieren
		}
		return b.toString();
	}
	
	private void append(Appendable builder, String separator) throws IOException
	{
		builder.append(Integer.toString(type)).append(separator);
		builder.append(Integer.toString(subType)).append(separator);
		builder.append(source).append(separator);
		builder.append(caption).append(separator);
		builder.append(text).append(separator);
		builder.append(action).append(separator);
		builder.append(link);
	}
	
	private void initFromString(String data)
	{
		// Limit 8 keeps seven fields and puts anything after a seventh '|' into an eighth token
		// that is ignored; fewer than seven tokens, or non-numeric type fields, throw.
		final String[] tokens = data.split("\\|", 8);
		if (tokens.length < 7)
		{
			throw new IllegalArgumentException("Wrong number of input fields, expected: 7, found: " + tokens.length);
		}
		type = Integer.parseInt(tokens[0]);
		subType = Integer.parseInt(tokens[1]);
		source = tokens[2];
		caption = tokens[3];
		text = tokens[4];
		action = tokens[5];
		link = tokens[6];
	}
	
	public static InfoBlock fromString(String data)
	{
		try
		{
			final InfoBlock ib = new InfoBlock();
			// Any runtime failure, including null data or a bad number, is logged and turned into
			// a null result.
			ib.initFromString(data);
			return ib;
		}
		catch (RuntimeException e)
		{
			Logger.getLogger(InfoBlock.class).error("Parsing error for <" + data + ">: " + e);
			return null;
		}
	}
	
	public String printToString()
	{
		return printToString(null);
	}
	
	public String printToString(String lineSeparator)
	{
		final StringBuilder builder = new StringBuilder();
		// The optional separator comes first. print starts every block with a newline plus two
		// spaces per level, so a root with one child gives newline, root fields, newline, two
		// spaces, child fields.
		if (lineSeparator != null)
		{
			builder.append(lineSeparator);
		}
		print(builder);
		return builder.toString();
	}
	
	public void print(Appendable builder)
	{
		try
		{
			print(builder, 0);
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error("Laufzeitfehler", e);
		}
	}
	
	protected void print(Appendable builder, int indentLevel) throws IOException
	{
		indent(builder, indentLevel);
		append(builder, "|");
		if (subItems != null)
		{
			for (InfoBlock item : subItems)
			{
				item.print(builder, indentLevel + 1); 
			}
		}
	}
	
	private void indent(Appendable builder, int indentLevel) throws IOException
	{
		builder.append("\n");
		for (int i = 0; i < indentLevel; ++i)
		{
			builder.append("  ");
		}
	}

	public List<InfoBlock> getSubItems()
	{
		return subItems;
	}
	
	public InfoBlock getFirstSubItem(boolean recursive, int type, int subType, String source, String captionRegex)
	{
		// A null regex means any caption; otherwise the pattern is compiled once for the whole
		// search.
		return getFirstSubItem(recursive, type, subType, source, captionRegex == null ? null : Pattern.compile(captionRegex));
	}
	
	public InfoBlock getFirstSubItem(boolean recursive, int type, int subType, String source, Pattern captionPattern)
	{
		return getFirstSubItem(recursive, ib -> ib.matches(type, subType, source, captionPattern));
	}
	
	public InfoBlock getFirstSubItem(boolean recursive, Predicate<InfoBlock> condition)
	{
		// Pre-order, depth first: each child is tested before its own children, this block itself
		// is never tested, and the first hit ends the search.
		final List<InfoBlock> subItems = getSubItems();
		if (subItems != null)
		{
			for (InfoBlock ib : subItems)
			{
				if (condition.test(ib))
				{
					return ib;
				}
				if (recursive)
				{
					final InfoBlock sub = ib.getFirstSubItem(recursive, condition);
					if (sub != null)
					{
						return sub;
					}
				}
			}
		}
		return null;
	}
	
	public List<InfoBlock> getMatchingSubItems(boolean recursive, int type, int subType, String source, String captionRegex, List<InfoBlock> result)
	{
		return getMatchingSubItems(recursive, type, subType, source, captionRegex == null ? null : Pattern.compile(captionRegex), result);
	}
	
	public List<InfoBlock> getMatchingSubItems(boolean recursive, int type, int subType, String source, Pattern captionPattern, List<InfoBlock> result)
	{
		return getMatchingSubItems(recursive, ib -> ib.matches(type, subType, source, captionPattern), result);
	}
	
	public List<InfoBlock> getMatchingSubItems(boolean recursive, Predicate<InfoBlock> condition, List<InfoBlock> result)
	{
		// The list is created only on the first hit, so the method returns the caller's list, or
		// null if that was null and nothing matched.
		List<InfoBlock> vResult = result;
		final List<InfoBlock> subItems = getSubItems();
		if (subItems != null)
		{
			for (InfoBlock ib : subItems)
			{
				if (condition.test(ib))
				{
					if (vResult == null)
					{
						vResult = new ArrayList<InfoBlock>();
					}
					vResult.add(ib);
				}
				if (recursive)
				{
					vResult = ib.getMatchingSubItems(recursive, condition, vResult); 
				}
			}
		}
		return vResult;
	}
	
	public boolean matches(int type, int subType, String source, Pattern captionPattern)
	{
		return matchesType(type) && matchesSubType(subType) && matchesSource(source) && matchesCaption(captionPattern);
	}

	private boolean matchesCaption(Pattern captionPattern)
	{
		// Needs a match of the whole caption, not a substring; a block without a caption fails any
		// given pattern.
		return captionPattern == null || (getCaption() != null && captionPattern.matcher(getCaption()).matches());
	}

	private boolean matchesSource(String source)
	{
		return source == null || source.equals(getSource()); 
	}

	private boolean matchesSubType(int subType)
	{
		return subType == -1 || getSubType() == subType;
	}

	private boolean matchesType(int type)
	{
		return type == -1 || getType() == type;
	}

	public void setSubItems(List<InfoBlock> subItems) {
		this.subItems = subItems;
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getSubType() {
		return subType;
	}
	public void setSubType(int subType) {
		this.subType = subType;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
	
	public void clearSubItems()
	{
		// Empties the list in place, which also clears a list that was handed in through
		// setSubItems.
		this.subItems.clear();
	}
	
}
