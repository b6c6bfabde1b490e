/*
 * Recursive-descent parser with two tokens of lookahead for a list of import declarations such as
 * "import a.b.*; import c.D". declareImports is the entry rule: empty input yields an empty
 * ImportCollection, otherwise importDeclarations calls importDeclaration once per entry, and that
 * calls name for the dotted path. Every rule reads the shared token stream through LA and LT and
 * consumes it with match, so the calls must run in this order to advance the input correctly.
 * Failures surface as RecognitionException or TokenStreamException. The import rules never call
 * type or primitiveType.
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

import com.midaza.rt.jdoql.imports.Import;
import com.midaza.rt.jdoql.imports.ImportCollection;

public class JDOQLDeclareImportsParser extends LLkParser implements JDOQLLexerTokenTypes {

    /**
     * Display names indexed by token type, stored in tokenNames so error messages can name tokens;
     * index 22 is the import keyword, 4 is DOT and 34 is STAR, and the rules below test these
     * numbers.
     */
    public static final String _tokenNames[] = { "<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD", "DOT", "INTEGER_LITERAL",
            "LONG_LITERAL", "FLOAT_LITERAL", "DOUBLE_LITERAL", "\"boolean\"", "\"byte\"", "\"char\"", "\"short\"",
            "\"int\"", "\"float\"", "\"long\"", "\"double\"", "\"this\"", "\"super\"", "\"false\"", "\"true\"",
            "\"null\"", "\"import\"", "\"ascending\"", "\"descending\"", "LPAREN", "RPAREN", "EQUAL", "LNOT", "BNOT",
            "NOT_EQUAL", "DIV", "PLUS", "MINUS", "STAR", "MOD", "GE", "GT", "LE", "LT", "BXOR", "BOR", "LOR", "BAND",
            "LAND", "SEMI", "COMMA", "WS", "CHAR_LITERAL", "STRING_LITERAL", "ESCAPE_SEQUENCE", "NUMERIC_LITERAL",
            "HEX_DIGIT", "VOCAB", "IDENTIFIER", "EXPONENT", "FLOAT_SUFFIX" };

    protected JDOQLDeclareImportsParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf, k);
        tokenNames = _tokenNames;
    }

    public JDOQLDeclareImportsParser(TokenBuffer tokenBuf) {
        // A lookahead depth of 2 is required, because the loops in name and importDeclarations
        // test LA(2) to decide whether to go on.
        this(tokenBuf, 2);
    }

    protected JDOQLDeclareImportsParser(TokenStream lexer, int k) {
        super(lexer, k);
        tokenNames = _tokenNames;
    }

    public JDOQLDeclareImportsParser(TokenStream lexer) {
        this(lexer, 2);
    }

    public JDOQLDeclareImportsParser(ParserSharedInputState state) {
        super(state, 2);
        tokenNames = _tokenNames;
    }

    public final ImportCollection declareImports() throws RecognitionException, TokenStreamException {
        ImportCollection importCollection = null;
        Object declareImports_AST = null;

        // Input whose first token is EOF gives an empty collection, not null; any first token
        // other than import or EOF fails at once.
        switch (LA(1)) {
        case EOF: {
            importCollection = new ImportCollection();
            break;
        }
        case 22: {
            importCollection = importDeclarations();
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        // Requiring EOF rejects leftover tokens, so "import a;;" fails here on the second
        // semicolon.
        match(Token.EOF_TYPE);
        return importCollection;
    }

    public final Import importDeclaration() throws RecognitionException, TokenStreamException {
        Import i = null;
        Object importDeclaration_AST = null;
        String importName = "";

        match(22);
        importName = name();
        // name stops before a dot that is not followed by an identifier, so for "import a.b.*" it
        // returns "a.b" and leaves DOT STAR here, which become the ".*" suffix.
        switch (LA(1)) {
        case EOF:
        case SEMI: {
            break;
        }
        case DOT: {
            match(4);
            match(34);
            importName += ".*";
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        i = new Import(importName);
        return i;
    }

    public final ImportCollection importDeclarations() throws RecognitionException, TokenStreamException {
        ImportCollection importCollection = null;
        Object importDeclarations_AST = null;

        Import i = importDeclaration();
        importCollection = new ImportCollection();
        importCollection.add(i);
        {
            _loop76: do {
                // A semicolon continues the list only when another import keyword follows it,
                // which lets one trailing semicolon fall through to the switch below. Trace
                // "import a; import b;": the first entry is a, the loop sees SEMI then import and
                // parses b, then sees SEMI then EOF and stops, and the switch consumes the last
                // SEMI.
                if ((LA(1) == SEMI) && (LA(2) == 22)) {
                    match(SEMI);
                    i = importDeclaration();
                    importCollection.add(i);
                } else {
                    break _loop76;
                }

            } while (true);
        }
        switch (LA(1)) {
        case EOF: {
            break;
        }
        case SEMI: {
            match(SEMI);
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        return importCollection;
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
                // Both tokens are checked so that a DOT followed by STAR is left for
                // importDeclaration instead of failing in match(IDENTIFIER); "a.b.c" grows as a,
                // a.b, then a.b.c.
                if ((LA(1) == 4) && (LA(2) == IDENTIFIER)) {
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

    public final String primitiveType() throws RecognitionException, TokenStreamException {
        String type = "";
        Object primitiveType_AST = null;

        // Cases 9 to 16 are the eight primitive keywords in _tokenNames; each returns the token's
        // own text, so the result is the keyword as lexed.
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

        // Chooses by the first token: an identifier starts a dotted class name, and a primitive
        // keyword gives a one-word type.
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
}
