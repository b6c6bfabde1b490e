/*
 * Defines the integer code for each token kind of the query grammar. JDOQLSetOrderingParser
 * implements this interface but matches tokens by literal number, such as 54 for IDENTIFIER and 46
 * for COMMA. Its _tokenNames table is indexed by these same codes. Renumbering a constant
 * therefore means updating both the parser's literals and that table.
 */
package com.midaza.rt.jdoql.parser.generate;

public interface JDOQLLexerTokenTypes {
  /**
   * Codes 0 and 2 have no constant here. The parser's name table fills those slots with
   * placeholders so that each index still equals its code.
   */
  public final static int EOF = 1;
  public final static int NULL_TREE_LOOKAHEAD = 3;
  public final static int DOT = 4;
  public final static int INTEGER_LITERAL = 5;
  public final static int LONG_LITERAL = 6;
  public final static int FLOAT_LITERAL = 7;
  public final static int DOUBLE_LITERAL = 8;
  public final static int LITERAL_boolean = 9;
  public final static int LITERAL_byte = 10;
  public final static int LITERAL_char = 11;
  public final static int LITERAL_short = 12;
  public final static int LITERAL_int = 13;
  public final static int LITERAL_float = 14;
  public final static int LITERAL_long = 15;
  public final static int LITERAL_double = 16;
  public final static int LITERAL_this = 17;
  public final static int LITERAL_super = 18;
  public final static int LITERAL_false = 19;
  public final static int LITERAL_true = 20;
  public final static int LITERAL_null = 21;
  public final static int LITERAL_import = 22;
  /**
   * These two keywords, codes 23 and 24, are the only ones the ordering parser accepts after a
   * field name.
   */
  public final static int LITERAL_ascending = 23;
  public final static int LITERAL_descending = 24;
  public final static int LPAREN = 25;
  public final static int RPAREN = 26;
  public final static int EQUAL = 27;
  public final static int LNOT = 28;
  public final static int BNOT = 29;
  public final static int NOT_EQUAL = 30;
  public final static int DIV = 31;
  public final static int PLUS = 32;
  public final static int MINUS = 33;
  public final static int STAR = 34;
  public final static int MOD = 35;
  public final static int GE = 36;
  public final static int GT = 37;
  public final static int LE = 38;
  public final static int LT = 39;
  public final static int BXOR = 40;
  public final static int BOR = 41;
  public final static int LOR = 42;
  public final static int BAND = 43;
  public final static int LAND = 44;
  public final static int SEMI = 45;
  public final static int COMMA = 46;
  public final static int WS = 47;
  public final static int CHAR_LITERAL = 48;
  public final static int STRING_LITERAL = 49;
  public final static int ESCAPE_SEQUENCE = 50;
  public final static int NUMERIC_LITERAL = 51;
  public final static int HEX_DIGIT = 52;
  public final static int VOCAB = 53;
  /**
   * IDENTIFIER is the code the parser tests for field names and for the parts of dotted names.
   */
  public final static int IDENTIFIER = 54;
  public final static int EXPONENT = 55;
  public final static int FLOAT_SUFFIX = 56;
}
