package com.id.shared.app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.codec.digest.Md5Crypt;
import org.junit.jupiter.api.Test;

/**
 * Password hashes: made with a random salt and checked, and the salt rules.
 */
class PasswordUtilsTest {

    @Test
    void hashesAndChecks() {
        String hash = PasswordUtils.encryptPassword("geheim 1");
        assertTrue(hash.startsWith("$5$"));
        assertTrue(PasswordUtils.checkPassword("geheim 1", hash));
        assertFalse(PasswordUtils.checkPassword("geheim 2", hash));
        assertNotEquals(hash, PasswordUtils.encryptPassword("geheim 1"));
    }

    @Test
    void saltRules() {
        String hash = PasswordUtils.encryptPassword("pw");
        String salt = PasswordUtils.extractSalt(hash);
        assertTrue(hash.startsWith(salt) && salt.endsWith("$"));
        assertEquals(hash, PasswordUtils.encryptPassword("pw", salt));
        assertEquals("$5$abcdefghijklmnop", PasswordUtils.extractSalt("$5$abcdefghijklmnop$xyz"));

        assertThrows(IllegalArgumentException.class, () -> PasswordUtils.encryptPassword("pw", "$1$abcd"));
        assertThrows(IllegalArgumentException.class, () -> PasswordUtils.encryptPassword(" "));
        assertThrows(IllegalArgumentException.class, () -> PasswordUtils.checkPassword("pw", ""));
        assertThrows(IllegalArgumentException.class, () -> PasswordUtils.extractSalt("plain"));

        assertTrue(PasswordUtils.checkPassword("pw", Md5Crypt.md5Crypt("pw".getBytes())));
    }
}
