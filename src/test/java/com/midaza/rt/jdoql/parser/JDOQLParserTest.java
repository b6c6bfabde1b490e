/*
 * Runs JDOQLParser over filter, parameter, variable and ordering strings and checks what it
 * builds: the filter tree's top node class and node names shown by toString, the declared type
 * name for each name, and the sort direction for each field. Malformed input of either the lexer
 * or the grammar must end in JDOQLParserException.
 */
package com.midaza.rt.jdoql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.jdoql.filter.ConditionalAndExpression;
import com.midaza.rt.jdoql.ordering.OrderCollection;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.variables.VariableCollection;
import org.junit.jupiter.api.Test;

/** The JDOQL parsers fed by the lexer, as JDOQLQuery calls them. */
class JDOQLParserTest {
    JDOQLParser parser = new JDOQLParser();

    @Test
    void filterParametersVariablesAndOrdering() throws Exception {
        // The || is parenthesized, so the && is the top node and the >= sits below it.
        Object filter = parser.setFilter("name.startsWith(p) && (age >= 18 || items.contains(v))").getFilter();
        assertTrue(filter instanceof ConditionalAndExpression, filter.toString());
        assertTrue(filter.toString().contains("GreaterThanEqualExpression"), filter.toString());

        ParameterCollection params = parser.declareParameters("String p, int q");
        assertEquals(2, params.size());
        assertEquals("String", params.get("p").getTypeName());
        assertEquals("int", params.get("q").getTypeName());

        VariableCollection vars = parser.declareVariables("com.x.Item v");
        assertEquals("com.x.Item", vars.get("v").getTypeName());

        OrderCollection order = parser.setOrdering("name ascending, age descending");
        assertTrue(order.get("name").isAscending());
        assertTrue(order.get("age").isDescending());
    }

    @Test
    void primitiveCastTakesASignedOperand() throws Exception {
        // The cast takes a unary minus operand, so the tree holds a UnaryMinusExpression under the
        // comparison.
        Object filter = parser.setFilter("(int) -age < 0").getFilter();
        assertTrue(filter.toString().contains("UnaryMinusExpression"), filter.toString());
    }

    @Test
    void syntaxErrorGivesParserException() {
        // "name == " lacks a right operand, "a $b" holds a character the lexer refuses, and
        // "String" declares a type with no name.
        assertThrows(JDOQLParserException.class, () -> parser.setFilter("name == "));
        assertThrows(JDOQLParserException.class, () -> parser.setFilter("a $b"));
        assertThrows(JDOQLParserException.class, () -> parser.declareParameters("String"));
    }
}
