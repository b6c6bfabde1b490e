/*
 * Describes where something sits in a file: its full and short name, line, column and File.
 */
package com.midaza.rt.util.misc;

import java.io.File;

public interface FileLocation
{
    public String getFullFileName ();

    public String getShortFileName ();

    public int getLineNumber ();
    
    public int getColumnNumber ();

    public File getFile ();
}
