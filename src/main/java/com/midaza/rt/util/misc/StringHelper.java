package com.midaza.rt.util.misc;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringHelper
{
    // quoteChars can be modified
    static final char[] quoteChars = {'\"', '\''};

    /**
     * Replaces every backslash with two backslashes
     * 
     * @param str String to be changed
     * @return returns the changed String
     */
    public static String protectBackslashesInQuotes(String str)
    {
        int beginIndex = 0;
        // For example, a\b becomes a\\b. str must not be null.
        int idx = str.indexOf('\\');
        String result = "";
        while (idx != -1)
        {
            result += str.substring(beginIndex, idx);
            result += "\\\\"; // escape the \ char 
            beginIndex = idx+1;
            idx = str.indexOf('\\', beginIndex);
        }
        result += str.substring(beginIndex);
        return result;
    }

    /**
     * With no delimiters, only whitespace separates the parts.
     */
    public final static String[] stringToArray(String aStr)
    {
    	return stringToArray(aStr, new char[0]);
    }

    public final static String[] stringToArray(String aStr, char delim)
    {
    	return stringToArray(aStr, new char[] { delim });
    }

    public final static String[] stringToArray(String aStr, char delim[])
    {
        List list = stringToListNoSpace(aStr, delim);
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Converts a given string to a <List>. The individual parts
     * in string have to be separated by <delim> and can start with and contain
     * quotes.
     * example:
     * input-String:
     * "-x "
     * output-List:
     * [ -x  ]
     * 
     * @param aStr the string to split
     * @param delim characters splitting the string into parts
     * @return returns a <List> produced by spliting up <aStr> if it contains one of the given delimiters'
     */    
    public static List stringToListNoSpace(String aStr, char[] delim)
    {
        List list = new ArrayList();
        StreamTokenizer stk = new StreamTokenizer(new StringReader(aStr));
        // characters in range 33 to 64 serve as ordinary characters 
        stk.ordinaryChars('!', '@');
        // Every printable ASCII character becomes a word character. The ordinaryChars call before
        // this clears the default number and comment flags, so digits, '-', '.' and '/' stay
        // inside words.
        stk.wordChars('!', '~');
        // Delimiters are set after wordChars so that they override it. Space and control
        // characters keep their default whitespace role, so they always split. For example, "a
        // b,c" with ',' gives [a, b, c].
        for (int i=0; i < delim.length; i++)
            stk.whitespaceChars(delim[i], delim[i]);
            
        // the quote characters make their content interpreted as a string token 
        for (int i=0; i < quoteChars.length; i++)
            stk.quoteChar(quoteChars[i]);
            
        try
        {
            while (stk.nextToken() != StreamTokenizer.TT_EOF)
                list.add(stk.sval);
        }
        catch (IOException e) { }
        return list;
    }

    /**
     * Splits from the end and does no quote handling. For example, "a,,b" gives [a, "", b] and
     * "a," gives [a, ""], but ",a" gives [a]. An empty string gives an empty list.
     */
    public static List stringToList(String aStr, char split)
    {
        List list = new ArrayList();
        int idx1, idx2 = aStr.length();
        while(idx2 > 0)
        {
            idx1 = aStr.lastIndexOf(split, idx2-1);
            list.add(0, aStr.substring(idx1+1, idx2));
            idx2 = idx1;
        } 
        return list;
    }
    
	/**
	 * Elements containing split are quoted so stringToArray can read them back. For example, ["a
	 * b", "c"] with ' ' gives "a b" c, with the first element in double quotes.
	 */
	public static String arrayToString(String as[], char split)
	{
        if (as == null)
            return null;
            
		StringBuffer aStr = new StringBuffer();

        if (as.length > 0)
        {
            char split2[] = { split };
            
            aStr.append(protectWhitespaces(as[0], split2));
            for (int i = 1; i < as.length; i++)
            {
                aStr.append(split);
                aStr.append(protectWhitespaces(as[i], split2));
            }
        }

		return aStr.toString();
	}
	
	/**
	 * Appends the elements of a list to one string separated by the character split
	 * @param list
	 * @param split
	 * @return the elements of a list to one string separated by the character split or null if list is null
	 */
	public static String listToString(List list, char split)
	{
        // Unlike arrayToString, elements are joined without quoting.
        if (list == null)
            return null;
            
		StringBuffer aStr = new StringBuffer();

        Iterator iter = list.iterator();
        
        if (iter.hasNext())
            aStr.append((String)iter.next());
        
        while (iter.hasNext())
        {
            aStr.append(split);
            aStr.append((String)iter.next());
        }
        
        return aStr.toString();
	}

    /**
     * Answers if one of the given characters appears in a certain string
     * 
     * @param str
     *            the string to be tested for one of the given characters
     * @param delim
     *            the characters to be tested for
     * @return Returns true if <str> contains one of the given <delims>.
     */
    public static boolean containsChar(String str, char[]delim)
    {
    	for (int i=0; i < delim.length; i++)
    		if (str.indexOf(delim[i]) != -1)
            	return true;		
		return false;
    }
    
	/**
	 * Encloses the given String in the first quote character, escaping its backslashes, unless it already starts and ends with the same quote character. 
	 * @return the given aString if it is already quoted, otherwise the quoted aString. 
	 */
	public static String encloseInQuotes(String aString, char[] delim)
	{
		// return unchanged if aString already starts and ends with the same quote 
		char begin = aString.charAt(0);
		// aString must not be empty. Only a matching pair counts as quoted, so "x' still gets
		// quoted.
		char end = aString.charAt(aString.length()-1);    
		for (int i=0; i < quoteChars.length; i++)
			if (begin == quoteChars[i] && end == quoteChars[i])
				return aString;
                 
		aString = protectBackslashesInQuotes(aString);
		// quoteChars[0] is the double quote.
		return quoteChars[0] + aString + quoteChars[0];
	}
    
    public static String protectWhitespaces(String str, char[] delim)
    {
        if (containsChar(str, delim) || containsChar(str, spaceArray))
            return encloseInQuotes(str, delim);
        return str;
    }

	public static void main(String[] args) 
	{
		// Expects at least one argument.
		System.out.println(args[0]+" ---> "+encloseInQuotes(args[0], new char[]{' '}));
	}
	
	public final static char[] spaceArray = new char[]{' '};

}
