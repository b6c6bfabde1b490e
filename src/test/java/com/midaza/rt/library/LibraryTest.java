package com.midaza.rt.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.backend.poet.ExtentMethods;
import com.midaza.rt.backend.poet.LibraryInfo;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.QueryMethods;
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
                () -> ExtentMethods._addSearchTimeSpan(7L, 2, 3, 4, 5, 6, 7, 8));
        assertEquals("the stand-in engine does not serve ExtentMethods._addSearchTimeSpan [7, 2, 3, 4, 5, 6, 7, 8]",
                e.getMessage());
        e = assertThrows(LibraryRuntimeException.class,
                () -> QueryMethods._readDate(1L, new int[] {4, 5}));
        assertTrue(e.getMessage().endsWith("QueryMethods._readDate [1, [4, 5]]"), e.getMessage());
    }
}
