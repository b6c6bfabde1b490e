package com.midaza.rt.net.binary;

import com.midaza.rt.io.BinaryInputStream;
import com.midaza.rt.io.BinaryOutputStream;
import com.midaza.rt.util.resource.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Datastructure holding communication data read from - or to be written to - a stream.
 * Provides accessors to the header and the data.
 */

public abstract class Package implements Resource {

	/**
	 * Frame layout relative to startOfBuffer: 4 magic bytes, a 4-byte length, then data at offset
	 * 8.
	 */
	public static final byte[] MAGIC = new byte[] {(byte) 0xff, (byte) 0xd0, (byte) 0xff, (byte) 0xd0};
	public static final int IDX_MAGIC  = 0;
	public static final int IDX_LENGTH = IDX_MAGIC + MAGIC.length;
	public static final int IDX_DATA   = IDX_LENGTH + 4;

	protected int startOfBuffer = 0;
	protected byte[] bytes;


	/**
	 * @return true whether the pkg is alive.
	 */
	public final boolean isAlive() {
		// A package whose byte array is null counts as freed.
		return (bytes != null);
	}


	public final int getLength() {
		return _getInt(startOfBuffer + IDX_LENGTH);
	}


	protected final void setLength(int length) {
		_setInt(startOfBuffer + IDX_LENGTH, length);
	}


	/**
	 * Creates a new Package used as response.
	 * 
	 * @param dataOffset the offset of the data.
	 * @return the response.
	 */
	public abstract Package createResponse(int dataOffset);


	public abstract void free();

	public final void freeNative() {
	}



	protected final int _getInt(int idx) {
		// Big-endian: bytes 00 00 01 02 read as 258.
		return (((bytes[idx++] & 0xff) << 24) + ((bytes[idx++] & 0xff) << 16) +
			((bytes[idx++] & 0xff) << 8)  + ((bytes[idx++] & 0xff) << 0));
	}


	protected final void _setInt(int idx, int i) {
		bytes[idx++] = (byte) ((i >> 24) & 0xff);
		bytes[idx++] = (byte) ((i >> 16) & 0xff);
		bytes[idx++] = (byte) ((i >> 8)  & 0xff);
		bytes[idx++] = (byte) ((i >> 0)  & 0xff);
	}


	/**
	 * reads the value at offset idx in the data.
	 * @param idx the offset at which to read the value.
	 * @return the integer value.
	 */
	public final int getInt(int idx) {
		return _getInt(startOfBuffer + IDX_DATA + idx);
	}


	/**
	 * writes the value i at offset idx in the data.
	 * @param idx the offset at which to write the value
	 * @param i the value to write.
	 */
	public final void setInt(int idx, int i) {
		_setInt(startOfBuffer + IDX_DATA + idx, i);
	}





	/**
	 * @param dataOffset the offset of the data 
	 * @return a BinaryInputStream to the data of the message.
	 */
	public final BinaryInputStream getInputStream(final int dataOffset) {
		return new BinaryInputStream() {

			// Starts after the frame header plus dataOffset. Reads are bounded by the whole array,
			// not by the stored length.
			private int pos = startOfBuffer + IDX_DATA + dataOffset;

			public int read() {
				return pos < bytes.length ? (bytes[pos++] & 0xFF) : -1;
			}


			public void close() {
				// Closing the input stream frees the package.
				free();
			}


			public byte readByte() {
				// Unlike read, this has no bounds check. Past the end of the array it throws
				// ArrayIndexOutOfBoundsException.
				return bytes[pos++];
			}


			public int read(byte[] b, int off, int len) {
				int l = bytes.length;
				if (pos >= l)
					return -1;
				if (pos + len > l) {
					len = l - pos;
				}
				if (len <= 0) {
					return 0;
				}
				System.arraycopy(bytes, pos, b, off, len);
				pos += len;
				return len;
			}


			public long skip(long n) {
				int l = bytes.length;
				if (pos + n > l) {
					n = l - pos;
				}
				if (n <= 0) {
					return 0;
				}
				pos += n;
				return n;
			}


			public int available() {		
				return bytes.length - pos;
			}


			public int readInt() {
				int i = Package.this._getInt(pos);
				pos += 4;
				return i;
			}
		};
	}



	/**
	 * @return a BinaryOutputStream wrapping the data of this Package.
	 */
	public final BinaryOutputStream getOutputStream(final int dataOffset) {
		return new BinaryOutputStream() {

			private int pos = startOfBuffer + IDX_DATA + dataOffset;

			public BinaryOutputStream writeByte(byte b) {
				bytes[pos++] = b;
				return this;
			}


			public void write(int i) {
				bytes[pos++] = (byte) i;		
			}


			public void write(byte[] b) {
				write(b, 0, b.length);
			}


			public void write(byte[] b, int off, int len) {
				System.arraycopy(b, off, bytes, pos, len);
				pos += len;
			}


			public void flush() {
				// The length counts everything from the data start, including dataOffset. For
				// example, dataOffset 16 plus 10 written bytes stores 26. The length changes only
				// on flush or close.
				setLength(pos - (startOfBuffer + IDX_DATA));
			}


			public void close() {
				flush();
			}


			public BinaryOutputStream writeInt(int i) {
				Package.this._setInt(pos, i);
				pos += 4;
				return this;
			}
		};
	}


	protected final int internalRead(InputStream in, byte[] b, int off, int len)
	throws IOException {
		int read = 0;
		while(read < len) {
			// Loops until exactly len bytes have arrived. End of stream, or a zero-byte read,
			// raises IOException.
			int i = in.read(b, off, len - read);
			if (i <= 0)
				throw new IOException("connection terminated");
			read += i;
			off += i;
		}

		return len;
	}


	protected final void internalWrite(OutputStream out, byte[] b, int off, int len)
	throws IOException {
		out.write(b, off, len);
	}


	protected final static String dump(int i) {
		char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		long num = i;
		String s = "";

		if (num < 0) {
			// Maps a negative int to its unsigned value: -1 becomes 0xffffffff.
			num = 0xffffffffL + (long) (num + 1);
		}

		// Always eight uppercase hex digits with a leading space, so 255 prints " 000000FF".
		for (int n = 0; n < 8; n++) {
			s = hex[(int)(num % 16)] + s;
			num = num / 16;
		}
		return " " + s;
	}


	public String toString() {
		String s = "package [";
		if (isAlive()) {
			s += "hdr =" + dump(_getInt(startOfBuffer + IDX_MAGIC)) +
			dump(getLength()) +
			", data =";
		} else {
			s += "closed";
		}
		return s + "]";
	}
}
