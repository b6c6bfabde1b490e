/*
 * Hand-written ANTLR 2 lexer for JDOQL. It stands where the lexer generated from the JDOQL grammar
 * stood, which the tree does not hold. It gives the five JDOQL parsers of this package the token
 * types of JDOQLLexerTokenTypes: Java-like operators (equality is "==" only), the keywords of
 * the literals table, identifiers of letters, digits and '_', and numeric, character and string
 * literals. Blanks are skipped.
 */
package com.midaza.rt.jdoql.parser.generate;

import antlr.ANTLRHashString;
import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;
import java.util.Hashtable;

public class JDOQLLexer extends CharScanner implements JDOQLLexerTokenTypes, TokenStream {

    /**
     * The keywords, in the order of their token types, LITERAL_boolean (9) to
     * LITERAL_descending (24).
     */
    private static final String[] KEYWORDS = { "boolean", "byte", "char", "short", "int", "float", "long",
            "double", "this", "super", "false", "true", "null", "import", "ascending", "descending" };

    public JDOQLLexer(Reader in) {
        super(new CharBuffer(in));
        literals = new Hashtable();
        for (int i = 0; i < KEYWORDS.length; i++) {
            literals.put(new ANTLRHashString(KEYWORDS[i], this), Integer.valueOf(LITERAL_boolean + i));
        }
    }

    /**
     * Returns the next token, with its line and column. A character that starts no token, or a
     * literal that is not closed, throws a TokenStreamRecognitionException whose recog holds the
     * column of the offending character, counted from 1.
     */
    public Token nextToken() throws TokenStreamException {
        for (;;) {
            resetText();
            try {
                int type = token();
                if (type == Token.SKIP) {
                    continue;
                }
                Token t = makeToken(type);
                t.setText(new String(text.getBuffer(), 0, text.length()));
                return t;
            } catch (RecognitionException e) {
                throw new TokenStreamRecognitionException(e);
            } catch (CharStreamException e) {
                if (e instanceof CharStreamIOException) {
                    throw new TokenStreamIOException(((CharStreamIOException) e).io);
                }
                throw new TokenStreamException(e.getMessage());
            }
        }
    }

    /**
     * Reads one token into text and returns its type, or Token.SKIP for white space.
     */
    private int token() throws RecognitionException, CharStreamException {
        char c = LA(1);
        switch (c) {
        case EOF_CHAR:
            return Token.EOF_TYPE;
        case ' ':
        case '\t':
        case '\f':
            consume();
            return Token.SKIP;
        case '\r':
            consume();
            if (LA(1) == '\n') {
                consume();
            }
            newline();
            return Token.SKIP;
        case '\n':
            consume();
            newline();
            return Token.SKIP;
        case '(':
            consume();
            return LPAREN;
        case ')':
            consume();
            return RPAREN;
        case '=':
            match("==");
            return EQUAL;
        case '!':
            return pair('=', NOT_EQUAL, LNOT);
        case '~':
            consume();
            return BNOT;
        case '/':
            consume();
            return DIV;
        case '+':
            consume();
            return PLUS;
        case '-':
            consume();
            return MINUS;
        case '*':
            consume();
            return STAR;
        case '%':
            consume();
            return MOD;
        case '>':
            return pair('=', GE, GT);
        case '<':
            return pair('=', LE, LT);
        case '^':
            consume();
            return BXOR;
        case '|':
            return pair('|', LOR, BOR);
        case '&':
            return pair('&', LAND, BAND);
        case ';':
            consume();
            return SEMI;
        case ',':
            consume();
            return COMMA;
        case '\'':
            consume();
            if (LA(1) == '\'' || LA(1) == '\n' || LA(1) == '\r' || LA(1) == EOF_CHAR) {
                throw new NoViableAltForCharException(LA(1), this);
            }
            character();
            match('\'');
            return CHAR_LITERAL;
        case '"':
            consume();
            while (LA(1) != '"') {
                if (LA(1) == '\n' || LA(1) == '\r' || LA(1) == EOF_CHAR) {
                    throw new NoViableAltForCharException(LA(1), this);
                }
                character();
            }
            consume();
            return STRING_LITERAL;
        default:
            if (c == '.' || isDigit(c)) {
                return number();
            }
            if (Character.isLetter(c) || c == '_') {
                do {
                    consume();
                } while (Character.isLetterOrDigit(LA(1)) || LA(1) == '_');
                return testLiteralsTable(IDENTIFIER);
            }
            throw new NoViableAltForCharException(c, this);
        }
    }

