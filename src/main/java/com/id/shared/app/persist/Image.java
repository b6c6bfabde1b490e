/*
 * Stores an image's bytes in a Blob that is created on first use, together with its width, height,
 * type code, resolution text and file name, as an object whose fields a JDO StateManager can
 * manage. An image is filled from a file path, from raw bytes with given dimensions, or by copying
 * another Image, and getImage turns the stored bytes back into an ImageIcon. Constructors and
 * public accessors reach each field through a static helper that either defers to an attached
 * StateManager or reads and writes the field directly. The static initializer registers the six
 * fields with JDOImplHelper in one alphabetical order, which the name, type and flag arrays and
 * every index switch share. Read, write and file failures are printed to standard output, not
 * thrown.
 */
package com.id.shared.app.persist;

import com.midaza.odmg.Blob;

import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;
import javax.swing.ImageIcon;

public class Image extends ID_Object {
    /**
     * Codes kept in the type field; getExtensionType maps file extensions to them and getTypeName
     * maps them back to short names.
     */
    public final static int IMAGE_UNKNOWN = 0;
    public final static int IMAGE_BMP = 1;
    public final static int IMAGE_JPG = 2;
    public final static int IMAGE_PNG = 3;
    public final static int IMAGE_RLE = 4;

    /**
     * Stays null until getImageData first needs it.
     */
    private Blob imageData;
    private int width;
    private int height;
    private int type;
    private String filename;
    private String resolution;

	/**
	 * Starts with zero dimensions, type IMAGE_UNKNOWN and empty strings, and leaves the blob
	 * unset.
	 */
	public Image() {
		jdoSetwidth(this, 0);
		jdoSetheight(this, 0);
		jdoSettype(this, 0);
		jdoSetfilename(this, "");
		jdoSetresolution(this, "");
	}

	public Image(String pathName) {
		this();
		setImage(pathName);
	}

	public Image(byte[] rawData, int width, int height, int type) {
		this();
		jdoSetwidth(this, width);
		jdoSetheight(this, height);
		jdoSettype(this, type);
        // Builds the resolution from the given dimensions, so 640 and 480 give "640x480".
        jdoSetresolution(this, Integer.toString(width) + "x" + Integer.toString(height));
        setRawData(rawData);
	}

    public int getSize() {
        return (getImageData().getSize());
	}

	public Blob getBlob() {
		return(getImageData());
	}

	/**
	 * A null array returns at once and leaves the blob as it was; an IOException is printed and
	 * the method returns normally.
	 */
	public void setRawData(byte[] data) {
		if (data == null) {
			return;
		}
		try {
			BufferedOutputStream bfo = new BufferedOutputStream(getImageData().getOutputStream());
			bfo.write(data);
			bfo.flush();
		}
		catch (IOException ex) {
  			System.out.println("write failure: " + ex.getMessage());
		}
	}

	/**
	 * The ImageIcon supplies the pixel size, and the bytes are read from the file separately, so
	 * the stored data is the file's own encoding.
	 */
	public void setImage(String pathName) {
		ImageIcon image = new ImageIcon(pathName);
		if (image != null) {
			try {
				File imageFile = new File(pathName);
				// Sizes the buffer to the whole file length, reduced to an int.
				byte rawData[] = new byte[new Long(imageFile.length()).intValue()];
				FileInputStream fis = new FileInputStream(imageFile);
				try {
					fis.read(rawData);
				}
				finally {
					fis.close();
				}
				setRawData(rawData);
				jdoSetwidth(this, image.getIconWidth());
				jdoSetheight(this, image.getIconHeight());
				// Reads back the width and height just set, so a 320 by 200 icon gives "320x200".
				jdoSetresolution(this, Integer.toString(jdoGetwidth(this)) + "x" + Integer.toString(jdoGetheight(this)));
				jdoSettype(this, getExtensionType(imageFile.getName()));
				// Keeps only the last path element, upper-cased, so "pics/cat.png" is stored as
				// "CAT.PNG" with type IMAGE_PNG.
				this.setFileName(imageFile.getName().toUpperCase());
			}
			catch (Exception ex) {
				System.out.println(ex);
			}
		}
	}

