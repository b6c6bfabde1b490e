/*
 * Feeds strings to JDOQLLexer and compares the tokens it yields with the JDOQLLexerTokenTypes
 * constants: operators, literals, ordering keywords, declarations and imports. lex pulls tokens
 * until EOF, and types reduces them to their type codes. Text and position are checked for
 * selected tokens. Input the lexer refuses must raise TokenStreamRecognitionException carrying its
 * column.
 */
package com.midaza.rt.jdoql.parser.generate;

import static com.midaza.rt.jdoql.parser.generate.JDOQLLexerTokenTypes.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import antlr.Token;
import antlr.TokenStreamRecognitionException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The tokens that the JDOQL parsers get from the lexer, as JDOQLParser joins them. */
class JDOQLLexerTest {

    /**
     * The loop adds the EOF token before it stops, so every expected array ends with EOF; lexer
     * exceptions pass straight to the caller.
     */
    static List<Token> lex(String text) throws Exception {
        JDOQLLexer lexer = new JDOQLLexer(new StringReader(text));
        List<Token> tokens = new ArrayList<>();
        Token t;
        do {
            t = lexer.nextToken();
            tokens.add(t);
        } while (t.getType() != EOF);
        return tokens;
    }

    static int[] types(String text) throws Exception {
        return lex(text).stream().mapToInt(Token::getType).toArray();
    }

    @Test
    void filterWithMethodCallCastParameterAndOperators() throws Exception {
        // The newline before || tests line counting, and the pairs && and &, || and |, ! and ~
        // test that the lexer picks the longer operator only when both characters are present.
        List<Token> tokens = lex("this.name.startsWith(\"A\") && (int) age >= p\n|| !(a == b) & c != d | e ^ ~f");
        assertArrayEquals(new int[] {LITERAL_this, DOT, IDENTIFIER, DOT, IDENTIFIER, LPAREN, STRING_LITERAL, RPAREN,
                LAND, LPAREN, LITERAL_int, RPAREN, IDENTIFIER, GE, IDENTIFIER, LOR, LNOT, LPAREN, IDENTIFIER, EQUAL,
                IDENTIFIER, RPAREN, BAND, IDENTIFIER, NOT_EQUAL, IDENTIFIER, BOR, IDENTIFIER, BXOR, BNOT, IDENTIFIER, EOF},
                tokens.stream().mapToInt(Token::getType).toArray());
        assertEquals("startsWith", tokens.get(4).getText());
        // Token 8 is &&: this takes columns 1 to 4, the dot 5, name 6 to 9, the dot 10, startsWith
        // 11 to 20, the parenthesis 21, "A" 22 to 24, the closing parenthesis 25 and a space 26,
        // so columns count from 1.
        assertEquals(27, tokens.get(8).getColumn());
        // Token 15 is the || that opens the second line, so the line rises at the newline and the
        // column resets to 1.
        assertEquals(2, tokens.get(15).getLine());
        assertEquals(1, tokens.get(15).getColumn());
        // Without spaces, <= is read as one LE token while a lone > or < stays GT or LT.
        assertArrayEquals(new int[] {IDENTIFIER, GT, IDENTIFIER, LE, IDENTIFIER, LT, IDENTIFIER, PLUS, IDENTIFIER, MINUS,
                IDENTIFIER, STAR, IDENTIFIER, DIV, IDENTIFIER, MOD, IDENTIFIER, EOF}, types("a>b<=c<d+e-f*g/h%i"));
    }

