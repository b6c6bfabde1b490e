package com.id.persistence;

/**
 * Utility class to manage SQL and escape string constants in it.
 */
public class SQLUtils {
  /**
   * A constant representing the SINGLE_QUOTE character &apos;.
   */
  public static char SINGLE_QUOTE = '\'';

  /**
   * The wildcard used to represent one character in a LIKE operator.
   */
  public static char DEFAULT_ONE_CHAR_WILDCARD = '_';

  /**
   * The wildcard used to represent a sequence of undefined or unknown amount of characters in a LIKE operator.
   */
  public static char DEFAULT_SEQUENCE_WILDCARD = '%';

  /**
   * The escape character used to escape wildcards used within a LIKE statement.
   * Alternatively you can redefine it using the ESCAPE clause.
   */
  public static char DEFAULT_ESCAPE_CHAR = '\\';

  private SQLUtils() {
  }

  //
  // Define some simple escape techniques for SQL statements.
  //

  /**
   * Escapes all single quotes from the provided charSequence by a second sequence.
   * @param charSequence the charSequence to be escaped
   * @return the escaped charSequence
   */
  public static CharSequence simpleEscape(CharSequence charSequence) {
    // A null input returns null, not an empty sequence. Example: O'Neil becomes O''Neil.
    StringBuilder strB = null;
    if (charSequence != null) {
      strB = new StringBuilder();
      for (int i = 0; i < charSequence.length(); i++) {
        char c = charSequence.charAt(i);
        if (c == SINGLE_QUOTE) {
          strB.append(SINGLE_QUOTE);
        }
        strB.append(c);
      }
    }
    return strB;
  }

  /**
   * Escapes all characters in a like statement of the provided charSequence
   * 
   * @param charSequence the charSequence to be escaped
   * @return the escaped charSequence
   */
  public static CharSequence likeEscape(CharSequence charSequence, boolean escapeBrackets) {
    // Uses the static default characters as they are at call time.
    return likeEscape(charSequence, escapeBrackets, DEFAULT_ONE_CHAR_WILDCARD, DEFAULT_SEQUENCE_WILDCARD, DEFAULT_ESCAPE_CHAR);
  }

  /**
   * Escapes all characters in a like statement of the provided charSequence
   * 
   * @param charSequence the charSequence to be escaped
   * @return the escaped charSequence
   */
  public static CharSequence likeEscape(CharSequence charSequence, boolean escapeBrackets, char oneCharWildcard, char sequenceWildcard, char escapeChar) {
    StringBuilder strB = null;
    if (charSequence != null) {
      strB = new StringBuilder();
      for (int i = 0; i < charSequence.length(); i++) {
        char c = charSequence.charAt(i);
        // A quote is always doubled, never prefixed with escapeChar, and is checked before the
        // wildcards.
        if (c == SINGLE_QUOTE) {
          strB.append(SINGLE_QUOTE);
        } else if (c == oneCharWildcard || c == sequenceWildcard || c == escapeChar || (escapeBrackets && (c == '[' || c == ']'))) {
          // Example with defaults: 50%_a becomes 50\%\_a. With escapeBrackets, [x] becomes \[x\].
          // The same escapeChar must be declared in the LIKE ESCAPE clause when it is not the
          // database default.
          strB.append(escapeChar);
        }
        strB.append(c);
      }
    }
    return strB;
  }

}
