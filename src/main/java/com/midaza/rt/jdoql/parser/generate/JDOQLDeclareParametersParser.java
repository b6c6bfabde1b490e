/*
 * Recursive-descent parser with two tokens of lookahead for a comma-separated list of parameter
 * declarations such as "int x, a.b.C y". declareParameters is the entry rule: empty input gives an
 * empty ParameterCollection, otherwise parameters reads one entry at a time through parameter, and
 * each entry is a type followed by an identifier. type chooses between a dotted name and a
 * primitive keyword. All rules consume the same token stream in order through LA, LT and match,
 * and report failure by RecognitionException or TokenStreamException.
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

import com.midaza.rt.jdoql.parameters.Parameter;
import com.midaza.rt.jdoql.parameters.ParameterCollection;

public class JDOQLDeclareParametersParser extends LLkParser implements JDOQLLexerTokenTypes {

    /**
     * Display names indexed by token type, used as tokenNames in error messages; indexes 9 to 16
     * are the primitive keywords and 4 is DOT, the numbers the switch cases below depend on.
     */
    public static final String _tokenNames[] = { "<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD", "DOT", "INTEGER_LITERAL",
            "LONG_LITERAL", "FLOAT_LITERAL", "DOUBLE_LITERAL", "\"boolean\"", "\"byte\"", "\"char\"", "\"short\"",
            "\"int\"", "\"float\"", "\"long\"", "\"double\"", "\"this\"", "\"super\"", "\"false\"", "\"true\"",
            "\"null\"", "\"import\"", "\"ascending\"", "\"descending\"", "LPAREN", "RPAREN", "EQUAL", "LNOT", "BNOT",
            "NOT_EQUAL", "DIV", "PLUS", "MINUS", "STAR", "MOD", "GE", "GT", "LE", "LT", "BXOR", "BOR", "LOR", "BAND",
            "LAND", "SEMI", "COMMA", "WS", "CHAR_LITERAL", "STRING_LITERAL", "ESCAPE_SEQUENCE", "NUMERIC_LITERAL",
            "HEX_DIGIT", "VOCAB", "IDENTIFIER", "EXPONENT", "FLOAT_SUFFIX" };

    protected JDOQLDeclareParametersParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf, k);
        tokenNames = _tokenNames;
    }

    public JDOQLDeclareParametersParser(TokenBuffer tokenBuf) {
        // A lookahead depth of 2 is needed because the loop in parameters tests LA(2).
        this(tokenBuf, 2);
    }

    protected JDOQLDeclareParametersParser(TokenStream lexer, int k) {
        super(lexer, k);
        tokenNames = _tokenNames;
    }

    public JDOQLDeclareParametersParser(TokenStream lexer) {
        this(lexer, 2);
    }

    public JDOQLDeclareParametersParser(ParserSharedInputState state) {
        super(state, 2);
        tokenNames = _tokenNames;
    }

    public final ParameterCollection declareParameters() throws RecognitionException, TokenStreamException {
        ParameterCollection parameterCollection = null;
        Object declareParameters_AST = null;

        // The first token may be EOF, a primitive keyword or an identifier; EOF returns an empty
        // collection rather than null.
        switch (LA(1)) {
        case EOF: {
            parameterCollection = new ParameterCollection();
            break;
        }
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case IDENTIFIER: {
            parameterCollection = parameters();
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        // Leftover input after the list is rejected here, so "int x,," fails on the second comma.
        match(Token.EOF_TYPE);
        return parameterCollection;
    }

    public final String name() throws RecognitionException, TokenStreamException {
        String name = "";
        Object name_AST = null;
        Object t2_AST = null;
        Token t = null;
        Token t2 = null;

        t = LT(1);
        {
            match(IDENTIFIER);
        }
        name = t.getText();
        {
            _loop42: do {
                // Only one token is checked, so any DOT commits to another identifier, and "a."
                // followed by anything else fails in match(IDENTIFIER).
                if ((LA(1) == 4)) {
                    match(4);
                    t2 = LT(1);
                    match(IDENTIFIER);
                    name += "." + t2.getText();
                } else {
                    break _loop42;
                }

            } while (true);
        }
        return name;
    }

    public final Parameter parameter() throws RecognitionException, TokenStreamException {
        Parameter p = null;
        Object parameter_AST = null;
        String type = "";

        // The type comes first and the parameter name is the single identifier after it, so
        // "java.util.Date d" gives type "java.util.Date" and name "d".
        type = type();
        Token t = LT(1);
        match(IDENTIFIER);
        p = new Parameter(type, t.getText());
        return p;
    }

    public final ParameterCollection parameters() throws RecognitionException, TokenStreamException {
        ParameterCollection parameterCollection = null;
        Object parameters_AST = null;

        Parameter p = parameter();
        parameterCollection = new ParameterCollection();
        parameterCollection.add(p);
        {
            _loop65: do {
                // A comma continues the list only when the token after it can start a type, as
                // tested by _tokenSet_0; otherwise the loop ends and the switch below consumes one
                // trailing comma. For "int a, long b" the loop runs once and the collection holds
                // two parameters.
                if ((LA(1) == COMMA) && (_tokenSet_0.member(LA(2)))) {
                    match(COMMA);
                    p = parameter();
                    parameterCollection.add(p);
                } else {
                    break _loop65;
                }

            } while (true);
        }
        switch (LA(1)) {
        case EOF: {
            break;
        }
        case COMMA: {
            match(COMMA);
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        return parameterCollection;
    }

    public final String primitiveType() throws RecognitionException, TokenStreamException {
        String type = "";
        Object primitiveType_AST = null;

        // Each case returns the matched keyword's text, so the type string is the keyword exactly
        // as lexed.
        switch (LA(1)) {
        case 9: {
            Token t = LT(1);
            match(9);
            type = t.getText();
            break;
        }
        case 10: {
            Token t2 = LT(1);
            match(10);
            type = t2.getText();
            break;
        }
        case 11: {
            Token t3 = LT(1);
            match(11);
            type = t3.getText();
            break;
        }
        case 12: {
            Token t4 = LT(1);
            match(12);
            type = t4.getText();
            break;
        }
        case 13: {
            Token t5 = LT(1);
            match(13);
            type = t5.getText();
            break;
        }
        case 14: {
            Token t6 = LT(1);
            match(14);
            type = t6.getText();
            break;
        }
        case 15: {
            Token t7 = LT(1);
            match(15);
            type = t7.getText();
            break;
        }
        case 16: {
            Token t8 = LT(1);
            match(16);
            type = t8.getText();
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        return type;
    }

    public final String type() throws RecognitionException, TokenStreamException {
        String type = "";
        Object type_AST = null;

        // An identifier starts a dotted class name, a primitive keyword gives a one-word type, and
        // any other token fails.
        switch (LA(1)) {
        case IDENTIFIER: {
            type = name();
            break;
        }
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16: {
            type = primitiveType();
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        return type;
    }

    // tokens that can start a parameter: the primitive type keywords and IDENTIFIER
    private static final long[] mk_tokenSet_0() {
        // Two 64-bit words of membership bits, read by BitSet.member in the loop in parameters.
        long[] data = { 18014398509612544L, 0L };
        return data;
    }

    public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
}
