/*
 * Exposes a Package's backing byte array as an input stream, starting at an offset into its data
 * area, with one cursor shared by every read and skip method; closing the stream frees the owning
 * Package.
 */
package com.midaza.rt.net.binary;

import com.midaza.rt.io.BinaryInputStream;

final class Package$1
  extends BinaryInputStream {

  private int pos;
  private final Package owner;

  Package$1(int _index, Package owner) {
    this.owner = owner;
    // The cursor is an absolute index into owner.bytes; for example, startOfBuffer 8, IDX_DATA 4
    // and index 2 start reading at byte 14.
    pos = owner.startOfBuffer + Package.IDX_DATA + _index;
  }

  public int available() {
    return owner.bytes.length - pos;
  }

  public void close() {
    owner.free();
  }

  public int read() {
    // Masking to 0..255 makes byte 0xFF return 255, so -1 only ever means end of array.
    return (pos < owner.bytes.length) ? ((int) owner.bytes[pos++] & 0x00FF) : (-1);
  }

  public int read(byte[] _b, int _off, int pLen) {
    final int nBytes = owner.bytes.length;
    if (pos >= nBytes)
      return -1;
    int _len = pLen;
    // The copy is clamped to the bytes left; for example, pos 10, length 16 and pLen 10 copy 6.
    if( ( pos + _len ) > nBytes ) _len = nBytes - pos;
    if( _len <= 0 ) return 0;
    System.arraycopy(owner.bytes, pos, _b, _off, _len);
    pos += _len;
    return _len;
  }

  public byte readByte() {
    return owner.bytes[pos++];
  }

  public int readInt() {
    int x = owner._getInt(pos);
    pos += 4;
    return x;
  }

  public long skip(long _n) {
    final int nBytesMax = owner.bytes.length;
    long lcount = _n;
    if ((pos + lcount) > nBytesMax)
      lcount = (int) (nBytesMax - pos);
    if (lcount <= 0)
      return 0;
    pos += (int) lcount;
    return lcount;
  }
}
