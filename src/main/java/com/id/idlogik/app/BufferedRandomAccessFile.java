package com.id.idlogik.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile that reads through a buffer, so that the small reads of readInt and readFully
 * do not each reach the file. A seek within the buffered bytes keeps the buffer. For reading: the
 * writes of RandomAccessFile do not pass the buffer.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
    private final byte[] buffer = new byte[8192];
    /** File offset of buffer[0]. */
    private long bufferStart = 0;
    private int bufferLength = 0;
    private int bufferPos = 0;

    public BufferedRandomAccessFile(File file, String mode) throws IOException {
        super(file, mode);
    }

    @Override
    public int read() throws IOException {
        if (bufferPos == bufferLength && !fill()) return -1;
        return buffer[bufferPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (bufferPos == bufferLength && !fill()) return -1;
        int n = Math.min(len, bufferLength - bufferPos);
        System.arraycopy(buffer, bufferPos, b, off, n);
        bufferPos += n;
        return n;
    }

    @Override
    public void seek(long pos) throws IOException {
        if (pos >= bufferStart && pos <= bufferStart + bufferLength) {
            bufferPos = (int) (pos - bufferStart);
        } else {
            super.seek(pos);
            bufferStart = pos;
            bufferLength = 0;
            bufferPos = 0;
        }
    }

    @Override
    public long getFilePointer() {
        return bufferStart + bufferPos;
    }

    /** Reads the bytes after the buffered ones; false at the end of the file. */
    private boolean fill() throws IOException {
        bufferStart += bufferPos;
        super.seek(bufferStart);
        bufferLength = Math.max(super.read(buffer, 0, buffer.length), 0);
        bufferPos = 0;
        return bufferLength > 0;
    }
}
