/*
 * Checks SQLUtils escaping: doubled single quotes, LIKE wildcards escaped with a backslash,
 * optional escaping of brackets, caller-chosen wildcard and escape characters, and null passed
 * through unchanged.
 */
package com.id.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Escaping of SQL string constants and LIKE patterns.
 */
class SQLUtilsTest {

    @Test
    void escapesQuotesAndWildcards() {
        assertEquals("O''Neil", SQLUtils.simpleEscape("O'Neil").toString());
        assertNull(SQLUtils.simpleEscape(null));
        // Worked case: % and _ get a backslash, the quote is doubled and the backslash is doubled;
        // with false the brackets stay as they are.
        assertEquals("50\\%\\_a''\\\\[x]", SQLUtils.likeEscape("50%_a'\\[x]", false).toString());
        assertEquals("\\[x\\]", SQLUtils.likeEscape("[x]", true).toString());
        // Each of the three given characters, '?', '*' and the escape '!', gets a '!' in front of
        // it, and the quote is still doubled.
        assertEquals("a!*!?!!''", SQLUtils.likeEscape("a*?!'", false, '?', '*', '!').toString());
        assertNull(SQLUtils.likeEscape(null, true));
    }
}
