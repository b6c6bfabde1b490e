package com.midaza.rt.jdoql.parser;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.imports.ImportCollection;
import com.midaza.rt.jdoql.ordering.OrderCollection;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.parser.generate.JDOQLDeclareImportsParser;
import com.midaza.rt.jdoql.parser.generate.JDOQLDeclareParametersParser;
import com.midaza.rt.jdoql.parser.generate.JDOQLDeclareVariablesParser;
import com.midaza.rt.jdoql.parser.generate.JDOQLLexer;
import com.midaza.rt.jdoql.parser.generate.JDOQLSetFilterParser;
import com.midaza.rt.jdoql.parser.generate.JDOQLSetOrderingParser;
import com.midaza.rt.jdoql.variables.VariableCollection;

import java.io.StringReader;

/**
 * Convenience class providing methods to invoke a parser.
 */
public class JDOQLParser {

    /**
     * Parses the given string as a set of import declarations.
     * 
     * @param importCollection the set of import declarations to parse
     */
    public ImportCollection declareImports(String importCollection) throws JDOQLParserException {
        // A null string fails here with a NullPointerException from StringReader, before any
        // parsing. An empty string gives an empty ImportCollection, not null.
        JDOQLLexer lexer = new JDOQLLexer(new StringReader(importCollection));
        JDOQLDeclareImportsParser parser = new JDOQLDeclareImportsParser(lexer);
        ImportCollection imports = null;
        // TokenStreamRecognitionException must be caught before TokenStreamException, its
        // superclass, or the later catch would not compile as unreachable. It wraps the lexer's
        // RecognitionException in recog, which supplies the column.
        try {
            imports = parser.declareImports();
        } catch (RecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(importCollection, e.column);
        } catch (TokenStreamRecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(importCollection, e.recog.column);
        } catch (TokenStreamException e) {
            // rethrow parsing errors as parser exceptions
            error(importCollection, 0);
        }
        // Reached only after a successful parse, because error always throws. A failed parse never
        // returns null.
        return imports;
    }

    /**
     * Parses the given string as a set of parameter declarations.
     * 
     * @param parameterCollection the set of parameter declarations to parse
     */
    public ParameterCollection declareParameters(String parameterCollection) throws JDOQLParserException {
        // A null string fails in StringReader with a NullPointerException. An empty string gives
        // an empty ParameterCollection.
        JDOQLLexer lexer = new JDOQLLexer(new StringReader(parameterCollection));
        JDOQLDeclareParametersParser parser = new JDOQLDeclareParametersParser(lexer);
        ParameterCollection parameters = null;
        try {
            parameters = parser.declareParameters();
        } catch (RecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(parameterCollection, e.column);
        } catch (TokenStreamRecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(parameterCollection, e.recog.column);
        } catch (TokenStreamException e) {
            // rethrow parsing errors as parser exceptions
            error(parameterCollection, 0);
        }
        // Reached only on success; parse errors always throw from error.
        return parameters;
    }

    /**
     * Parses the given string as a set of variable declarations.
     * 
     * @param variableCollection the set of variable declarations to parse
     */
    public VariableCollection declareVariables(String variableCollection) throws JDOQLParserException {
        // A null string fails in StringReader with a NullPointerException. An empty string gives
        // an empty VariableCollection.
        JDOQLLexer lexer = new JDOQLLexer(new StringReader(variableCollection));
        JDOQLDeclareVariablesParser parser = new JDOQLDeclareVariablesParser(lexer);
        VariableCollection variables = null;
        try {
            variables = parser.declareVariables();
        } catch (RecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(variableCollection, e.column);
        } catch (TokenStreamRecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(variableCollection, e.recog.column);
        } catch (TokenStreamException e) {
            // rethrow parsing errors as parser exceptions
            error(variableCollection, 0);
        }
        // Reached only on success; parse errors always throw from error.
        return variables;
    }

    /**
     * Throws an exception that gives detailed information about a parsing error.
     * 
     * @param text   the string in which the parsing error occurred
     * @param column the column at which the parsing error occurred
     */
    private void error(String text, int column) throws JDOQLParserException {
        // Builds a caret line under the failing character. The quoted text starts with a quote
        // mark, so column spaces put the caret under the column-th character counting from 1. For
        // text "a $b" and column 3, the line is three spaces and then ^, under $. Column 0, used
        // for stream errors with no position, puts the caret under the opening quote. A negative
        // column adds no spaces.
        String spacing = "";
        for (int position = 0; position < column; position++) {
            spacing += " ";
        }
        spacing += "^\n";
        // The leading newline starts the quoted text and the caret line at the left margin, so the
        // two stay aligned.
        String message = "\n" + "\"" + text + "\"\n" + spacing + "unknown character or unexpected token\n";
        // Always throws, so callers skip their return statement after any parse error.
        throw new JDOQLParserException(message);
    }

    /**
     * Parses the given string as a filter declaration.
     * 
     * @param filter the filter to parse
     */
    public FilterTree setFilter(String filter) throws JDOQLParserException {
        // A null string fails in StringReader with a NullPointerException.
        JDOQLLexer lexer = new JDOQLLexer(new StringReader(filter));
        JDOQLSetFilterParser parser = new JDOQLSetFilterParser(lexer);
        FilterTree tree = null;
        try {
            tree = parser.setFilter();
        } catch (RecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(filter, e.column);
        } catch (TokenStreamRecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(filter, e.recog.column);
        } catch (TokenStreamException e) {
            // rethrow parsing errors as parser exceptions
            error(filter, 0);
        }
        // Parse errors always throw, so this returns only what the filter parser produced.
        return tree;
    }

    /**
     * Parses the given string as an ordering declaration. It uses the same lexer, catch order and
     * error reporting as setFilter.
     */
    public OrderCollection setOrdering(String orderList) throws JDOQLParserException {
        JDOQLLexer lexer = new JDOQLLexer(new StringReader(orderList));
        JDOQLSetOrderingParser parser = new JDOQLSetOrderingParser(lexer);
        OrderCollection ordering = null;
        try {
            ordering = parser.setOrdering();
        } catch (RecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(orderList, e.column);
        } catch (TokenStreamRecognitionException e) {
            // rethrow parsing errors as parser exceptions
            error(orderList, e.recog.column);
        } catch (TokenStreamException e) {
            // rethrow parsing errors as parser exceptions
            error(orderList, 0);
        }
        // Parse errors always throw, so this returns only what the ordering parser produced.
        return ordering;
    }
}
