/*
 * Contract for a binary large object that is read and written by byte offset or through streams.
 * It also covers size, read-ahead, a flag, flushing, deletion, handle access and duplication under
 * a JDO StateManager.
 */
package com.bralevo.spi;

import javax.jdo.spi.StateManager;

public interface BlobAdapter
{
   void check();

   int getSize();

   void setSize(int theSize);

   void setReadAhead(short theReadAhead);

   short getReadAhead();

   void flush();

   int read(int offset, byte[] data);

   int write(int offset, byte[] data);

   int write(java.io.OutputStream output) throws java.io.IOException;

   int read(java.io.InputStream input, int size) throws java.io.IOException;

   int getFlag();

   void delete();

   BlobAdapter duplicate(StateManager sm, boolean temp);

   long getBlobHdl();
}
