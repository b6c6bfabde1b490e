/*
 * Keeps a write-then-read list of ResultItem trees in a temporary file instead of in memory. add
 * serializes each tree into a separator-delimited UTF-8 string, appends it behind a length prefix
 * and records its byte offset. The first get closes the writer and reopens the file for random
 * reading, and from then on add is refused. get reads ascending indexes straight from the current
 * file position; otherwise it seeks using cached offsets and rescans length prefixes when an
 * offset is missing. readItems parses a stored string back into a tree, using each block's level
 * to find its parent.
 */
package com.id.idlogik.app;

import com.id.idlogik.io.TempFileUtil;
import com.id.shared.FileProperties;
import com.id.shared.Log4jUtils;
import com.id.shared.app.RawData;
import com.id.shared.app.util.LRUHashMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SwappedOutResultItems extends AbstractList<ResultItem> {
    /**
     * Control character 2 ends each item's block and character 1 ends each field; the char and
     * String forms hold the same characters, for use with indexOf, replace and split.
     */
    protected static char block_c_seperator = (char) 2;
    protected static String block_seperator = "" + block_c_seperator;
    protected static String field_seperator = "" + (char) 1;
    protected static char field_c_seperator = (char) 1;

    private static final Logger logger = Logger.getLogger(SwappedOutResultItems.class);

    protected static final String EOL = "\r\n";

    private static final int TYPE_RESULT_ITEM=1;

    private File file;
    private BufferedRandomAccessFile raf;

    private OutputStream outputStream;
    private int size=0;
    private long bytesWritten=0;
    /**
     * Maps an item index to the file offset of its length prefix. get allows for any index to be
     * missing and then falls back to a scan, so the entries only speed up lookups.
     */
    private Map<Integer,Long> index2offsetCache;
    /**
     * -1 means the file is not yet open for reading; after a read it is the index of the item
     * whose length prefix the file pointer is at.
     */
    private int currentIndex=-1;

    public SwappedOutResultItems() {
        super();
        index2offsetCache = new LRUHashMap<>(10000);
        try {
            file = TempFileUtil.createTempFile();
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            logger.error("I/O exception", e);
            // A failed temp-file creation is only logged: file stays null and outputStream is
            // never set, so a later add fails with a RuntimeException.
            file = null;
        }



    }

    public void close() {
        if(outputStream!=null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                logger.error("IO exception", e);
            }
            outputStream=null;
        }
    }
    @Override
    public boolean add(ResultItem resultItem) {
        try {
            // Once get has opened raf the list is read-only; this exception, like any write error,
            // reaches the caller wrapped in a RuntimeException by the catch below.
            if (raf!=null) throw new IllegalStateException("Writing after reading not possible!");
            // The offset is recorded before writing, so it points at the length prefix. Example:
            // if item 0 serializes to 50 bytes, item 1 starts at offset 54.
            index2offsetCache.put(size, bytesWritten);
            byte[] data = resultItem2String(resultItem).getBytes("UTF-8");
            // l counts UTF-8 bytes, not characters, so names with non-ASCII letters, like the one
            // in main, still get the right length.
            int l = data.length;
            // 4-byte big-endian length prefix followed by the serialized item
            outputStream.write( ((l >>> 24) & 0xFF) );
            outputStream.write( ((l >>> 16) & 0xFF) );
            outputStream.write( ((l >>>  8) & 0xFF) );
            outputStream.write( ((l >>>  0) & 0xFF) );
            outputStream.write(data);
            size++;
            bytesWritten+= 4 + l;
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Bug", e);
        }
    }

    @Override
    public ResultItem get(int index) {
        if (index<0 || index >=size) throw new IndexOutOfBoundsException(String.valueOf(index));

        if (currentIndex==-1) {
            try {
                // Closing flushes the buffered writer, so every added item is in the file before
                // anything is read.
                close();
                raf=new BufferedRandomAccessFile(file,"r");
                raf.seek(0);
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("File '%s' reopend for reading. File size is %d bytes.",file.getAbsolutePath(),file.length()));
                }
                currentIndex=0;
            } catch (IOException e) {
                throw new RuntimeException("IO exception", e);
            }
        }

        // Ascending reads need no seek, because after get(i) the pointer already sits at item i+1.
        // Descending or random access never takes this path.
        if (index==currentIndex) {
            currentIndex++;
            return readResultItemFromCurrentPosition();
        }

        try {
            Long offset = index2offsetCache.get(index);

            if (offset==null) {
                // resume from the nearest cached offset at a multiple of 100
                int startIndex=index-(index%100);
                Long base=index2offsetCache.get(startIndex);
                if(base!=null) {
                    this.raf.seek(base);
                    for(int i=startIndex;i<index;i++) {
                        readResultItemFromCurrentPosition(true);
                    }
                    currentIndex=index+1;
                    return readResultItemFromCurrentPosition();
                }
            }

            // With no usable offset, the scan starts from the beginning and caches every hundredth
            // offset plus the target's, so later misses nearby can use the branch above.
            if (offset==null) {
                this.raf.seek(0);
                for (int i=0; i < index; i++) {
                    if (i%100 == 0) {
                        index2offsetCache.put(i, raf.getFilePointer());
                    }
                    readResultItemFromCurrentPosition(true);
                }
                index2offsetCache.put(index, raf.getFilePointer());

                currentIndex= index+1;
                return readResultItemFromCurrentPosition();
            }

            this.raf.seek(offset);
            currentIndex=index+1;
            return readResultItemFromCurrentPosition();
        } catch (IOException e) {
            // An I/O error from seeking throws RuntimeException, like read errors inside
            // readResultItemFromCurrentPosition.
            throw new RuntimeException("IO exception", e);
        }

    }



    @Override
    public int size() {
        return size;
    }





    private void writeBlock(ResultItem resultItem, StringBuilder o) {
        // Block layout: type 1, level, name, 1 for a string value or 0 for a raw one, value
        // length, value, then one key=value per attribute, each preceded by a field separator, and
        // finally the block separator.
        o.append(String.valueOf(TYPE_RESULT_ITEM));
        o.append(field_seperator);
        o.append(String.valueOf(resultItem.getLevel()));
        o.append(field_seperator);
        o.append(resultItem.getName().toString());
        o.append(field_seperator);
        if (resultItem.isStringValue()) {
            o.append("1");
        } else {
            o.append("0");
        }
        o.append(field_seperator);
        o.append(Integer.toString(resultItem.getValueLength()));
        o.append(field_seperator);
        // No separator follows the value, because the reader takes exactly getValueLength
        // characters; the value may therefore contain separator characters. Names, attribute keys
        // and attribute values must not, and keys must not contain =.
        o.append(resultItem.getValueString());
        Properties props = resultItem.getAttributes();
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object value = props.get(key);
            if (key != null) {
                o.append(field_seperator);
                o.append(key);
                o.append("=");
                o.append(value != null ? value : "");
            }
        }
        o.append(block_seperator);
        // Children follow their parent's block depth-first in the same string, each carrying its
        // own level, which readItems uses to rebuild the tree.
        for (int i = 0; i < resultItem.getSubElements().size(); i++) {
            writeBlock(resultItem.getSubElements().get(i), o);
        }

    }

    private ResultItem readResultItemFromCurrentPosition() {
        return readResultItemFromCurrentPosition(false);
    }

    private ResultItem readResultItemFromCurrentPosition(boolean skip) {
        try {
            final int len=raf.readInt();
            if(skip) {
                // In skip mode the payload is passed over by seeking, without being decoded, and
                // null is returned.
                raf.seek(raf.getFilePointer()+len);
                return null;
            } else {
                final byte[] data=new byte[len];
                raf.readFully(data);
                return string2ResultItem(new String(data,"UTF-8"));
            }
        } catch (IOException e) {
            throw new RuntimeException("I/O exception",e);
        }
    }


    private String resultItem2String(ResultItem resultItem) {
        StringBuilder o = new StringBuilder();
        writeBlock(resultItem, o);
        return o.toString();
    }

    private ResultItem string2ResultItem(final String _s) {
        final ResultItem result = new ResultItem();
        String s = _s;
        DecomposeState taskPos = new DecomposeState();
        taskPos.setTaskLen(s.length());
        readItems(s, result, taskPos);
        return result;
    }    


    /**
     * Returns the text from pos up to the separator and leaves pos just past the separator.
     * Example: at pos 0 in 1, separator, 2 it returns 1 and sets pos to 2. If no separator
     * follows, it returns an empty string and pos passes the end.
     */
    protected String extractValue(final String s, final char separator, DecomposeState taskPos) {
        int pos = taskPos.pos;
        final int taskLen = taskPos.taskLen;
        try {
            if (s == null) return ("");
            if (taskLen == 0) return ("");
            int startPos = pos;
            while (taskLen > pos && s.charAt(pos) != separator) {
                pos++;
            }
            if (taskLen < ++pos) return ("");
            return (s.substring(startPos, pos - 1));
        } finally {
            // Storing pos back on every return lets successive calls read consecutive fields
            // through the shared DecomposeState.
            taskPos.pos = pos;
        }
    }

    protected static class DecomposeState {
        private int pos = 0;
        private int taskLen = 0;
        
        public int getPos() {
            return pos;
        }

        public void setPos(int i) {
            pos = i;
        }

        public void incPos() {
            pos++;
        }

        public int getTaskLen() {
            return taskLen;
        }

        public void setTaskLen(int i) {
            taskLen = i;
        }

    }

    /**
     * Reads a fixed number of characters. Example: pos 10 and length 4 return characters 10 to 13
     * and set pos to 14; a count that runs past the end throws StringIndexOutOfBoundsException.
     */
    protected String extractValue(final String s, final int length,  DecomposeState taskPos) {
        taskPos.pos = taskPos.getPos() + length;
        return (s.substring(taskPos.pos - length, taskPos.pos));
    }

    private Properties readParameters(String allParams) {
        Properties result = new Properties();
        if (allParams != null) {
            int i = 0;
            // The attribute text starts with a field separator, so the first piece is empty and,
            // having no =, is dropped; splitting on = with limit 2 keeps any = that appears inside
            // a value.
            String[] params = allParams.split(field_seperator);
            if ((params.length > 0)) {
                for (i = 0; i < params.length; i++) {
                    String[] keyValue = params[i].split("=", 2);
                    if (keyValue.length == 2) {
                        result.setProperty(keyValue[0], keyValue[1]);
                    }
                }
            }
        }
        return (result);
    }

    protected byte[] toByteData(String value) {
        byte[] result;
        // Decodes hex pairs. Example: ff0a gives the bytes -1 and 10, and an odd trailing
        // character is ignored.
        result = new byte[(value.length() / 2)];
        for (int i = 0; i < result.length; i++) {
            Integer h = Integer.decode("0x" + value.charAt(i * 2) + value.charAt(i * 2 + 1));
            result[i] = h.byteValue();
        }
        return result;
    }

    public void readItems(String s, ResultItem result, DecomposeState taskPos) {
        ResultItem lastItem = null;
        int lastLevel = 0;
        int level;
        String name;
        Object value;
        String nullIsByteData;
        Properties params;

        int taskLen = s.length();
        while (taskPos.getPos() < taskLen - 3) {
            try {
                String version = extractValue(s, field_c_seperator, taskPos);
                if (version.indexOf(block_c_seperator) >= 0) version = version.replace(block_seperator, "");

                int dataVersion=Integer.parseInt(version);
                switch(dataVersion) {
                    case TYPE_RESULT_ITEM:{
                        level = Integer.valueOf(extractValue(s, field_c_seperator, taskPos));
                        name = extractValue(s, field_c_seperator, taskPos);
                        nullIsByteData = extractValue(s, field_c_seperator, taskPos);
                        // The length field is read first, and then exactly that many characters
                        // are read as the value.
                        value = extractValue(s, Integer.valueOf(extractValue(s, field_c_seperator, taskPos)), taskPos);
                        if (nullIsByteData.equals("0")) {
                            value = new RawData(toByteData(value.toString()));
                        }
                        ResultItem tmpItem = new ResultItem(name, value);
                        tmpItem.setLevel(level);
                        // Reads the rest of the block, which holds the attributes, up to the block
                        // separator; the result is empty when there are none.
                        String params2 = extractValue(s, block_c_seperator, taskPos);
                        if (params2 != null) {
                            params = readParameters(params2);
                            tmpItem.getAttributes().putAll(params);
                        }
                        // Level 0 is the root: its fields are copied into result, which then
                        // becomes lastItem so that deeper items attach to it.
                        if (level == 0) {
                            result.getAttributes().clear();
                            result.getAttributes().putAll(tmpItem.getAttributes());
                            result.setName(tmpItem.getName()); 
                            result.setValue(tmpItem.getValue());
                            tmpItem = result;
                        } else {
                            // An item deeper than the previous one becomes its child; if the first
                            // block was not level 0, an empty placeholder under result takes the
                            // parent role. addSubElement resets the item's level to its parent's
                            // level plus one, so the stored level only decides where the item
                            // attaches.
                            if (level > lastLevel) {
                                if (lastItem == null) {
                                    lastItem = new ResultItem();
                                    result.addSubElement(lastItem);
                                }
                                lastItem.addSubElement(tmpItem);
                            }

                            if (level == lastLevel)
                                lastItem.getParent().addSubElement(tmpItem);

                            // For a shallower item, the code climbs from the previous item up to
                            // the new item's level and adds the item as that ancestor's sibling.
                            // Example: levels 0, 1, 2, 1 put the last item directly under the
                            // root.
                            if (level < lastLevel) {
                                while (lastItem.getLevel() > level) {
                                    lastItem = lastItem.getParent();
                                }
                                lastItem.getParent().addSubElement(tmpItem);
                            }
                        }
                        lastItem = tmpItem;
                        lastLevel = level;
                    } break;
                }

            } catch (Exception e) {
                // A malformed block is logged, and parsing continues from wherever pos stopped.
                logger.error("Exception",e);
            }
        }
    }

    /**
     * Closes both streams and deletes the temp file. size and the offset cache are reset.
     */
    public void clear()  {
        try {
        if (outputStream!=null) outputStream.close();
        if (raf!=null) {
            raf.close();
        }
        if(file!=null) {
            file.delete();
            file=null;
        }
        } catch (IOException e) {
            logger.error("IO exception",e);
        }
        size=0;
        bytesWritten=0;
        currentIndex=-1;
        index2offsetCache.clear();
    }

    /**
     * Self-check: writes 300,000 items, each with an INDEX attribute and one child, then reads
     * them in descending order and then in random order, throwing if any INDEX does not match its
     * position and logging the timings.
     */
    public static void main(String[] args) {
        FileProperties.setFileName("diacos.properties");
        Log4jUtils.reset();
        Log4jUtils.addRootConsoleAppender(Level.INFO, "%d %5p - %m%n");

        SwappedOutResultItems list = new SwappedOutResultItems();

        int no_items=3*100000;
        for (int i=0; i<no_items; i++) {
            ResultItem item = new ResultItem("öäp","HAHA");
            item.setAttribute("INDEX",String.valueOf(i));
            ResultItem subitem=item.addSubElement();
            subitem.setName("BLUB");
            subitem.setValue("BA!");
            subitem.getAttributes().setProperty("öäü","µ");
            list.add(item);

        }

        logger.info(String.format("File '%s' has size %d ",list.file.getAbsolutePath(),list.file.length()));

        long t3 = System.currentTimeMillis();
        // Descending order never takes the sequential path, so this loop exercises cached seeks
        // and rescans.
        for (int i=list.size()-1; i >= 0; i--) {
            final ResultItem item=list.get(i);
            if(!(String.format("%d",i)).equals(item.getAttributes().getProperty("INDEX"))) throw new IllegalStateException(String.format("Read wrong result item for index %d.",i));
        }
        logger.info(String.format("ResultItems read in %d ms sequentially", System.currentTimeMillis()-t3));

        t3 = System.currentTimeMillis();
        Random r=new Random();
        for (int i=list.size()-1; i >= 0; i--) {
            int n=r.nextInt(list.size());
            final ResultItem item=list.get(n);
            if(!(String.format("%d",n)).equals(item.getAttributes().getProperty("INDEX"))) throw new IllegalStateException(String.format("Read wrong result item for index %d: %s",n,item.getAttributes().getProperty("INDEX")));
        }
        logger.info(String.format("ResultItems read in %d ms randomly", System.currentTimeMillis()-t3));


        list.clear();
    }

}
