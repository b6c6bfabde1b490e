/*
 * Recursive-descent parser with two tokens of lookahead that turns the token stream of a filter
 * expression into a FilterTree of Expression nodes. setFilter is the entry point: it accepts
 * either an empty input or one expression, and then requires end of input. expression descends
 * through one method per precedence level, from LOR down through LAND, BOR, BXOR, BAND, equality,
 * relational, additive, multiplicative and unary. Each level loops to fold the operands returned
 * by the next tighter level into left-associative binary nodes. unaryExpressionNotPlusMinus uses a
 * speculative pass to tell casts from parenthesized expressions, and postfixExpression chains
 * field accesses and method calls onto a primary. Node construction is skipped while
 * inputState.guessing is above zero, so during speculation the rules return null or placeholder
 * values.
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
import antlr.collections.impl.BitSet;

import com.midaza.rt.jdoql.filter.AndExpression;
import com.midaza.rt.jdoql.filter.BitwiseNotExpression;
import com.midaza.rt.jdoql.filter.BooleanLiteralExpression;
import com.midaza.rt.jdoql.filter.CastExpression;
import com.midaza.rt.jdoql.filter.CharacterLiteralExpression;
import com.midaza.rt.jdoql.filter.ConditionalAndExpression;
import com.midaza.rt.jdoql.filter.ConditionalOrExpression;
import com.midaza.rt.jdoql.filter.DivExpression;
import com.midaza.rt.jdoql.filter.DoubleLiteralExpression;
import com.midaza.rt.jdoql.filter.EqualsExpression;
import com.midaza.rt.jdoql.filter.Expression;
import com.midaza.rt.jdoql.filter.FieldAccessExpression;
import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.filter.FloatLiteralExpression;
import com.midaza.rt.jdoql.filter.GreaterThanEqualExpression;
import com.midaza.rt.jdoql.filter.GreaterThanExpression;
import com.midaza.rt.jdoql.filter.IdentifierExpression;
import com.midaza.rt.jdoql.filter.IntegerLiteralExpression;
import com.midaza.rt.jdoql.filter.LessThanEqualExpression;
import com.midaza.rt.jdoql.filter.LessThanExpression;
import com.midaza.rt.jdoql.filter.LongLiteralExpression;
import com.midaza.rt.jdoql.filter.MethodCallExpression;
import com.midaza.rt.jdoql.filter.MinusExpression;
import com.midaza.rt.jdoql.filter.ModExpression;
import com.midaza.rt.jdoql.filter.NotEqualsExpression;
import com.midaza.rt.jdoql.filter.NotExpression;
import com.midaza.rt.jdoql.filter.NullLiteralExpression;
import com.midaza.rt.jdoql.filter.OrExpression;
import com.midaza.rt.jdoql.filter.PlusExpression;
import com.midaza.rt.jdoql.filter.StringLiteralExpression;
import com.midaza.rt.jdoql.filter.SuperExpression;
import com.midaza.rt.jdoql.filter.ThisExpression;
import com.midaza.rt.jdoql.filter.TimesExpression;
import com.midaza.rt.jdoql.filter.UnaryMinusExpression;
import com.midaza.rt.jdoql.filter.UnaryPlusExpression;
import com.midaza.rt.jdoql.filter.XorExpression;

import java.util.Vector;

/**
 * Implements JDOQLLexerTokenTypes so the token type constants tested by every rule can be used
 * unqualified.
 */
