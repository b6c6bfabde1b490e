/*
 * Parses an ordering clause such as "a ascending, b descending" from a token stream into an
 * OrderCollection of Order entries. setOrdering is the entry rule: it calls orderSpecifications,
 * which calls orderSpecification once per entry. Parsing reads tokens through LLkParser's LA and
 * LT with two tokens of lookahead. An unexpected token raises NoViableAltException or a match
 * failure. name, type and primitiveType build dotted or primitive type names as strings and are
 * not reached from setOrdering.
 */
package com.midaza.rt.jdoql.parser.generate;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;

import com.midaza.rt.jdoql.ordering.Order;
import com.midaza.rt.jdoql.ordering.OrderCollection;

public class JDOQLSetOrderingParser extends LLkParser
  implements JDOQLLexerTokenTypes
{
  /**
   * Indexed by token code, so entry 54 is IDENTIFIER. "<0>" and "<2>" occupy the unused codes to
   * keep the indices aligned. The table is assigned to tokenNames so ANTLR can show readable token
   * names.
   */
  public static final String[] _tokenNames = {
    "<0>",
    "EOF",
    "<2>",
    "NULL_TREE_LOOKAHEAD",
    "DOT",
    "INTEGER_LITERAL",
    "LONG_LITERAL",
    "FLOAT_LITERAL",
    "DOUBLE_LITERAL",
    "\"boolean\"",
    "\"byte\"",
    "\"char\"",
    "\"short\"",
    "\"int\"",
    "\"float\"",
    "\"long\"",
    "\"double\"",
    "\"this\"",
    "\"super\"",
    "\"false\"",
    "\"true\"",
    "\"null\"",
    "\"import\"",
    "\"ascending\"",
    "\"descending\"",
    "LPAREN",
    "RPAREN",
    "EQUAL",
    "LNOT",
    "BNOT",
    "NOT_EQUAL",
    "DIV",
    "PLUS",
    "MINUS",
    "STAR",
    "MOD",
    "GE",
    "GT",
    "LE",
    "LT",
    "BXOR",
    "BOR",
    "LOR",
    "BAND",
    "LAND",
    "SEMI",
    "COMMA",
    "WS",
    "CHAR_LITERAL",
    "STRING_LITERAL",
    "ESCAPE_SEQUENCE",
    "NUMERIC_LITERAL",
    "HEX_DIGIT",
    "VOCAB",
    "IDENTIFIER",
    "EXPONENT",
    "FLOAT_SUFFIX"
  };

  public JDOQLSetOrderingParser(ParserSharedInputState paramParserSharedInputState)
  {
    // The 2 is the lookahead depth k, which orderSpecifications needs to see the token after a
    // comma.
    super(paramParserSharedInputState, 2);
    this.tokenNames = _tokenNames;
  }

  public JDOQLSetOrderingParser(TokenBuffer paramTokenBuffer)
  {
    this(paramTokenBuffer, 2);
  }

  /**
   * The public TokenBuffer constructor delegates here with k = 2, as the TokenStream one does
   * below.
   */
  protected JDOQLSetOrderingParser(TokenBuffer paramTokenBuffer, int paramInt)
  {
    super(paramTokenBuffer, paramInt);
    this.tokenNames = _tokenNames;
  }

  public JDOQLSetOrderingParser(TokenStream paramTokenStream) {
    this(paramTokenStream, 2);
  }

  protected JDOQLSetOrderingParser(TokenStream paramTokenStream, int paramInt) {
    super(paramTokenStream, paramInt);
    this.tokenNames = _tokenNames;
  }

  /**
   * Reads IDENTIFIER followed by any number of DOT IDENTIFIER pairs and joins the texts with dots,
   * so tokens a . b . c yield "a.b.c". A DOT not followed by an IDENTIFIER makes match throw.
   */
  public final String name()
    throws RecognitionException, TokenStreamException
  {
    String str1 = "";
    Token localToken1 = null;
    Token localToken2 = null;
    localToken1 = LT(1);
    match(54);
    str1 = localToken1.getText();
    while (LA(1) == 4) {
      match(4);
      localToken2 = LT(1);
      match(54);
      str1 = new StringBuffer(String.valueOf(str1)).append(".").append(localToken2.getText()).toString();
    }
    return str1;
  }

  /**
   * Reads a single undotted field name, then a required keyword. Ascending builds Order(name,
   * false) and descending builds Order(name, true), so the flag is true only for descending. A
   * bare name with no keyword throws NoViableAltException.
   */
  public final Order orderSpecification() throws RecognitionException, TokenStreamException
  {
    Order localOrder = null;
    Token localToken1 = null;
    localToken1 = LT(1);
    match(54);
    switch (LA(1)) {
    case 23:
      match(23);
      localOrder = new Order(localToken1.getText(), false);
      break;
    case 24:
      match(24);
      localOrder = new Order(localToken1.getText(), true);
      break;
    default:
      throw new NoViableAltException(LT(1), getFilename());
    }
    return localOrder;
  }

  /**
   * The first entry is mandatory. The loop continues only while a COMMA is followed by an
   * IDENTIFIER, checked with LA(2), so "a ascending, b descending" yields two orders. A comma not
   * followed by a name is left for the switch below.
   */
  public final OrderCollection orderSpecifications() throws RecognitionException, TokenStreamException
  {
    Order localOrder1 = null;
    Order localOrder2 = null;
    OrderCollection localOrderCollection = null;
    localOrder1 = orderSpecification();

    localOrderCollection = new OrderCollection();

    localOrderCollection.add(localOrder1);
    while ((LA(1) == 46) && (LA(2) == 54))
    {
      match(46);
      localOrder2 = orderSpecification();
      localOrderCollection.add(localOrder2);
    }

    // Only EOF or one trailing comma may follow the list, and EOF is left for setOrdering to
    // match. For "a ascending , ," the second comma reaches setOrdering's match(1) and throws.
    switch (LA(1))
    {
    case 1:
      break;
    case 46:
      match(46);
      break;
    default:
      throw new NoViableAltException(LT(1), getFilename());
    }
    return localOrderCollection;
  }

  /**
   * Accepts exactly one primitive keyword, codes 9 to 16, and returns its text; the eight branches
   * differ only in the code they match.
   */
  public final String primitiveType() throws RecognitionException, TokenStreamException
  {
    String str = "";
    Token localToken1 = null;
    Token localToken2 = null;
    Token localToken3 = null;
    Token localToken4 = null;
    Token localToken5 = null;
    Token localToken6 = null;
    Token localToken7 = null;
    Token localToken8 = null;
    switch (LA(1))
    {
    case 9:
      localToken1 = LT(1);
      match(9);
      str = localToken1.getText();
      break;
    case 10:
      localToken2 = LT(1);
      match(10);
      str = localToken2.getText();
      break;
    case 11:
      localToken3 = LT(1);
      match(11);
      str = localToken3.getText();
      break;
    case 12:
      localToken4 = LT(1);
      match(12);
      str = localToken4.getText();
      break;
    case 13:
      localToken5 = LT(1);
      match(13);
      str = localToken5.getText();
      break;
    case 14:
      localToken6 = LT(1);
      match(14);
      str = localToken6.getText();
      break;
    case 15:
      localToken7 = LT(1);
      match(15);
      str = localToken7.getText();
      break;
    case 16:
      localToken8 = LT(1);
      match(16);
      str = localToken8.getText();
      break;
    default:
      throw new NoViableAltException(LT(1), getFilename());
    }
    return str;
  }

  /**
   * Entry rule. An IDENTIFIER starts a list, an immediate EOF gives an empty collection, and
   * anything else throws. EOF must then follow, so leftover tokens after a complete list are
   * rejected.
   */
  public final OrderCollection setOrdering() throws RecognitionException, TokenStreamException
  {
    OrderCollection localOrderCollection = null;
    switch (LA(1))
    {
    case 54:
      localOrderCollection = orderSpecifications();
      break;
    case 1:
      localOrderCollection = new OrderCollection();
      break;
    default:
      throw new NoViableAltException(LT(1), getFilename());
    }
    match(1);
    return localOrderCollection;
  }

  /**
   * Chooses name() for an IDENTIFIER and primitiveType() for codes 9 to 16, returning text such as
   * "java.util.Date" or "int".
   */
  public final String type() throws RecognitionException, TokenStreamException
  {
    String str = "";
    switch (LA(1))
    {
    case 54:
      str = name();
      break;
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
      str = primitiveType();
      break;
    default:
      throw new NoViableAltException(LT(1), getFilename());
    }
    return str;
  }
}