	/**
	 * Copies the metadata and a byte copy of the other image's data; a null argument changes
	 * nothing.
	 */
	public void setImage(Image image) {
		if (image != null) {
			try {
				jdoSetwidth(this, image.getWidth());
				jdoSetheight(this, image.getHeight());
				jdoSettype(this, image.getType());
				jdoSetresolution(this, image.getResolution());
				jdoSetfilename(this, image.getFileName());
				setRawData(image.getRawData());
			}
			catch (Exception ex) {
				System.out.println(ex);
			}
		}
	}

	/**
	 * Returns null when the blob holds no bytes, for example after clear.
	 */
	public ImageIcon getImage()	{
		if (!isEmpty()) {
			return(new ImageIcon(getRawData()));
		}
		return(null);
	}

	/**
	 * Matches the text from the last dot, ignoring case, so "photo.JPG" gives IMAGE_JPG and
	 * "photo.jpeg" gives IMAGE_UNKNOWN.
	 */
	public int getExtensionType(String fileName) {
		try {
			// With no dot lastIndexOf gives -1 and substring throws, and a null name throws as
			// well; the catch turns both into IMAGE_UNKNOWN.
			String extension = fileName.substring(fileName.lastIndexOf("."));
			if (extension.equalsIgnoreCase(".bmp")) {
				return(Image.IMAGE_BMP);
			}
			if (extension.equalsIgnoreCase(".jpg")) {
				return(Image.IMAGE_JPG);
			}
			if (extension.equalsIgnoreCase(".png")) {
				return(Image.IMAGE_PNG);
			}
			if (extension.equalsIgnoreCase(".rle")) {
				return(Image.IMAGE_RLE);
			}
			return(Image.IMAGE_UNKNOWN);
		}
		catch (Exception ex) {
			return(Image.IMAGE_UNKNOWN);
		}
	}

	/**
	 * Allocates the array from the stream's available count and fills it with one read; an
	 * IOException is printed and null is returned.
	 */
	public byte[] getRawData() {
		try {
			InputStream is = getImageData().getInputStream();
			byte[] data = new byte[is.available()];
		    is.read(data);
			return(data);
		}
		catch (IOException ex) {
  			System.out.println("read failure: " + ex.getMessage());
  			return(null);
		}
	}

	/**
	 * Empties only the blob, so isEmpty becomes true while width, height, type, resolution and
	 * file name stay unchanged.
	 */
	public void clear() {
        getImageData().setSize(0);
	}

	public void setResolution(String resolution) {
		jdoSetresolution(this, resolution);
	}

	public String getResolution() {
		return(jdoGetresolution(this));
	}

	public void setWidth(int width) {
		jdoSetwidth(this, width);
	}

	public int getWidth() {
		return(jdoGetwidth(this));
	}

	public void setHeight(int height) {
		jdoSetheight(this, height);
	}

	public int getHeight() {
		return(jdoGetheight(this));
	}

	public void setType(int type) {
		jdoSettype(this, type);
	}

	public int getType() {
		return(jdoGettype(this));
	}

	/**
	 * IMAGE_UNKNOWN and any other code outside the four known ones give an empty string.
	 */
	public String getTypeName() {
        switch (jdoGettype(this)) {
        	case IMAGE_BMP:
        		return("BMP");
			case IMAGE_JPG:
        		return("JPG");
			case IMAGE_PNG:
        		return("PNG");
			case IMAGE_RLE:
        		return("RLE");
			default:
				return("");
        }
    }

	public void setFileName(String fileName) {
		jdoSetfilename(this, fileName);
	}

	public String getFileName() {
		return(jdoGetfilename(this));
	}

	/**
	 * Goes through getSize, which creates the blob if needed, so a new Image reports empty rather
	 * than failing.
	 */
	public boolean isEmpty() {
		return(getSize() == 0);
	}