public class JDOQLSetFilterParser extends LLkParser       implements JDOQLLexerTokenTypes
 {

/**
 * Lets a subclass pick the lookahead depth k, although the rules below look at most two tokens
 * ahead; setting tokenNames lets the base class print readable token names in error messages.
 */
protected JDOQLSetFilterParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

/**
 * Reads from an existing TokenBuffer with the two-token lookahead the rules need.
 */
public JDOQLSetFilterParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

protected JDOQLSetFilterParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

/**
 * Wraps a token source such as a lexer, again with a lookahead of 2.
 */
public JDOQLSetFilterParser(TokenStream lexer) {
  this(lexer,2);
}

/**
 * Shares the token buffer and the guessing level with whatever else holds the same
 * ParserSharedInputState.
 */
public JDOQLSetFilterParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
}

	/**
	 * Parses multiplicative operands separated by PLUS or MINUS and folds them left to right, so a
	 * - b + c becomes Plus(Minus(a, b), c).
	 */
	public final Expression  additiveExpression() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		Expression e1 = null;
		Expression e2 = null;
		
		e1=multiplicativeExpression();
		e = e1;	
		{
			_loop47:
			do {
				// The loop test already limits LA(1) to the two cases in the switch below, and the
				// loop ends at the first other token, leaving that token to the caller.
				if ((LA(1)==PLUS||LA(1)==MINUS)) {
					{
					switch ( LA(1)) {
					case PLUS:
					{
						match(PLUS);
						e2=multiplicativeExpression();
						// Nodes are built only outside speculation; during a guess e keeps
						// whatever the operand rule returned.
						if ( inputState.guessing==0 ) {
							e = new PlusExpression(e, e2);	
						}
						break;
					}
					case MINUS:
					{
						match(MINUS);
						e2=multiplicativeExpression();
						if ( inputState.guessing==0 ) {
							e = new MinusExpression(e, e2);	
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
				}
				else {
					break _loop47;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Chains equality expressions joined by BAND into left-nested AndExpression nodes; with no
	 * BAND, the single operand is returned unwrapped.
	 */
	public final Expression  andExpression() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		Expression e1 = null;
		Expression e2 = null;
		
		e1=equalityExpression();
		e = e1;	
		{
			_loop38:
			do {
				if ((LA(1)==BAND)) {
					match(BAND);
					e2=equalityExpression();
					if ( inputState.guessing==0 ) {
						e = new AndExpression(e, e2);	
					}
				}
				else {
					break _loop38;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Called by postfixExpression right after LPAREN, and leaves the closing RPAREN for the caller
	 * to match. An immediate RPAREN gives a zero-length array rather than null, and any token that
	 * can begin an expression hands off to expressionList.
	 */
	public final Expression [] argList() throws RecognitionException, TokenStreamException {
		Expression [] a;
		
		a = null;
		
		switch ( LA(1)) {
		case INTEGER_LITERAL:
		case LONG_LITERAL:
		case FLOAT_LITERAL:
		case DOUBLE_LITERAL:
		case CHAR_LITERAL:
		case STRING_LITERAL:
		case PLUS:
		case MINUS:
		case IDENTIFIER:
		case LITERAL_true:
		case LITERAL_false:
		case LITERAL_null:
		case LPAREN:
		case LNOT:
		case BNOT:
		case LITERAL_this:
		case LITERAL_super:
		{
			a=expressionList();
			break;
		}
		case RPAREN:
		{
			// During speculation a stays null, which is harmless because the result is discarded.
			if ( inputState.guessing==0 ) {
				a = new Expression[0];	
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return a;
	}
	
	/**
	 * Maps the two keyword tokens to a BooleanLiteralExpression holding the matching Boolean
	 * value.
	 */
	public final Expression  booleanLiteral() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		
		switch ( LA(1)) {
		case LITERAL_true:
		{
			match(LITERAL_true);
			if ( inputState.guessing==0 ) {
				e = new BooleanLiteralExpression(new Boolean("true"));	
			}
			break;
		}
		case LITERAL_false:
		{
			match(LITERAL_false);
			if ( inputState.guessing==0 ) {
				e = new BooleanLiteralExpression(new Boolean("false"));	
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return e;
	}
	
	/**
	 * Keeps only the character at index 1 of the token text, the one right after the opening
	 * delimiter; for the three-character text 'x' the result is x.
	 */
	public final Expression  characterLiteral() throws RecognitionException, TokenStreamException {
		Expression        e;
		Token  c = null;
		
		e = null;
		
		
		// The token is captured with LT(1) before match consumes it, because its text is still
		// needed afterwards.
		c = LT(1);
		match(CHAR_LITERAL);
		if ( inputState.guessing==0 ) {
			e = new CharacterLiteralExpression(new Character(c.getText().charAt(1)));	
		}
		return e;
	}
	
	/**
	 * Chains inclusive-or expressions joined by LAND into left-nested ConditionalAndExpression
	 * nodes.
	 */
	public final Expression  conditionalAndExpression() throws RecognitionException, TokenStreamException {
		Expression      e;
		
		Expression r1 = null;
		Expression r2 = null;
		
		r1=inclusiveOrExpression();
		e = r1;	
		{
			_loop30:
			do {
				if ((LA(1)==LAND)) {
					match(LAND);
					r2=inclusiveOrExpression();
					if ( inputState.guessing==0 ) {
						e = new ConditionalAndExpression(e, r2);	
					}
				}
				else {
					break _loop30;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * The loosest binary level: it chains LAND-level operands joined by LOR, so LOR binds weaker
	 * than every other operator here.
	 */
	public final Expression  conditionalOrExpression() throws RecognitionException, TokenStreamException {
		Expression      e;
		
		Expression r1 = null;
		Expression r2 = null;
		
		r1=conditionalAndExpression();
		e = r1;	
		{
			_loop28:
			do {
				if ((LA(1)==LOR)) {
					match(LOR);
					r2=conditionalAndExpression();
					if ( inputState.guessing==0 ) {
						e = new ConditionalOrExpression(e, r2);	
					}
				}
				else {
					break _loop28;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Double(String) parses the raw token text; text it cannot parse raises NumberFormatException,
	 * which is not a RecognitionException.
	 */
	public final Expression  doubleLiteral() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		Token  d = null;
		
		d = LT(1);
		match(DOUBLE_LITERAL);
		if ( inputState.guessing==0 ) {
			e = new DoubleLiteralExpression(new Double(d.getText()));	
		}
		return e;
	}
	
	/**
	 * Chains relational expressions with EQUAL and NOT_EQUAL, left-associatively, so a == b != c
	 * becomes NotEquals(Equals(a, b), c).
	 */
	public final Expression  equalityExpression() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		Expression e1 = null;
		Expression e2 = null;
		
		e1=relationalExpression();
		e = e1;	
		{
			_loop43:
			do {
				if ((LA(1)==EQUAL||LA(1)==NOT_EQUAL)) {
					{
					switch ( LA(1)) {
					case EQUAL:
					{
						match(EQUAL);
						e2=relationalExpression();
						if ( inputState.guessing==0 ) {
							e = new EqualsExpression(e, e2);	
						}
						break;
					}
					case NOT_EQUAL:
					{
						match(NOT_EQUAL);
						e2=relationalExpression();
						if ( inputState.guessing==0 ) {
							e = new NotEqualsExpression(e, e2);	
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
				}
				else {
					break _loop43;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Chains andExpression operands joined by BXOR, so BXOR sits between BOR and BAND in
	 * precedence.
	 */
	public final Expression  exclusiveOrExpression() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		Expression r1 = null;
		Expression r2 = null;
		
		r1=andExpression();
		e = r1;	
		{
			_loop36:
			do {
				if ((LA(1)==BXOR)) {
					match(BXOR);
					r2=andExpression();
					if ( inputState.guessing==0 ) {
						e = new XorExpression(e, r2);	
					}
				}
				else {
					break _loop36;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Parses one complete expression by starting at the loosest level; setFilter, parenthesized
	 * primaries and expressionList all enter here.
	 */
	public final Expression  expression() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		Expression r = null;
		
		r=conditionalOrExpression();
		e = r;	
		return e;
	}
	
	/**
	 * Parses one or more comma-separated expressions and returns them as an array in source order,
	 * collecting them in a Vector first because the count is not known in advance. During
	 * speculation nothing is collected and null is returned.
	 */
	public final Expression [] expressionList() throws RecognitionException, TokenStreamException {
		Expression [] es;
		
		es = null;
		Vector v = new Vector();
		Expression e;
		
		e=expression();
		if ( inputState.guessing==0 ) {
			v.addElement(e);	
		}
		{
			_loop56:
			do {
				if ((LA(1)==COMMA)) {
					match(COMMA);
					e=expression();
					if ( inputState.guessing==0 ) {
						v.addElement(e);	
					}
				}
				else {
					break _loop56;
				}
				
			} while (true);
		}
		if ( inputState.guessing==0 ) {
			es = new Expression[v.size()];	
			v.copyInto(es);	
		}
		return es;
	}
	
	/**
	 * Float(String) parses the token text; as with the other numeric literals, unparseable text
	 * surfaces as NumberFormatException.
	 */
	public final Expression  floatLiteral() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		Token  f = null;
		
		f = LT(1);
		match(FLOAT_LITERAL);
		if ( inputState.guessing==0 ) {
			e = new FloatLiteralExpression(new Float(f.getText()));	
		}
		return e;
	}
	
	/**
	 * Chains exclusive-or expressions joined by BOR into left-nested OrExpression nodes.
	 */
	public final Expression  inclusiveOrExpression() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		Expression r1 = null;
		Expression r2 = null;
		
		r1=exclusiveOrExpression();
		e = r1;	
		{
			_loop34:
			do {
				if ((LA(1)==BOR)) {
					match(BOR);
					r2=exclusiveOrExpression();
					if ( inputState.guessing==0 ) {
						e = new OrExpression(e, r2);	
					}
				}
				else {
					break _loop34;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Integer.decode chooses the radix from the prefix: "0x1F" and "#1F" both give 31, "017" gives
	 * 15 and "17" gives 17; values outside the int range throw NumberFormatException.
	 */
	public final Expression  integerLiteral() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		Token  i = null;
		
		i = LT(1);
		match(INTEGER_LITERAL);
		if ( inputState.guessing==0 ) {
			e = new IntegerLiteralExpression(Integer.decode(i.getText()));	
		}
		return e;
	}
	
	/**
	 * Dispatches on the literal's token type, so each literal rule is entered only with its own
	 * token at LA(1).
	 */
	public final Expression  literal() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		
		switch ( LA(1)) {
		case INTEGER_LITERAL:
		{
			e=integerLiteral();
			break;
		}
		case LONG_LITERAL:
		{
			e=longLiteral();
			break;
		}
		case FLOAT_LITERAL:
		{
			e=floatLiteral();
			break;
		}
		case DOUBLE_LITERAL:
		{
			e=doubleLiteral();
			break;
		}
		case CHAR_LITERAL:
		{
			e=characterLiteral();
			break;
		}
		case STRING_LITERAL:
		{
			e=stringLiteral();
			break;
		}
		case LITERAL_true:
		case LITERAL_false:
		{
			e=booleanLiteral();
			break;
		}
		case LITERAL_null:
		{
			e=nullLiteral();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return e;
	}
	
	/**
	 * Builds a LongLiteralExpression from the token text, parsing the digits itself with an
	 * explicit radix instead of using Integer.decode as integerLiteral does.
	 */
	public final Expression  longLiteral() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		Token  l = null;
		
		l = LT(1);
		match(LONG_LITERAL);
		if ( inputState.guessing==0 ) {
			// drop the trailing suffix, then pick the radix from the prefix
			String text = l.getText().substring(0, l.getText().length() - 1);
			int start = 0;
			int radix = 10;

			// For "0x1FL" the trimmed text is "0x1F", so start becomes 2, the radix 16, and "1F"
			// parses to 31; "#1FL" reaches the same value through the next branch.
			if (text.startsWith("0x",start) ||
			text.startsWith("0X",start)) {
			start += 2;
			radix = 16;
			} else if (text.startsWith("#",start)) {
			start += 1;
			radix = 16;
			} else if (text.startsWith("0",start) &&
			text.length() > start + 1) {
			// Reached only when a leading 0 is followed by at least one more character: "017L"
			// parses "17" in base 8 to 15, while "0L" trims to "0", fails the length test and
			// stays in base 10, which avoids parsing an empty string.
			start += 1;
			radix = 8;
			}

			// Long.valueOf with a radix throws NumberFormatException when the digits don't fit
			// that radix or overflow a long.
			e = new LongLiteralExpression(Long.valueOf(text.substring(start), radix));
		}
		return e;
	}
	
	/**
	 * Chains unary expressions with STAR, DIV and MOD, left-associatively, so a / b * c becomes
	 * Times(Div(a, b), c).
	 */
	public final Expression  multiplicativeExpression() throws RecognitionException, TokenStreamException {
		Expression       e;
		
		Expression e1 = null;
		Expression e2 = null;
		
		e1=unaryExpression();
		e = e1;	
		{
			_loop41:
			do {
				// The loop continues while LA(1) is in the precomputed _tokenSet_0; the switch
				// then handles STAR, DIV and MOD, and any other member falls to the default and
				// throws.
				if ((_tokenSet_0.member(LA(1)))) {
					{
					switch ( LA(1)) {
					case STAR:
					{
						match(STAR);
						e2=unaryExpression();
						if ( inputState.guessing==0 ) {
							e = new TimesExpression(e, e2);	
						}
						break;
					}
					case DIV:
					{
						match(DIV);
						e2=unaryExpression();
						if ( inputState.guessing==0 ) {
							e = new DivExpression(e, e2);	
						}
						break;
					}
					case MOD:
					{
						match(MOD);
						e2=unaryExpression();
						if ( inputState.guessing==0 ) {
							e = new ModExpression(e, e2);	
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
				}
				else {
					break _loop41;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Reads IDENTIFIER followed by any number of DOT IDENTIFIER pairs and joins the pieces with
	 * dots, so the tokens a . b . c give "a.b.c".
	 */
	public final String  name() throws RecognitionException, TokenStreamException {
		String        n;
		
		// Starts as the empty string, so during speculation the rule still returns a non-null
		// value even though no text is appended.
		n = "";
		Token  i = null;
		
		i = LT(1);
		match(IDENTIFIER);
		if ( inputState.guessing==0 ) {
			n = i.getText();	
		}
		{
			_loop24:
			do {
				if ((LA(1)==DOT)) {
					match(DOT);
					i = LT(1);
					match(IDENTIFIER);
					if ( inputState.guessing==0 ) {
						n += "." + i.getText();	
					}
				}
				else {
					break _loop24;
				}
				
			} while (true);
		}
		return n;
	}
	
	/**
	 * Consumes the null keyword and builds a NullLiteralExpression, which carries no value.
	 */
	public final Expression  nullLiteral() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		
		match(LITERAL_null);
		if ( inputState.guessing==0 ) {
			e = new NullLiteralExpression();	
		}
		return e;
	}
	
	/**
	 * Starts from a primary and applies each DOT suffix in turn, so this.items.contains(x) becomes
	 * MethodCall(FieldAccess(This, "items"), "contains", [Identifier x]).
	 */
	public final Expression  postfixExpression() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		Expression [] args = null;
		Expression r;
		Token  i = null;
		
		r=primary();
		e = r;	
		{
			_loop18:
			do {
				if ((LA(1)==DOT)) {
					match(DOT);
					// Both alternatives begin with IDENTIFIER, so the second token decides: a
					// following LPAREN means a method call.
					if ((LA(1)==IDENTIFIER) && (LA(2)==LPAREN)) {
						{
						i = LT(1);
						match(IDENTIFIER);
						match(LPAREN);
						args=argList();
						match(RPAREN);
						if ( inputState.guessing==0 ) {
							e = new MethodCallExpression(e, i.getText(), args);	
						}
						}
					}
					else if ((LA(1)==IDENTIFIER) && (_tokenSet_3.member(LA(2)))) {
						{
						// A field access is chosen when the token after the identifier is in
						// _tokenSet_3.
						i = LT(1);
						match(IDENTIFIER);
						if ( inputState.guessing==0 ) {
							e = new FieldAccessExpression(e, i.getText());	
						}
						}
					}
					else {
						// A DOT followed by anything other than these two shapes is a syntax
						// error, not the end of the postfix chain.
						throw new NoViableAltException(LT(1), getFilename());
					}
					
				}
				else {
					break _loop18;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Parses the innermost operand: a literal, this, super, a bare identifier or a parenthesized
	 * expression.
	 */
	public final Expression  primary() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		Token  i = null;
		
		switch ( LA(1)) {
		case INTEGER_LITERAL:
		case LONG_LITERAL:
		case FLOAT_LITERAL:
		case DOUBLE_LITERAL:
		case CHAR_LITERAL:
		case STRING_LITERAL:
		case LITERAL_true:
		case LITERAL_false:
		case LITERAL_null:
		{
			e=literal();
			break;
		}
		case LITERAL_this:
		{
			match(LITERAL_this);
			if ( inputState.guessing==0 ) {
				e = new ThisExpression();	
			}
			break;
		}
		case LITERAL_super:
		{
			match(LITERAL_super);
			if ( inputState.guessing==0 ) {
				e = new SuperExpression();	
			}
			break;
		}
		case LPAREN:
		{
			// Parentheses produce no node of their own; the inner tree is returned directly, so (a
			// + b) * c shows its grouping only through the shape Times(Plus(a, b), c).
			match(LPAREN);
			e=expression();
			match(RPAREN);
			break;
		}
		case IDENTIFIER:
		{
			// A bare identifier becomes an IdentifierExpression; any following dotted parts are
			// added by postfixExpression as field accesses on top of it.
			i = LT(1);
			match(IDENTIFIER);
			if ( inputState.guessing==0 ) {
				e = new IdentifierExpression(i.getText());	
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return e;
	}
	
	/**
	 * Returns the keyword text of one of the eight primitive type tokens; it is used by the
	 * primitive-cast branch and by type().
	 */
	public final String  primitiveType() throws RecognitionException, TokenStreamException {
		String        t;
		
		t = "";
		Token  i = null;
		
		switch ( LA(1)) {
		case LITERAL_boolean:
		{
			i = LT(1);
			match(LITERAL_boolean);
			if ( inputState.guessing==0 ) {
				t = i.getText();	
			}
			break;
		}
		case LITERAL_byte:
		{
			i = LT(1);
			match(LITERAL_byte);
			if ( inputState.guessing==0 ) {
				t = i.getText();	
			}
			break;
		}
		case LITERAL_char:
		{
			i = LT(1);
			match(LITERAL_char);
			if ( inputState.guessing==0 ) {
				t = i.getText();	
			}
			break;
		}
		case LITERAL_short:
		{
			i = LT(1);
			match(LITERAL_short);
			if ( inputState.guessing==0 ) {
				t = i.getText();	
			}
			break;
		}
		case LITERAL_int:
		{
			i = LT(1);
			match(LITERAL_int);
			if ( inputState.guessing==0 ) {
				t = i.getText();	
			}
			break;
		}
		case LITERAL_float:
		{
			i = LT(1);
			match(LITERAL_float);
			if ( inputState.guessing==0 ) {
				t = i.getText();	
			}
			break;
		}
		case LITERAL_long:
		{
			i = LT(1);
			match(LITERAL_long);
			if ( inputState.guessing==0 ) {
				t = i.getText();	
			}
			break;
		}
		case LITERAL_double:
		{
			i = LT(1);
			match(LITERAL_double);
			if ( inputState.guessing==0 ) {
				t = i.getText();	
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return t;
	}
	
	/**
	 * Chains additive expressions with GE, GT, LE and LT, left-associatively, so a < b < c is
	 * accepted as Less(Less(a, b), c).
	 */
	public final Expression  relationalExpression() throws RecognitionException, TokenStreamException {
		Expression    e;
		
		Expression e1 = null;
		Expression e2 = null;
		
		e1=additiveExpression();
		e = e1;	
		{
			_loop46:
			do {
				// The range test depends on GE, GT, LE and LT having consecutive token type
				// numbers, which matches their order in _tokenNames.
				if (((LA(1) >= GE && LA(1) <= LT))) {
					{
					switch ( LA(1)) {
					case GE:
					{
						match(GE);
						e2=additiveExpression();
						if ( inputState.guessing==0 ) {
							e = new GreaterThanEqualExpression(e, e2);	
						}
						break;
					}
					case GT:
					{
						match(GT);
						e2=additiveExpression();
						if ( inputState.guessing==0 ) {
							e = new GreaterThanExpression(e, e2);	
						}
						break;
					}
					case LE:
					{
						match(LE);
						e2=additiveExpression();
						if ( inputState.guessing==0 ) {
							e = new LessThanEqualExpression(e, e2);	
						}
						break;
					}
					case LT:
					{
						match(LT);
						e2=additiveExpression();
						if ( inputState.guessing==0 ) {
							e = new LessThanExpression(e, e2);	
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
				}
				else {
					break _loop46;
				}
				
			} while (true);
		}
		return e;
	}
	
	/**
	 * Entry point: parses a whole filter and returns its FilterTree, or throws on any syntax
	 * error.
	 */
	public final FilterTree  setFilter() throws RecognitionException, TokenStreamException {
		FilterTree        t;
		
		t = null;
		Expression e = null;
		
		switch ( LA(1)) {
		// Empty input yields a FilterTree built without an expression.
		case EOF:
		{
			if ( inputState.guessing==0 ) {
				t = new FilterTree();	
			}
			break;
		}
		case INTEGER_LITERAL:
		case LONG_LITERAL:
		case FLOAT_LITERAL:
		case DOUBLE_LITERAL:
		case CHAR_LITERAL:
		case STRING_LITERAL:
		case PLUS:
		case MINUS:
		case IDENTIFIER:
		case LITERAL_true:
		case LITERAL_false:
		case LITERAL_null:
		case LPAREN:
		case LNOT:
		case BNOT:
		case LITERAL_this:
		case LITERAL_super:
		{
			e=expression();
			if ( inputState.guessing==0 ) {
				t = new FilterTree(e);	
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		// Requiring EOF makes leftover tokens an error: for "a b" the expression stops after a,
		// and this match raises a RecognitionException on b.
		match(Token.EOF_TYPE);
		return t;
	}
	
	/**
	 * Removes the first and last characters of the token text, the delimiters, so the text "abc"
	 * wrapped in its quote characters gives abc.
	 */
	public final Expression  stringLiteral() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		Token  s = null;
		
		s = LT(1);
		match(STRING_LITERAL);
		if ( inputState.guessing==0 ) {
			e = new StringLiteralExpression(s.getText().substring(1, s.getText().length() - 1));	
		}
		return e;
	}
	
	/**
	 * Returns either a primitive keyword or a dotted name as plain text, choosing between them on
	 * the first token.
	 */
	public final String  type() throws RecognitionException, TokenStreamException {
		String        t;
		
		t = "";
		
		switch ( LA(1)) {
		case LITERAL_boolean:
		case LITERAL_byte:
		case LITERAL_char:
		case LITERAL_short:
		case LITERAL_int:
		case LITERAL_float:
		case LITERAL_long:
		case LITERAL_double:
		{
			t=primitiveType();
			break;
		}
		case IDENTIFIER:
		{
			t=name();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return t;
	}
	
	/**
	 * PLUS and MINUS prefixes recurse, so - - x becomes UnaryMinus(UnaryMinus(x)). Every other
	 * valid start goes to unaryExpressionNotPlusMinus, which keeps a leading sign out of a name
	 * cast's operand.
	 */
	public final Expression  unaryExpression() throws RecognitionException, TokenStreamException {
		Expression       e;
		
		e = null;
		Expression r;
		
		switch ( LA(1)) {
		case PLUS:
		{
			match(PLUS);
			r=unaryExpression();
			if ( inputState.guessing==0 ) {
				e = new UnaryPlusExpression(r);	
			}
			break;
		}
		case MINUS:
		{
			match(MINUS);
			r=unaryExpression();
			if ( inputState.guessing==0 ) {
				e = new UnaryMinusExpression(r);	
			}
			break;
		}
		case INTEGER_LITERAL:
		case LONG_LITERAL:
		case FLOAT_LITERAL:
		case DOUBLE_LITERAL:
		case CHAR_LITERAL:
		case STRING_LITERAL:
		case IDENTIFIER:
		case LITERAL_true:
		case LITERAL_false:
		case LITERAL_null:
		case LPAREN:
		case LNOT:
		case BNOT:
		case LITERAL_this:
		case LITERAL_super:
		{
			r=unaryExpressionNotPlusMinus();
			e = r;	
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return e;
	}
	
	/**
	 * Handles LNOT, BNOT, casts to a primitive type, casts to a named type, and otherwise falls
	 * through to a postfix expression.
	 */
	public final Expression  unaryExpressionNotPlusMinus() throws RecognitionException, TokenStreamException {
		Expression        e;
		
		e = null;
		Expression r;
		String t = "";
		
		switch ( LA(1)) {
		case LNOT:
		{
			match(LNOT);
			// The operand is a full unary expression, so LNOT may be followed by a sign or by
			// another prefix operator.
			r=unaryExpression();
			if ( inputState.guessing==0 ) {
				e = new NotExpression(r);	
			}
			break;
		}
		case BNOT:
		{
			match(BNOT);
			r=unaryExpression();
			if ( inputState.guessing==0 ) {
				e = new BitwiseNotExpression(r);	
			}
			break;
		}
		default:
			// No expression starts with a primitive keyword, so LPAREN followed by a token in the
			// consecutive range LITERAL_boolean through LITERAL_double is a cast, and no
			// speculation is needed.
			if ((LA(1)==LPAREN) && (LA(2)>=LITERAL_boolean && LA(2)<=LITERAL_double)) {
				{
					match(LPAREN);
					t=primitiveType();
					match(RPAREN);
					// The operand of a primitive cast is a unary expression, so a cast binds
					// tighter than a following dot access only on its operand: "(int) a.b" casts
					// a.b, and "(int) -a.b" casts -a.b.
					r=unaryExpression();
					if ( inputState.guessing==0 ) {
						e = new CastExpression(t, r);	
					}
				}
			}
			else {
				// speculatively try "(name) expr" to tell a cast from a parenthesized expression
				boolean synPredMatched17 = false;
				// LPAREN IDENTIFIER can open either a cast to a name or a parenthesized
				// expression, so only this shape pays for the trial parse.
				if (((LA(1)==LPAREN) && (LA(2)==IDENTIFIER))) {
					// mark saves the buffer position and the guessing count turns off node
					// building. A RecognitionException means "not a cast", and the rewind
					// afterwards puts the input back either way. For example, "(Foo) x" succeeds,
					// while "(a) - b" fails because MINUS cannot start this rule, so it parses as
					// a subtraction.
					int _m17 = mark();
					synPredMatched17 = true;
					inputState.guessing++;
					try {
						{
							match(LPAREN);
							name();
							match(RPAREN);
							unaryExpressionNotPlusMinus();
						}
					}
					catch (RecognitionException pe) {
						synPredMatched17 = false;
					}
					rewind(_m17);
					inputState.guessing--;
				}
				// The same tokens are now parsed again for real, building nodes unless an outer
				// speculation is still active; a name cast's operand here excludes a leading PLUS
				// or MINUS.
				if ( synPredMatched17 ) {
					{
						match(LPAREN);
						t=name();
						match(RPAREN);
						r=unaryExpressionNotPlusMinus();
						if ( inputState.guessing==0 ) {
							e = new CastExpression(t, r);	
						}
					}
				}
				else if ((_tokenSet_1.member(LA(1))) && (_tokenSet_2.member(LA(2)))) {
					// Anything else is accepted as a postfix expression only when the first two
					// lookahead tokens fall in _tokenSet_1 and _tokenSet_2.
					r=postfixExpression();
					e = r;	
				}
				else {
					throw new NoViableAltException(LT(1), getFilename());
				}
			}
		}
		return e;
	}
		
	/**
	 * Token display names indexed by token type number, used by the base class in error messages;
	 * the relational and primitive-cast range checks above depend on the adjacent positions of
	 * those tokens in this order.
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
	
	/**
	 * Each long in these arrays holds 64 membership bits, where bit n of the first word stands for
	 * token type n; the sets feed the lookahead tests in multiplicativeExpression,
	 * unaryExpressionNotPlusMinus and postfixExpression.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 53687091200L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 18858823477232096L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 18964376526389746L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 105552243851282L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
}