    @Test
    void literalsAreTypedAsTheParsersConvertThem() throws Exception {
        // Hex and octal forms without a suffix are INTEGER, an L or l suffix gives LONG, f gives
        // FLOAT, and a point, an exponent, a leading point or a d suffix gives DOUBLE.
        List<Token> tokens = lex("7 0x1F 017 2L 0x10l 1.5f 2.5 1e3 .5 3d 'c' '\\n' \"a\\\"b\\u0041\\101\" true false null");
        assertArrayEquals(new int[] {INTEGER_LITERAL, INTEGER_LITERAL, INTEGER_LITERAL, LONG_LITERAL, LONG_LITERAL,
                FLOAT_LITERAL, DOUBLE_LITERAL, DOUBLE_LITERAL, DOUBLE_LITERAL, DOUBLE_LITERAL, CHAR_LITERAL, CHAR_LITERAL,
                STRING_LITERAL, LITERAL_true, LITERAL_false, LITERAL_null, EOF},
                tokens.stream().mapToInt(Token::getType).toArray());
        // Integer.decode on the texts gives 31 for 0x1F and 15 for octal 017, so the token text
        // keeps its radix prefix.
        assertEquals(31, Integer.decode(tokens.get(1).getText()));
        assertEquals(15, Integer.decode(tokens.get(2).getText()));
        // The long suffix stays in the token text.
        assertEquals("0x10l", tokens.get(4).getText());
        assertEquals(1.5f, Float.valueOf(tokens.get(5).getText()));
        assertEquals(0.5, Double.valueOf(tokens.get(8).getText()));
        // Double.valueOf accepts the trailing d, so "3d" is 3.0.
        assertEquals(3.0, Double.valueOf(tokens.get(9).getText()));
        // The escape in the character literal is resolved into a real newline, while the quotes
        // stay in the text.
        assertEquals("'\n'", tokens.get(11).getText());
        assertEquals("\"a\"bAA\"", tokens.get(12).getText());
    }

    @Test
    void orderingDeclarationsAndImports() throws Exception {
        // A qualified ordering field splits into IDENTIFIER DOT IDENTIFIER before the direction
        // keyword.
        assertArrayEquals(new int[] {IDENTIFIER, LITERAL_ascending, COMMA, IDENTIFIER, DOT, IDENTIFIER, LITERAL_descending, EOF},
                types("a ascending, b.c descending"));
        assertArrayEquals(new int[] {IDENTIFIER, IDENTIFIER, COMMA, LITERAL_int, IDENTIFIER, EOF}, types("String p, int q"));
        // Each primitive type name lexes as its own keyword, while other type names, including the
        // capitalized Super, are IDENTIFIER.
        assertArrayEquals(new int[] {LITERAL_boolean, IDENTIFIER, SEMI, LITERAL_byte, IDENTIFIER, SEMI, LITERAL_char,
                IDENTIFIER, SEMI, LITERAL_short, IDENTIFIER, SEMI, LITERAL_long, IDENTIFIER, SEMI, LITERAL_float,
                IDENTIFIER, SEMI, LITERAL_double, IDENTIFIER, SEMI, IDENTIFIER, DOT, IDENTIFIER, IDENTIFIER, SEMI, EOF},
                types("boolean a; byte b; char c; short d; long e; float f; double g; java.Date Super;"));
        // ".*" gives DOT and STAR, and the last import needs no semicolon.
        assertArrayEquals(new int[] {LITERAL_import, IDENTIFIER, DOT, IDENTIFIER, DOT, STAR, SEMI, LITERAL_import,
                IDENTIFIER, DOT, IDENTIFIER, EOF}, types("import java.util.*; import a.B"));
    }

    @Test
    void illegalCharacterGivesItsColumn() {
        // e.recog holds the wrapped recognition error. In "a $b" the $ is at column 3.
        TokenStreamRecognitionException e = assertThrows(TokenStreamRecognitionException.class, () -> lex("a $b"));
        assertEquals(3, e.recog.column);
        e = assertThrows(TokenStreamRecognitionException.class, () -> lex("a = b"));
        // A lone = is no token: the lexer takes = at column 3 and then fails at column 4, where it
        // meets a space.
        assertEquals(4, e.recog.column);
        e = assertThrows(TokenStreamRecognitionException.class, () -> lex("s == \"open"));
        // The string opened at column 6 runs to the end of input, and the error is given at column
        // 11, one past the last character.
        assertEquals(11, e.recog.column);
    }
}