	/**
	 * Fits the stored aspect ratio into the given box: it scales to the box width first, then, if
	 * the height then overflows, scales down to the box height.
	 */
	public Point getMaxDimension(int width, int height) {
		int destinationWidth = width;
		int destinationHeight = height;
		if (getWidth() != 0) {
			Integer h = new Integer(getHeight());
			Integer w = new Integer(width);
			// With a stored 400x300 image and a 200x100 box, the height becomes round(300 * 200 /
			// 400) = 150.
			destinationHeight = Math.round(h.floatValue() * (w.floatValue() / new Integer(getWidth()).floatValue()));
		}
		// Continuing the example, 150 exceeds 100, so the width becomes round(200 * 100 / 150) =
		// 133 and the result is (133, 100); a stored width of 0 skips scaling and returns the box
		// itself.
		if (destinationHeight > height) {
			if (destinationHeight != 0) {
				Integer w = new Integer(destinationWidth);
				destinationWidth = Math.round(w.floatValue() * (new Integer(height).floatValue() / new Integer(destinationHeight).floatValue()));
			}
			else {
				destinationWidth = width;
			}
			destinationHeight = height;
		}
		return(new Point(destinationWidth, destinationHeight));
	}

    public String toString()
    {
	    StringBuffer buff = new StringBuffer("<Image: Width = " + jdoGetwidth(this) + ", Height = " + jdoGetheight(this) + " \r\n");
    	buff.append("Size = " + this.getSize() + " \r\n");
    	buff.append("Resolution = "+ jdoGetresolution(this) + "% \r\n");
    	buff.append("FileName = "+ jdoGetfilename(this) + " \r\n");
    	buff.append("> \r\n");
    	return(buff.toString());
    }

// Implementation
	protected void setImageData(Blob imageData) {
        jdoSetimageData(this, imageData);
	}

