/*
 * Writes into a Package's backing byte array from an offset in its data area, and on flush or
 * close stores how far the cursor got as the Package's length.
 */
package com.midaza.rt.net.binary;

import com.midaza.rt.io.BinaryOutputStream;

final class Package$2
  extends BinaryOutputStream {

  private int pos;
  private final Package owner;

  Package$2(int _index, Package owner) {
    this.owner = owner;
    pos = owner.startOfBuffer + Package.IDX_DATA + _index;
  }

  public void close() {
    flush();
  }

  public void flush() {
    // Length counts from the data start, not from the index: opening at index 4 and writing 3
    // bytes sets length 7.
    owner.setLength(pos - (owner.startOfBuffer + Package.IDX_DATA));
  }

  public void write(int _b) {
    owner.bytes[pos++] = (byte) _b;
  }

  public void write(byte[] _b) {
    write(_b, 0, _b.length);
  }

  public void write(byte[] _b, int _off, int _len) {
    System.arraycopy(_b, _off, owner.bytes, pos, _len);
    pos += _len;
  }

  public BinaryOutputStream writeByte(byte _b) {
    owner.bytes[pos++] = _b;
    return this;
  }

  public BinaryOutputStream writeInt(int _i) {
    owner._setInt(pos, _i);
    pos += 4;
    return this;
  }
}
