package com.id.idlogik.io;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files of the application.
 */
public final class TempFileUtil {

    private TempFileUtil() {
    }

    /**
     * Creates a new empty file in the temporary directory (java.io.tmpdir); it is deleted when the
     * JVM ends, unless its user deletes it before.
     */
    public static File createTempFile() throws IOException {
        File file = File.createTempFile("idlogik", ".tmp");
        file.deleteOnExit();
        return file;
    }
}