	// Creates the blob lazily on first access
	protected Blob getImageData() {
		// Every blob operation in this class goes through here, so getSize, isEmpty, clear and
		// setRawData never see a null blob.
		if (jdoGetimageData(this) == null) {
        	jdoSetimageData(this, new Blob((short) 1));
        }
        return(jdoGetimageData(this));
	}
	public static final long serialVersionUID = -5958495327846816029L;
	private static final int jdoInheritedFieldCount;
	/**
	 * Position here is the local field number; jdoFieldTypes, jdoFieldFlags and the switch cases
	 * below must keep this same order.
	 */
	private static final String[] jdoFieldNames = {
"filename", "height", "imageData", "resolution", "type", "width",
	};
	private static final Class[] jdoFieldTypes;
	private static final byte[] jdoFieldFlags;
	private static final Class jdoPersistenceCapableSuperclass;
	private static Class stringClass;
	private static Class blobClass;
	private static Class idObjectClass;
	private static Class imageClass;
	static {
// Read first because every absolute field index in this class is this count plus the local
// position.
jdoInheritedFieldCount = ID_Object.jdoGetManagedFieldCount();
		Class[] types = new Class[6];
		if (stringClass == null) {
			stringClass = classForName("java.lang.String");
		}
		types[0] = stringClass;
		types[1] = int.class;
		if (blobClass == null) {
			blobClass = classForName("com.midaza.odmg.Blob");
		}
		types[2] = blobClass;
		if (stringClass == null) {
			stringClass = classForName("java.lang.String");
		}
		types[3] = stringClass;
		types[4] = int.class;
		types[5] = int.class;
		jdoFieldTypes = types;
		byte[] flags = new byte[6];
		flags[0] = (byte) 5;
		flags[1] = (byte) 5;
		flags[2] = (byte) 5;
		flags[3] = (byte) 5;
		flags[4] = (byte) 5;
		flags[5] = (byte) 5;
		jdoFieldFlags = flags;
		if (idObjectClass == null) {
			idObjectClass = classForName("com.id.shared.app.persist.ID_Object");
		}
		jdoPersistenceCapableSuperclass = idObjectClass;
		if (imageClass == null) {
			imageClass = classForName("com.id.shared.app.persist.Image");
		}
		// Passes a new Image as the registered instance, so the default constructor runs during
		// class initialization.
		JDOImplHelper.registerClass(imageClass, jdoFieldNames,
			jdoFieldTypes, jdoFieldFlags,
	    	jdoPersistenceCapableSuperclass, new Image());
	}
	/**
	 * Subtracts the inherited count to get the local position, so indices below this class's range
	 * fall to the default case and go to ID_Object.
	 */
	public void jdoReplaceField(int index){
		switch (index - jdoInheritedFieldCount) {
		case 0: this.filename = this.jdoStateManager.replacingStringField(this, index); return;
		case 1: this.height = this.jdoStateManager.replacingIntField(this, index); return;
		case 2: this.imageData = (com.midaza.odmg.Blob)this.jdoStateManager.replacingObjectField(this, index); return;
		case 3: this.resolution = this.jdoStateManager.replacingStringField(this, index); return;
		case 4: this.type = this.jdoStateManager.replacingIntField(this, index); return;
		case 5: this.width = this.jdoStateManager.replacingIntField(this, index); return;
		default: super.jdoReplaceField(index); return;
		}
	}
	/**
	 * Hands the current field value to the StateManager, using the same index mapping as
	 * jdoReplaceField.
	 */
	public void jdoProvideField(int index){
		switch (index - jdoInheritedFieldCount) {
		case 0: this.jdoStateManager.providedStringField(this, index, this.filename); return;
		case 1: this.jdoStateManager.providedIntField(this, index, this.height); return;
		case 2: this.jdoStateManager.providedObjectField(this, index, this.imageData); return;
		case 3: this.jdoStateManager.providedStringField(this, index, this.resolution); return;
		case 4: this.jdoStateManager.providedIntField(this, index, this.type); return;
		case 5: this.jdoStateManager.providedIntField(this, index, this.width); return;
		default: super.jdoProvideField(index); return;
		}
	}
	/**
	 * Copies one field straight from another Image, bypassing the accessors and the StateManager.
	 */
	protected void jdoCopyField(Image obj, int index){
		switch (index - jdoInheritedFieldCount) {
		case 0: this.filename = obj.filename; return;
		case 1: this.height = obj.height; return;
		case 2: this.imageData = obj.imageData; return;
		case 3: this.resolution = obj.resolution; return;
		case 4: this.type = obj.type; return;
		case 5: this.width = obj.width; return;
		default: super.jdoCopyField(obj, index); return;
		}
	}
	/**
	 * Asks the StateManager only when the flags exceed READ_WRITE_OK, a manager is attached and
	 * the field is not loaded; otherwise it returns the field directly.
	 */
	private static final String jdoGetfilename(Image obj)
	{
		if (obj.jdoFlags > READ_WRITE_OK) {
		    StateManager sm = obj.jdoStateManager;
		    if (sm != null && !sm.isLoaded(obj, jdoInheritedFieldCount + 0)) {
				return sm.getStringField(obj, jdoInheritedFieldCount + 0, obj.filename);
			}
		}
	    return obj.filename;
	}
	/**
	 * When the flags differ from READ_WRITE_OK and a manager is attached, the manager receives the
	 * old and new values and the field is not assigned here; the other accessor pairs below follow
	 * the same pattern.
	 */
	private static final void jdoSetfilename(Image obj, String val)
	{
	    if (obj.jdoFlags != READ_WRITE_OK) {
			StateManager sm = obj.jdoStateManager;
			if (sm != null) {
				sm.setStringField(obj, jdoInheritedFieldCount + 0, obj.filename, val);
				return;
			}
	    }
	    obj.filename = val;
	}
	private static final int jdoGetheight(Image obj)
	{
		if (obj.jdoFlags > READ_WRITE_OK) {
		    StateManager sm = obj.jdoStateManager;
		    if (sm != null && !sm.isLoaded(obj, jdoInheritedFieldCount + 1)) {
				return sm.getIntField(obj, jdoInheritedFieldCount + 1, obj.height);
			}
		}
	    return obj.height;
	}
	private static final void jdoSetheight(Image obj, int val)
	{
	    if (obj.jdoFlags != READ_WRITE_OK) {
			StateManager sm = obj.jdoStateManager;
			if (sm != null) {
				sm.setIntField(obj, jdoInheritedFieldCount + 1, obj.height, val);
				return;
			}
	    }
	    obj.height = val;
	}
	private static final com.midaza.odmg.Blob jdoGetimageData(Image obj)
	{
		if (obj.jdoFlags > READ_WRITE_OK) {
		    StateManager sm = obj.jdoStateManager;
		    if (sm != null && !sm.isLoaded(obj, jdoInheritedFieldCount + 2)) {
				return (com.midaza.odmg.Blob)sm.getObjectField(obj, jdoInheritedFieldCount + 2, obj.imageData);
			}
		}
	    return obj.imageData;
	}
	private static final void jdoSetimageData(Image obj, com.midaza.odmg.Blob val)
	{
	    if (obj.jdoFlags != READ_WRITE_OK) {
			StateManager sm = obj.jdoStateManager;
			if (sm != null) {
				sm.setObjectField(obj, jdoInheritedFieldCount + 2, obj.imageData, val);
				return;
			}
	    }
	    obj.imageData = val;
	}
	private static final String jdoGetresolution(Image obj)
	{
		if (obj.jdoFlags > READ_WRITE_OK) {
		    StateManager sm = obj.jdoStateManager;
		    if (sm != null && !sm.isLoaded(obj, jdoInheritedFieldCount + 3)) {
				return sm.getStringField(obj, jdoInheritedFieldCount + 3, obj.resolution);
			}
		}
	    return obj.resolution;
	}
	private static final void jdoSetresolution(Image obj, String val)
	{
	    if (obj.jdoFlags != READ_WRITE_OK) {
			StateManager sm = obj.jdoStateManager;
			if (sm != null) {
				sm.setStringField(obj, jdoInheritedFieldCount + 3, obj.resolution, val);
				return;
			}
	    }
	    obj.resolution = val;
	}
	private static final int jdoGettype(Image obj)
	{
		if (obj.jdoFlags > READ_WRITE_OK) {
		    StateManager sm = obj.jdoStateManager;
		    if (sm != null && !sm.isLoaded(obj, jdoInheritedFieldCount + 4)) {
				return sm.getIntField(obj, jdoInheritedFieldCount + 4, obj.type);
			}
		}
	    return obj.type;
	}
	private static final void jdoSettype(Image obj, int val)
	{
	    if (obj.jdoFlags != READ_WRITE_OK) {
			StateManager sm = obj.jdoStateManager;
			if (sm != null) {
				sm.setIntField(obj, jdoInheritedFieldCount + 4, obj.type, val);
				return;
			}
	    }
	    obj.type = val;
	}
	private static final int jdoGetwidth(Image obj)
	{
		if (obj.jdoFlags > READ_WRITE_OK) {
		    StateManager sm = obj.jdoStateManager;
		    if (sm != null && !sm.isLoaded(obj, jdoInheritedFieldCount + 5)) {
				return sm.getIntField(obj, jdoInheritedFieldCount + 5, obj.width);
			}
		}
	    return obj.width;
	}
	private static final void jdoSetwidth(Image obj, int val)
	{
	    if (obj.jdoFlags != READ_WRITE_OK) {
			StateManager sm = obj.jdoStateManager;
			if (sm != null) {
				sm.setIntField(obj, jdoInheritedFieldCount + 5, obj.width, val);
				return;
			}
	    }
	    obj.width = val;
	}
	/**
	 * Class.forName's checked exception is rethrown unchanged through rethrow, so the static
	 * initializer needs no throws clause.
	 */
	private static Class classForName(String className) {
		try {
			return (Class.forName(className));
	    }
	    catch (Throwable t) {
			throw rethrow(t);
	    }
	}
	/**
	 * The copy gets flags set to 0 and no StateManager, so it is not tied to this object's
	 * manager.
	 */
	private Object jdoSuperClone() {
		try {
			Image o = (Image)super.clone();
			o.jdoFlags = 0;
			o.jdoStateManager = null;
			return o;
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}
	/**
	 * Subclasses add this total to their own local positions to find their absolute indices.
	 */
	protected static int jdoGetManagedFieldCount() {
		return 6 + jdoInheritedFieldCount;
	}
	/**
	 * Both overloads build a fresh Image bound to the given manager with flags set to 1; the
	 * second ignores the oid.
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm) {
		Image result = new Image();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}
	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		Image result = new Image();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}
	/**
	 * Both overloads return null, and the four key-copy methods below do nothing.
	 */
	public Object jdoNewObjectIdInstance() {
		return null;
	}
	public Object jdoNewObjectIdInstance(String oid) {
		return null;
	}
	public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) {}
	public void jdoCopyKeyFieldsToObjectId(Object oid) {}
	public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc, Object oid) {}
	public void jdoCopyKeyFieldsFromObjectId(Object oid) {}

	// Rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable leaves as is; the declared
		// return type lets callers write "throw rethrow(t)" where the compiler expects a thrown
		// exception.
		throw (T) thrown;
	}

	public static final long _pt_persistentClassUID = 6382289240357988585L;
}