    /**
     * Consumes an operator character; when the next one is second, consumes that too and returns
     * both, else single.
     */
    private int pair(char second, int both, int single) throws CharStreamException {
        consume();
        if (LA(1) != second) {
            return single;
        }
        consume();
        return both;
    }

    /**
     * Consumes one character of a character or string literal. An escape sequence is replaced in
     * the token text by the character it stands for, so the parsers read the value between the
     * quotes as it is.
     */
    private void character() throws RecognitionException, CharStreamException {
        if (LA(1) != '\\') {
            consume();
            return;
        }
        int begin = text.length();
        consume();
        char c = LA(1);
        int value;
        switch (c) {
        case 'b':
            value = '\b';
            break;
        case 't':
            value = '\t';
            break;
        case 'n':
            value = '\n';
            break;
        case 'f':
            value = '\f';
            break;
        case 'r':
            value = '\r';
            break;
        case '"':
        case '\'':
        case '\\':
            value = c;
            break;
        case 'u':
            do {
                consume();
            } while (LA(1) == 'u');
            value = 0;
            for (int i = 0; i < 4; i++) {
                if (!isHexDigit(LA(1))) {
                    throw new NoViableAltForCharException(LA(1), this);
                }
                value = value * 16 + Character.digit(LA(1), 16);
                consume();
            }
            text.setLength(begin);
            text.append((char) value);
            return;
        default:
            if (c < '0' || c > '7') {
                throw new NoViableAltForCharException(c, this);
            }
            // an octal escape: up to three digits, three only from \0 to \377
            value = 0;
            int max = c <= '3' ? 3 : 2;
            for (int i = 0; i < max && LA(1) >= '0' && LA(1) <= '7'; i++) {
                value = value * 8 + (LA(1) - '0');
                consume();
            }
            text.setLength(begin);
            text.append((char) value);
            return;
        }
        consume();
        text.setLength(begin);
        text.append((char) value);
    }

    /**
     * Reads a number, or a lone DOT. Decimal, octal and hexadecimal integers are INTEGER_LITERAL,
     * or LONG_LITERAL with an l or L suffix. A number with a point, an exponent or a d or D suffix
     * is DOUBLE_LITERAL; with an f or F suffix it is FLOAT_LITERAL. The text keeps the suffix.
     */
    private int number() throws RecognitionException, CharStreamException {
        boolean floating = false;
        if (LA(1) == '.') {
            consume();
            if (!isDigit(LA(1))) {
                return DOT;
            }
            digits();
            floating = true;
        } else if (LA(1) == '0' && (LA(2) == 'x' || LA(2) == 'X')) {
            consume();
            consume();
            if (!isHexDigit(LA(1))) {
                throw new NoViableAltForCharException(LA(1), this);
            }
            do {
                consume();
            } while (isHexDigit(LA(1)));
            return suffix('l', LONG_LITERAL, INTEGER_LITERAL);
        } else {
            digits();
            if (LA(1) == '.') {
                consume();
                while (isDigit(LA(1))) {
                    consume();
                }
                floating = true;
            }
        }
        if (LA(1) == 'e' || LA(1) == 'E') {
            consume();
            if (LA(1) == '+' || LA(1) == '-') {
                consume();
            }
            if (!isDigit(LA(1))) {
                throw new NoViableAltForCharException(LA(1), this);
            }
            digits();
            floating = true;
        }
        if (LA(1) == 'f' || LA(1) == 'F') {
            consume();
            return FLOAT_LITERAL;
        }
        if (LA(1) == 'd' || LA(1) == 'D' || floating) {
            return suffix('d', DOUBLE_LITERAL, DOUBLE_LITERAL);
        }
        return suffix('l', LONG_LITERAL, INTEGER_LITERAL);
    }

    /**
     * Consumes the suffix letter in either case and returns withSuffix, or returns without.
     */
    private int suffix(char letter, int withSuffix, int without) throws CharStreamException {
        if (Character.toLowerCase(LA(1)) != letter) {
            return without;
        }
        consume();
        return withSuffix;
    }

    private void digits() throws CharStreamException {
        while (isDigit(LA(1))) {
            consume();
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isHexDigit(char c) {
        return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
