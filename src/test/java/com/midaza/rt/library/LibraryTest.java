package com.midaza.rt.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.backend.poet.ExtentMethods;
import com.midaza.rt.backend.poet.LibraryInfo;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LibraryTest {

    private static Library library;

    @BeforeAll
    static void load() {
        library = Library.get(new LibraryInfo());
    }

    @Test
    void loadsTheNativeLibraryOfTheExpectedVersion() {
        assertTrue(library instanceof com.midaza.rt.backend.poet.Library);
        assertEquals(120002, library.getVersionAsNumber());
        assertEquals("12.0.2.209", library.getVersionAsString());
    }

    @Test
    void callNotServedThrowsNamingTheCallAndItsArguments() {
        LibraryRuntimeException e = assertThrows(LibraryRuntimeException.class,
                () -> ExtentMethods._addSearchDouble(7L, 2.5, 3, true));
        assertEquals("the stand-in engine does not serve ExtentMethods._addSearchDouble [7, 2.5, 3, true]",
                e.getMessage());
        e = assertThrows(LibraryRuntimeException.class,
                () -> ExtentMethods._get(1L, new int[] {4, 5}, 2L));
        assertTrue(e.getMessage().endsWith("ExtentMethods._get [1, [4, 5], 2]"), e.getMessage());
    }
}
