/*
 * Moves an entity's table data between bulk exporters or importers and UTF-8 text files named
 * class_table.txt in one directory. Export walks every table and writes '#'-prefixed metadata
 * lines (entity, schema, table, type, date and a column header), then one '|'-separated,
 * Java-escaped line per row, with nulls written as a marker. Import reads one table's file, checks
 * the entity, table and schema lines against the importer, maps file columns to fields through the
 * header, and gives the importer a lazy iterator that turns each field back into its declared
 * type. While setData reports skipped records, the file is read again with the same set of
 * imported keys. The constructor that was used decides which direction construct() takes.
 */
package com.id.persistence.bulk;

import com.id.persistence.JPAUtils;
import com.id.shared.app.util.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class BulkFileAdapter {

  private static final Logger logger =
    Logger.getLogger(BulkFileAdapter.class);
  

  /**
   * Only one of bulkExporter and bulkImporter is non-null; construct() exports when bulkExporter
   * is set.
   */
  private BulkExporter bulkExporter; 
  private BulkImporter bulkImporter;
  /**
   * Table read by doImport; doExport ignores it and declares its own loop variable with the same
   * name.
   */
  private int tableIndex;
  /**
   * Directory holding the files; paths are built as dir + "/" + file name.
   */
  private String dir;
  
  /**
   * Separates columns in data lines and in the $HEADER line; a '|' inside a value is written as
   * "\|", and the readers split on a literal '|'.
   */
  private static final String DELIMITER = "|";
  /**
   * Written for a null value and turned back into null on import before any type conversion.
   */
  private static final String NULL_MARKER = "<NULL>";
  private static final String LINE_FEED_MARKER = "<LF>";
  private static final String CARRIAGE_RETURN_MARKER = "<CR>";
  /**
   * Dates are written with DATETIME_FORMAT, except java.sql.Time, which uses TIME_FORMAT; reading
   * tries DATETIME, then DATE, then TIME.
   */
  private static final String DATE_FORMAT = "yyyyMMdd";
  private static final String DATETIME_FORMAT = "yyyyMMddHHmm";
  private static final String TIME_FORMAT = "HHmm";
  
  /**
   * Keys of the metadata lines, written as "# KEY: value"; import checks TABLE, ENTITY and SCHEMA,
   * reads HEADER, and passes over TYPE and DATE lines.
   */
  private static final String MARKER_HEADER = "$HEADER";
  private static final String MARKER_SCHEMA = "$SCHEMA";
  private static final String MARKER_DATE = "$DATE";
  private static final String MARKER_ENTITY = "$ENTITY";
  private static final String MARKER_TABLE = "$TABLE";
  private static final String MARKER_TYPE = "$TYPE";

  
  //*********************************************************************
  public BulkFileAdapter(BulkExporter bulkExporter, String dir) {
    // Export mode: every table of the exporter is written, so no table index is taken.
    this.bulkExporter = bulkExporter;
    this.bulkImporter = null;
    this.dir = dir;
  }

  //*********************************************************************
  public BulkFileAdapter(BulkImporter bulkImporter, String dir, int tableIndex) {
    // Import mode: only the file of the given table is read.
    this.bulkImporter = bulkImporter;
    this.bulkExporter = null;
    this.dir = dir;
    this.tableIndex = tableIndex;
  }  

  //*********************************************************************
  public int getTableIndex() {
    return tableIndex;
  } 

  //*********************************************************************
  public void setTableIndex(int tableIndex) {
    this.tableIndex = tableIndex;
  }  

  //*********************************************************************
  public Boolean construct() {
    // Both directions return true or throw a RuntimeException, so a false result never comes back.
    return bulkExporter != null ? doExport() : doImport();
  }
  
  //*********************************************************************
  public static List<String> getSplittedLine(String line) {
    // Splitting comes before unescaping, so escapes are resolved per column once the columns are
    // separated.
    List<String> fields = TextUtils.split(line, '|');
    List<String> res = new ArrayList<String>(fields.size());
    for (int i = 0; i < fields.size(); i++) {
      res.add(StringEscapeUtils.unescapeJava(fields.get(i)));
    }
    return res;
  }

  //*********************************************************************
  private Boolean doImport() {
    BufferedReader in = null;
    boolean retry = false;
    int column;
    // Kept across retries, so on a later pass the importer sees the keys that went in on earlier
    // passes.
    Set<Object> importedKeys = new HashSet<Object>();
    
    // the file is read again as long as records were skipped by the importer
    do {
      try 
      {
        String tablename = bulkImporter.getTableName(tableIndex);
        String classname = bulkImporter.getClassName();
        // Same name pattern as doExport; for example, class Foo and table FOO_BAR give
        // "Foo_FOO_BAR.txt".
        String fileName = classname + "_" + tablename + ".txt";
        in = new BufferedReader(
          new InputStreamReader(new FileInputStream(dir + "/" + fileName), "UTF-8"));
        boolean hasData = false;
        // types and fields are parallel arrays: types[t] is the type of fields[t].
        Class[] types = bulkImporter.getFieldTypes(tableIndex);                  
        String[] fields = bulkImporter.getFieldNames(tableIndex);
        // Maps a column position in the file to an index into fields/types; the $HEADER line fills
        // it in. Without a $HEADER line the file's columns are taken in field order.
        int[] transition = new int[fields.length];
        for (int t = 0; t < transition.length; t++) {
          transition[t] = t;
        }
        String line = null;

        // Reads '#' lines until the first other line or end of file; that first data line stays in
        // line, and hasData records whether there is one.
        logger.info(String.format("Checking header in '%s' ...", fileName));    
        // The loop is left only through the break, because line is non-null after each '#' line is
        // handled.
        do {
          line = in.readLine();
          if (line == null || !line.startsWith("#")) {
            hasData = line != null;
            break;
          }
          // Markers are matched with contains in this order, and the first one that matches wins;
          // a '#' line with none of these markers is skipped.
          if (line.contains(MARKER_TABLE)) {
            // For example, "# $TABLE:  FOO_BAR" becomes "FOO_BAR", which must equal the importer's
            // table name exactly.
            line = getMetaValue(MARKER_TABLE, line);
            logger.info("Tablename:    " + line);
            if (!line.equals(tablename)) {
              throw new IllegalStateException(
                String.format("Wrong table name: %s, expected: %s", 
                  line, tablename));      
            }
          }
          else if (line.contains(MARKER_ENTITY)) {
            line = getMetaValue(MARKER_ENTITY, line);
            logger.info("Entity:       " + line);
            if (!line.equals(classname)) {
              throw new IllegalStateException(
                String.format("Wrong class name: %s, expected: %s", 
                  line, classname));      
            }
          }
          else if (line.contains(MARKER_SCHEMA)) {
            line = getMetaValue(MARKER_SCHEMA, line);
            logger.info("Schema:       " + line);
            if (!bulkImporter.getSchemaVersion().equals(line)) {
              throw new IllegalStateException(
                String.format("Wrong schema version %s, expected: %s",   
                  line, bulkImporter.getSchemaVersion()));      
            }
          }
          else if (line.contains(MARKER_HEADER)) {
            // With fields {a,b}, the header "b|a" gives transition {1,0}, so the file's first
            // column goes to field b.
            line = getMetaValue(MARKER_HEADER, line);
            String[] headerfields = line.split("[|]");
            if (headerfields.length != fields.length) {
              throw new IllegalStateException(
                String.format("Wrong column count: %d, expected: %d", 
                  headerfields.length, fields.length));    
            }
            for (int f = 0; f < headerfields.length; f++) {
              // -1 marks a header name that no field matched.
              column = -1;
              for (int t = 0; t < fields.length; t++) {
                if (fields[t].equals(headerfields[f])) {                
                  column = t;
                  break;
                }
              }
              if (column < 0) {
                throw new IllegalStateException(
                  String.format("Column not found: %s", headerfields[f]));
              }
              transition[f] = column;
            }
          }          
        } while (hasData || line != null);
        
        if (hasData) {
          logger.info("Importing data...");
          // Copied into final locals so the anonymous iterator can capture them.
          final String firstLine = line;
          final BufferedReader reader = in;
          // The iterator is lazy: it starts at the first data line that was already read, and each
          // next() parses the current line and reads the following one, so the reader stays open
          // until setData returns.
          Iterator<Object[]> data = new Iterator<Object[]>() {
            private String currentLine = firstLine;
            @Override
            public boolean hasNext() {
              return currentLine != null;
            }
            @Override
            public Object[] next() {
              try {
                List<String> splittedLine = BulkFileAdapter.getSplittedLine(currentLine);
                currentLine = reader.readLine();
                Object[] res = new Object[splittedLine.size()];
                for (int i = 0; i < res.length; i++) {
                  // Column i of the file lands at field position transition[i] and is converted to
                  // that field's type, so each array comes back in fields order whatever the
                  // file's column order; a row is expected to have exactly as many columns as
                  // there are fields.
                  res[transition[i]] = BulkFileAdapter.getValueFromString(
                    splittedLine.get(i), 
                    types[transition[i]]);
                }
                return res;
              }
              catch (IOException e) {
                // Iterator.next cannot throw checked exceptions, so read errors are wrapped.
                throw new RuntimeException(e);
              }
            }
            @Override
            public void remove() {
            }
          };
          // false means the importer skipped records, so the outer loop reopens the file and hands
          // over every row again.
          retry = !bulkImporter.setData(tableIndex, fields, data, importedKeys);
          if (retry) {
            logger.info("Importing now missed records due to foreign keys to same table...");
          }
        }
        else {
          logger.info("No data available.");
        }
      } 
      catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      } 
      catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      } 
      catch (IOException e) {
        throw new RuntimeException(e);
      }
      finally {
        // Closed at the end of every pass, because in is reassigned when the file is reopened on a
        // retry.
        if (in != null) {
          try {
            in.close();
          }
          catch (IOException e) {}
        }    
      }
    } while(retry);
    return true;
  }
  
  //*********************************************************************
  protected static String getStringFromValue(Object value) {  
    // Null is handled first, so no branch below sees null.
    if (value == null) return BulkFileAdapter.NULL_MARKER;
    // The java.sql subclasses are checked before java.util.Date because each of them is also a
    // java.util.Date; java.sql.Date is written as all twelve date-time digits without the cutoff
    // check.
    if (value instanceof Date) {
      return new SimpleDateFormat(DATETIME_FORMAT).format((java.util.Date)value);
    }
    else if (value instanceof Time) {
      // Only hours and minutes are kept, for example 0930; seconds are dropped.
      return new SimpleDateFormat(TIME_FORMAT).format((java.util.Date)value);
    }
    else if (value instanceof Timestamp) {
      // A date earlier than the cutoff from getInvalidDate is written as the cutoff itself.
      if (!isValidDate((java.util.Date)value)) {
        value = getInvalidDate();
      }
      return new SimpleDateFormat(DATETIME_FORMAT).format((java.util.Date)value);
    }
    else if (value instanceof java.util.Date) {
      if (!isValidDate((java.util.Date)value)) {
        value = getInvalidDate();
      }
      return new SimpleDateFormat(DATETIME_FORMAT).format((java.util.Date)value);
    }
    else if (value instanceof Clob) {
      try {
        // The whole content is read; Clob positions start at 1, and the length is cast to int.
        return ((Clob)value).getSubString(1L, (int)((Clob)value).length());
      } 
      catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }
    else {
      // Anything else, such as numbers, booleans and strings, is written through its toString
      // form.
      return String.valueOf(value);
    }
  }
  
  //*********************************************************************
  private static java.util.Date getInvalidDate() {
    try {
      // Parses the fixed constant with the date-time pattern in the default time zone, giving a
      // new Date object on each call.
      return new SimpleDateFormat(DATETIME_FORMAT).parse("189912300000");
    } 
    catch (ParseException e) {
      return null;
    }
  }
  
  //*********************************************************************
  private static boolean isValidDate(java.util.Date date) {
    // Null counts as invalid; a date equal to the cutoff is valid, and only earlier dates are not.
    if (date == null) return false;
    java.util.Date invalidDate = getInvalidDate();
    if (date.before(invalidDate)) return false;
    return true;
  }
  
  //*********************************************************************
  protected static Object getValueFromString(String value, Class<?> cls) {  
    // Checked before the type dispatch, so the null marker gives null for every type.
    if (BulkFileAdapter.NULL_MARKER.equals(value)) return null;
    // Bad numeric text throws NumberFormatException, which propagates out of the iterator's
    // next().
    if (cls == Integer.class || cls == int.class) {
      return Integer.valueOf(value);
    }
    else if (cls == Long.class || cls == long.class) {
      return Long.valueOf(value);
    }
    else if (cls == Double.class || cls == double.class) {
      return Double.valueOf(value);
    }
    else if (cls == Float.class || cls == float.class) {
      return Float.valueOf(value);
    }
    else if (cls == String.class) {
      return value;
    }
    else if (cls == Character.class || cls == char.class) {
      // Only the first character is kept, so an empty value throws
      // StringIndexOutOfBoundsException.
      return Character.valueOf(value.charAt(0));
    }
    else if (JPAUtils.isEntity(cls)) {
      // A field typed as an entity is parsed as that entity's id type, through one recursive call.
      return getValueFromString(value, JPAUtils.getIdType(cls));
    }
    else if (cls == Boolean.class || cls == boolean.class) {
      return value;
    }
    else if (java.util.Date.class.isAssignableFrom(cls)) {
      // Patterns are tried from longest to shortest; for example, "0930" fails both date patterns
      // and is parsed through TIME_FORMAT.
      try {
        java.util.Date res = new SimpleDateFormat(BulkFileAdapter.DATETIME_FORMAT).parse(value);
        if (!isValidDate(res)) res = getInvalidDate();
        return res;
      } 
      catch (ParseException e) {
        try {
          java.util.Date res = new SimpleDateFormat(BulkFileAdapter.DATE_FORMAT).parse(value);
          if (!isValidDate(res)) res = getInvalidDate();
          return res;
        } 
        catch (ParseException e2) {
          try {
            // Time-only values skip the cutoff check that the two date patterns apply.
            return new SimpleDateFormat(BulkFileAdapter.TIME_FORMAT).parse(value);
          } 
          catch (ParseException e3) {
            // Text that no pattern accepts becomes null with a warning instead of an exception.
            logger.warn(String.format("Could not parse %s as temporal value", value));
            return null;
          }
        }
      }
    }
    else {
      // Unknown types get the raw string back, with a warning.
      logger.warn(String.format("Creating a %s object from string is not implemented.",
        cls.getName()));
      return value;      
    }
  }

  //*********************************************************************
  private String getMetaValue(String name, String line) {
    // Keeps only the text after "#", whitespace, the marker and a colon, so "# $TABLE:  X" gives
    // "X"; a line that does not match is returned unchanged.
    return line.replaceAll(
      "#\\s+" + Pattern.quote(name) + 
      "\\s*:\\s*(.*)", "$1");
  }

  //*********************************************************************
  public boolean doExport() {
    BufferedWriter out = null;

    try {
      // Each table of the exporter gets its own file.
      for (int tableIndex = 0; tableIndex < bulkExporter.getTableCount(); tableIndex++) {
        String tablename = bulkExporter.getTableName(tableIndex);
        String classname = bulkExporter.getClassName();
        String filename = dir + "/" + classname + "_" + tablename + ".txt";
  
        // The row iterator is fetched before the output file is opened.
        Iterator<Object[]> i = bulkExporter.getData(tableIndex);      
        out = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
  
        writeHeader(out, tableIndex, tablename, classname);
        
        // Builds "# $HEADER: a|b|c" in getFieldNames order; rows from getData are written
        // unchanged, so their values are expected in that same order.
        StringBuilder headerBuf = new StringBuilder(1000);
        headerBuf.append("# ") ;
        headerBuf.append(MARKER_HEADER);
        headerBuf.append(": ");
        String[] fields = bulkExporter.getFieldNames(tableIndex);
        for (int f = 0; f < fields.length; f++) {
          headerBuf.append(fields[f]);
          if (f < fields.length -1) headerBuf.append(DELIMITER);
        }
        out.write(headerBuf.toString());
        out.newLine();
        writeData(out, i);
  
        // Closed after each table; the finally block closes the same writer again, which has no
        // effect on a closed stream, and covers a failure partway through.
        out.close();
      }
      return true;
    } 
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } 
    catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } 
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException e) {}
      }
    }
  }

  //*********************************************************************
  public static <K>void writeData(BufferedWriter out, Iterator<K[]> i) 
    throws IOException 
  {
    // One line per row; newLine writes the platform separator, which readLine on import accepts.
    while (i.hasNext()) {
      out.write(getObjectArrayAsString(i.next()));
      out.newLine();
    }
  }
  
  //*********************************************************************
  public static String getObjectArrayAsString(Object[] data) {
    StringBuilder rowBuff = new StringBuilder();
    for (int d = 0; d < data.length; d++) {
      String stringVal = getStringFromValue(data[d]);
      if (stringVal != null) {
        // escapeJava turns line breaks and other control characters into escape sequences, so each
        // row stays on one line.
        stringVal = StringEscapeUtils.escapeJava(stringVal);
        // Backslashes are doubled before '|' is escaped, so the backslash that is added in front
        // of '|' is not doubled; for example, "a|b" is written as "a\|b".
        stringVal = stringVal.replaceAll(
          Pattern.quote("\\"), 
          Matcher.quoteReplacement("\\\\"));
        stringVal = stringVal.replaceAll(
          Pattern.quote("|"), 
          Matcher.quoteReplacement("\\|"));
      }
      rowBuff.append(stringVal);
      // The delimiter goes only between columns, never after the last one.
      if (d < data.length -1) {
        rowBuff.append(BulkFileAdapter.DELIMITER);
      }
    }
    return rowBuff.toString();
  }

  //*********************************************************************
  private void writeHeader(
    BufferedWriter out, 
    int tableIndex,
    String tablename,
    String classname) 
      throws IOException 
  {
    // The extra spaces after some colons are absorbed by the \s* in getMetaValue on import.
    out.write(String.format("# %s: %s", MARKER_ENTITY, classname));
    out.newLine();
    out.write(String.format("# %s: %s", MARKER_SCHEMA, bulkExporter.getSchemaVersion()));
    out.newLine();
    out.write(String.format("# %s:  %s", MARKER_TABLE, tablename));
    out.newLine();
    out.write(String.format("# %s:   %d", MARKER_TYPE, bulkExporter.getTableType(tableIndex)));
    out.newLine();
    // The write time is formatted as a long German date and time; import does not read it back.
    out.write(String.format("# %s:   %s", MARKER_DATE, 
      DateFormat.getDateTimeInstance(
        DateFormat.LONG,
        DateFormat.LONG,
        Locale.GERMANY).format(
          Calendar.getInstance(Locale.GERMANY).getTime()))
    );
    out.newLine();
  }
  
  //*********************************************************************
  public static void main(String[] args) {
    // Prints a sample string, its escapeJava form and the unescapeJava of that form, separated by
    // dashed lines.
    String test = 
      "blub\\\nbla|\\\\brb\raha";
    
    System.out.println(test);
    System.out.println("-----------");
    System.out.println(StringEscapeUtils.escapeJava(test));
    System.out.println("-----------");
    System.out.println(StringEscapeUtils.unescapeJava(
      StringEscapeUtils.escapeJava(test)));
  }
}
