/*
 * Stores a validity window as separate integer components, where the v-prefixed fields hold the
 * begin and the b-prefixed fields hold the end, and persists them through the JDO
 * PersistenceCapable contract. Callers set the window either as component pairs or as fixed-layout
 * strings, read it back as strings, and test a date string against it with isInTimeFrame, which
 * compares only the year difference to now against vyear and byear. Every read and write of a
 * stored field goes through the static jdoGet/jdoSet helpers. Those helpers touch the field
 * directly while no state manager is attached or jdoFlags allows it, and otherwise delegate to the
 * StateManager. The field number used for that delegation is the field's position in jdoFieldNames
 * plus jdoInheritedFieldCount.
 */
package com.id.shared.app.persist;

import java.util.Calendar;
import java.util.Date;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

// gueltige zeit

public class TimeFrame implements PersistenceCapable {

	/**
	 * Plain ints with 0 as the unset value: getValidBeginnTime and getValidEndTime return null
	 * when all six of their non-millisecond components are 0. isInTimeFrame reads vyear and byear
	 * as the inclusive lower and upper bounds of a year difference.
	 */
	private int vyear; 
	private int byear;
	private int vmonth;
	private int bmonth;
	private int vday;
	private int bday;
	private int vhour;
	private int bhour;
	private int vminute;
	private int bminute;
	private int vsec;
	private int bsec;
	private int vmillisec;
	private int bmillisec;
	
    public static final long serialVersionUID = -4003433131801594603L;
    /**
     * Null while the instance is not managed; every jdo* method below checks it first, except the
     * field replace/provide methods, which assume it is set.
     */
    protected transient StateManager jdoStateManager;
    /**
     * Starts at 0, so the constructors write fields directly. jdoNewInstance sets it to 1, and
     * jdoReplaceFlags later takes it from the state manager. Getters bypass the manager when it is
     * <= 0, and setters only when it is exactly 0.
     */
    protected transient byte jdoFlags;
    /**
     * Set to 0 in the static block because there is no persistence-capable superclass; it is added
     * to every local field number before talking to the state manager.
     */
    private static final int jdoInheritedFieldCount;
    /**
     * Fields are listed in sorted order, and the position here is the local field number: bday is
     * 0 and vyear is 13. The types and flags arrays, the index in each jdoGet/jdoSet helper, and
     * the cases of the three switch methods must all keep this same order.
     */
    private static final String jdoFieldNames[] = { "bday", "bhour", "bmillisec", "bminute", "bmonth", "bsec", "byear", "vday", "vhour", "vmillisec", "vminute", "vmonth", "vsec", "vyear" };
    private static final Class jdoFieldTypes[] = { Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE };
    private static final byte jdoFieldFlags[] = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    private static final Class jdoPersistenceCapableSuperclass;
    public static final long _pt_enhancerVersion = 864691137058766849L;
    /**
     * Filled once in the static block with this class's Class object and passed to
     * JDOImplHelper.registerClass.
     */
    private static Class _pt_Class;
    public static final long _pt_persistentClassUID = 3040086225807894426L;

    /**
     * Writes zero into all 14 components. At this point jdoFlags is 0 and there is no state
     * manager, so each setter assigns the field directly, and both string getters then return
     * null.
     */
    public TimeFrame() {
    	jdoSetvyear(this, 0);
    	jdoSetbyear(this, 0);
    	
    	jdoSetvmonth(this, 0);
    	jdoSetbmonth(this, 0);
    	
    	jdoSetvday(this, 0);
    	jdoSetbday(this, 0);
    	
    	jdoSetvhour(this, 0);
    	jdoSetbhour(this, 0);
    	
    	jdoSetvminute(this, 0);
    	jdoSetbminute(this, 0);
    	
    	jdoSetvsec(this, 0);
    	jdoSetbsec(this, 0);
    	    	
    	jdoSetvmillisec(this, 0);
    	jdoSetbmillisec(this, 0);
    }
    
    /**
     * Only byear is set, and all other components keep Java's default 0. Any non-zero i therefore
     * makes getValidEndTime non-null, while getValidBeginnTime stays null.
     */
    public TimeFrame(int i) {
    	jdoSetbyear(this, i);  	
    }

	/**
	 * In each pair setter below, the first argument goes to the begin (v) field and the second to
	 * the end (b) field.
	 */
	public void setYear(int vy, int by) {
		jdoSetvyear(this, vy);
		jdoSetbyear(this, by);
	}
	
	public void setMonth(int vm, int bm) {
		jdoSetvmonth(this, vm);
		jdoSetbmonth(this, bm);
	}
	
	public void setDay(int vd, int bd) {
		jdoSetvday(this, vd);
		jdoSetbday(this, bd);
	}
	
	public void setHour(int vh, int bh) {
		jdoSetvhour(this, vh);
		jdoSetbhour(this, bh);
	}
	
	public void setMinut(int vm, int bm) {
		jdoSetvminute(this, vm);
		jdoSetbminute(this, bm);
	}
	
	public void setSec(int vs, int bs) {
		jdoSetvsec(this, vs);
		jdoSetbsec(this, bs);
	}
	
	/**
	 * The millisecond pair is written here but is not read by isInTimeFrame, the string getters or
	 * the string setters.
	 */
	public void setMillisec(int vm, int bm) {
		jdoSetvmillisec(this, vm);
		jdoSetbmillisec(this, bm);
	}
	
	// true wenn date gueltig bzw. in zeitspanne
	// pruefe ob Jahresdifferenz (jetzt - date) zwischen vyear und byear liegt
	public boolean isInTimeFrame(String date) {
		// A null date counts as inside the window, whatever the bounds are.
		if (date == null) return true;
		else {
			Date now;
			Calendar nowC;
			
			// Reads the current moment from the default calendar. Date.getYear is offset by 1900
			// and getMonth is zero-based, which is why 1900 and 1 are added.
			nowC = Calendar.getInstance();
			now = nowC.getTime();
			int inow = now.getYear() + 1900; 
			int mnow = now.getMonth() + 1;
			int tnow = now.getDate();
			// These stay 0 for any component that fails to parse.
			int iarg = 0, marg = 0; int targ = 0;
			
			try {
				// Year comes from characters 0-3, month from 5-6 and day from 8-9, and the
				// separator characters are not checked. A null or too-short string throws inside
				// the try; the message is printed, and the values parsed before the failure are
				// kept. If the year itself fails, iarg is 0, so diffy becomes the full current
				// year.
				iarg = Integer.parseInt(date.substring(0, 4));
				marg = Integer.parseInt(date.substring(5, 7));
			    targ = Integer.parseInt(date.substring(8, 10));
			} catch (Exception e) {
				System.out.println("Date Format ERROR: please use <YYYY.MM.DD:SS:MI:SE>");
			}
			// Only diffy decides the result.
			int diffy = inow-iarg;
			int diffm = mnow - marg;
			int difft = tnow - marg;
			// The bounds are inclusive. With vyear 0 and byear 5, a date three years back gives
			// diffy 3 and returns true, and a date six years back gives 6 and returns false. With
			// both bounds at their default 0, only dates in the current year pass.
			if (diffy<=jdoGetbyear(this) && diffy>=jdoGetvyear(this)) return true;
			else return false;
		}
	}
	
	// liefert immer true
	public boolean isInTimeFrame(String dateFrom, String dateTo) {
		// Neither argument is parsed, so null or malformed strings also give true.
		return true;
	}
	
	public void setValidBeginnTime(String validBeginnTime) {
		
		// These locals shadow the fields of the same name; the jdoSet calls below are what
		// actually store the values.
		int vyear = 0;
		int vmonth = 0;
		int vday = 0;
		int vhour = 0;
		int vminute = 0;
		int vsec = 0;
		
		try {
			// Expects year, month, day, hour, minute and second at characters 0-3, 5-6, 8-9,
			// 11-12, 14-15 and 17-18, which gives a 19-character string. Separators are not
			// checked, and extra characters after position 18 are ignored.
			vyear = Integer.parseInt(validBeginnTime.substring(0, 4));
			vmonth = Integer.parseInt(validBeginnTime.substring(5, 7));
		    vday = Integer.parseInt(validBeginnTime.substring(8, 10));
		    vhour = Integer.parseInt(validBeginnTime.substring(11, 13));
		    vminute = Integer.parseInt(validBeginnTime.substring(14, 16));
		    vsec = Integer.parseInt(validBeginnTime.substring(17, 19));
		} catch (Exception e) {
			System.out.println("Date Format ERROR: please use <YYYY.MM.DD:SS:MI:SE>");
		}
		
		// All six fields are written even after a parse failure, so earlier begin values are
		// overwritten. A null argument therefore resets the begin to all zeros, which makes
		// getValidBeginnTime return null. vmillisec is not touched.
		jdoSetvyear(this, vyear);
		jdoSetvmonth(this, vmonth);
		jdoSetvday(this, vday);
		jdoSetvhour(this, vhour);
		jdoSetvminute(this, vminute);
		jdoSetvsec(this, vsec);
	}
	
	/**
	 * Returns null only when all six non-millisecond begin components are 0; a non-zero vmillisec
	 * alone still gives null.
	 */
	public String getValidBeginnTime() {
		if(jdoGetvyear(this)==0 && jdoGetvmonth(this)==0 && jdoGetvday(this)==0 && jdoGetvhour(this)==0 && jdoGetvminute(this) == 0 && jdoGetvsec(this) == 0) {
			return null;
		} else {
			// Builds the same layout that setValidBeginnTime parses, so the output reads back
			// unchanged. The widths are minimums: year 7 gives "0007" and month 3 gives "03",
			// while a five-digit year stays five digits and shifts every later position.
			return ""+int2String(jdoGetvyear(this), 4)+"."+
				 int2String(jdoGetvmonth(this), 2)+"."+
				int2String(jdoGetvday(this), 2)+":"+
				int2String(jdoGetvhour(this), 2)+":"+
			   int2String(jdoGetvminute(this), 2)+":"+
				  int2String(jdoGetvsec(this), 2);
		}
	}
	
	/**
	 * Same layout and failure handling as setValidBeginnTime, applied to the end (b) fields.
	 */
	public void setValidEndTime(String validEndTime) {
		
		int byear = 0;
		int bmonth = 0;
		int bday = 0;
		int bhour = 0;
		int bminute = 0;
		int bsec = 0;
		try {
			byear = Integer.parseInt(validEndTime.substring(0, 4));
			bmonth = Integer.parseInt(validEndTime.substring(5, 7));
		    bday = Integer.parseInt(validEndTime.substring(8, 10));
		    bhour = Integer.parseInt(validEndTime.substring(11, 13));
		    bminute = Integer.parseInt(validEndTime.substring(14, 16));
		    bsec = Integer.parseInt(validEndTime.substring(17, 19));
		} catch (Exception e) {
			System.out.println("Date Format ERROR: please use <YYYY.MM.DD:SS:MI:SE>");
		}
		// Written unconditionally, so a failed parse overwrites the previous end with partial
		// values and zeros, and bmillisec is kept.
		jdoSetbyear(this, byear);
		jdoSetbmonth(this, bmonth);
		jdoSetbday(this, bday);
		jdoSetbhour(this, bhour);
		jdoSetbminute(this, bminute);
		jdoSetbsec(this, bsec);
	}
	
	public String getValidEndTime() {
		// Null when all six end components are 0, mirroring getValidBeginnTime.
		if(jdoGetbyear(this)==0 && jdoGetbmonth(this)==0 && jdoGetbday(this)==0 && jdoGetbhour(this)==0 && jdoGetbminute(this) == 0 && jdoGetbsec(this) == 0) {
			return null;
		} else {
			return ""+int2String(jdoGetbyear(this), 4)+"."+
				 int2String(jdoGetbmonth(this), 2)+"."+
				int2String(jdoGetbday(this), 2)+":"+
				int2String(jdoGetbhour(this), 2)+":"+
			   int2String(jdoGetbminute(this), 2)+":"+
				  int2String(jdoGetbsec(this), 2);
		}
	}
	
	/**
	 * Left-pads the decimal text with zeros up to the given width, and never truncates. For
	 * example, 7 at width 2 gives "07" and 123 at width 2 gives "123". A negative number is padded
	 * in front of its sign, so -5 at width 3 gives "0-5".
	 */
	public String int2String(int n, int bytes) {
		String num = ""+n;
		int len = num.length();
		int i;
		// No padding is added when the text already fills or exceeds the width.
		if (bytes > len) {
			for(i=0; i<bytes-len; i++)
				num="0"+num;
		}
		return num;
	}
	
	/**
	 * This check and the four like it report false for an instance that has no state manager.
	 */
	public final boolean jdoIsPersistent() {
        if (jdoStateManager == null) return false;
        else return jdoStateManager.isPersistent(this);
    }

    public final boolean jdoIsTransactional() {
        if (jdoStateManager == null) return false;
        else return jdoStateManager.isTransactional(this);
    }

    public final boolean jdoIsNew() {
        if (jdoStateManager == null) return false;
        else return jdoStateManager.isNew(this);
    }

    public final boolean jdoIsDirty() {
        if (jdoStateManager == null) return false;
        else return jdoStateManager.isDirty(this);
    }

    public final boolean jdoIsDeleted() {
        if (jdoStateManager == null) return false;
        else return jdoStateManager.isDeleted(this);
    }

    /**
     * Does nothing on an unmanaged instance; otherwise the manager is told the named field
     * changed.
     */
    public final void jdoMakeDirty(String fieldName) {
        if (jdoStateManager == null) return;
        else {
            jdoStateManager.makeDirty(this, fieldName);
            return;
        }
    }

    /**
     * Null when unmanaged; the same holds for both object-id getters below.
     */
    public final PersistenceManager jdoGetPersistenceManager() {
        if (jdoStateManager == null) return null;
        else return jdoStateManager.getPersistenceManager(this);
    }

    public final Object jdoGetObjectId() {
        if (jdoStateManager == null) return null;
        else return jdoStateManager.getObjectId(this);
    }

    public final Object jdoGetTransactionalObjectId() {
        if (jdoStateManager == null) return null;
        else return jdoStateManager.getTransactionalObjectId(this);
    }

    /**
     * Refreshes jdoFlags from the manager. That value then decides whether the field helpers
     * bypass the manager or delegate to it.
     */
    public final void jdoReplaceFlags() {
        if (jdoStateManager == null) return;
        else {
            jdoFlags = jdoStateManager.replacingFlags(this);
            return;
        }
    }

    /**
     * Each number is handled by jdoReplaceField, so an unknown number throws part-way through and
     * leaves the earlier fields already replaced.
     */
    public final void jdoReplaceFields(int fieldNumbers[]) {
        for (int i = 0; i < fieldNumbers.length; i++)
            jdoReplaceField(fieldNumbers[i]);

    }

    public final void jdoProvideFields(int fieldNumbers[]) {
        for (int i = 0; i < fieldNumbers.length; i++)
            jdoProvideField(fieldNumbers[i]);

    }

    /**
     * other must be a TimeFrame, or the cast throws ClassCastException; values are copied raw,
     * without going through either object's state manager.
     */
    public final void jdoCopyFields(Object other, int fieldNumbers[]) {
        for (int i = 0; i < fieldNumbers.length; i++)
            jdoCopyField((TimeFrame)other, fieldNumbers[i]);

    }

    /**
     * Pattern shared by every jdoGet helper: the raw field is returned when flags are <= 0, when
     * unmanaged, or when the manager reports the field as loaded. Otherwise the manager supplies
     * the value, with the current raw value passed as a default. Field number 0 here is "bday",
     * the first entry of jdoFieldNames.
     */
    private static final int jdoGetbday(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 0)) return idx.bday;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 0, idx.bday);
    }

    /**
     * Pattern shared by every jdoSet helper: direct assignment only when flags are exactly 0 or
     * there is no manager. Otherwise the manager receives the old and new values and performs the
     * store.
     */
    private static final void jdoSetbday(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.bday = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 0, idx.bday, i);
    }

    private static final int jdoGetbhour(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 1)) return idx.bhour;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 1, idx.bhour);
    }

    private static final void jdoSetbhour(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.bhour = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 1, idx.bhour, i);
    }

    private static final int jdoGetbmillisec(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 2)) return idx.bmillisec;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 2, idx.bmillisec);
    }

    private static final void jdoSetbmillisec(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.bmillisec = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 2, idx.bmillisec, i);
    }

    private static final int jdoGetbminute(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 3)) return idx.bminute;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 3, idx.bminute);
    }

    private static final void jdoSetbminute(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.bminute = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 3, idx.bminute, i);
    }

    private static final int jdoGetbmonth(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 4)) return idx.bmonth;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 4, idx.bmonth);
    }

    private static final void jdoSetbmonth(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.bmonth = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 4, idx.bmonth, i);
    }

    private static final int jdoGetbsec(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 5)) return idx.bsec;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 5, idx.bsec);
    }

    private static final void jdoSetbsec(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.bsec = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 5, idx.bsec, i);
    }

    /**
     * byear is local field 6, its position in jdoFieldNames; with jdoInheritedFieldCount at 0, the
     * manager sees field number 6.
     */
    private static final int jdoGetbyear(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 6)) return idx.byear;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 6, idx.byear);
    }

    private static final void jdoSetbyear(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.byear = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 6, idx.byear, i);
    }

    private static final int jdoGetvday(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 7)) return idx.vday;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 7, idx.vday);
    }

    private static final void jdoSetvday(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.vday = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 7, idx.vday, i);
    }

    private static final int jdoGetvhour(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 8)) return idx.vhour;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 8, idx.vhour);
    }

    private static final void jdoSetvhour(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.vhour = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 8, idx.vhour, i);
    }

    private static final int jdoGetvmillisec(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 9)) return idx.vmillisec;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 9, idx.vmillisec);
    }

    private static final void jdoSetvmillisec(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.vmillisec = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 9, idx.vmillisec, i);
    }

    private static final int jdoGetvminute(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 10)) return idx.vminute;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 10, idx.vminute);
    }

    private static final void jdoSetvminute(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.vminute = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 10, idx.vminute, i);
    }

    private static final int jdoGetvmonth(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 11)) return idx.vmonth;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 11, idx.vmonth);
    }

    private static final void jdoSetvmonth(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.vmonth = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 11, idx.vmonth, i);
    }

    private static final int jdoGetvsec(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 12)) return idx.vsec;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 12, idx.vsec);
    }

    private static final void jdoSetvsec(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.vsec = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 12, idx.vsec, i);
    }

    private static final int jdoGetvyear(TimeFrame idx) {
        if (idx.jdoFlags <= 0 || idx.jdoStateManager == null || idx.jdoStateManager.isLoaded(idx, jdoInheritedFieldCount + 13)) return idx.vyear;
        else return idx.jdoStateManager.getIntField(idx, jdoInheritedFieldCount + 13, idx.vyear);
    }

    private static final void jdoSetvyear(TimeFrame idx, int i) {
        if (idx.jdoFlags == 0 || idx.jdoStateManager == null) idx.vyear = i;
        else idx.jdoStateManager.setIntField(idx, jdoInheritedFieldCount + 13, idx.vyear, i);
    }

    /**
     * Synchronized so that concurrent attach attempts don't interleave. The first manager is
     * checked by JDOImplHelper.checkAuthorizedStateManager, and after that the current manager
     * decides what replaces it, which may be null to detach.
     */
    public final synchronized void jdoReplaceStateManager(StateManager sm) throws SecurityException {
        if (jdoStateManager != null) {
            jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
            return;
        } else {
            JDOImplHelper.checkAuthorizedStateManager(sm);
            jdoStateManager = sm;
            return;
        }
    }

    /**
     * Called by the manager to push a value into a field; the raw field is assigned, so no jdoSet
     * helper or dirty tracking runs. The case number is the local index, as listed in
     * jdoFieldNames.
     */
    public void jdoReplaceField(int index) {
        switch(index - jdoInheritedFieldCount) {
        case 0:
            bday = jdoStateManager.replacingIntField(this, index);
            return;

        case 1:
            bhour = jdoStateManager.replacingIntField(this, index);
            return;

        case 2:
            bmillisec = jdoStateManager.replacingIntField(this, index);
            return;

        case 3:
            bminute = jdoStateManager.replacingIntField(this, index);
            return;

        case 4:
            bmonth = jdoStateManager.replacingIntField(this, index);
            return;

        case 5:
            bsec = jdoStateManager.replacingIntField(this, index);
            return;

        case 6:
            byear = jdoStateManager.replacingIntField(this, index);
            return;

        case 7:
            vday = jdoStateManager.replacingIntField(this, index);
            return;

        case 8:
            vhour = jdoStateManager.replacingIntField(this, index);
            return;

        case 9:
            vmillisec = jdoStateManager.replacingIntField(this, index);
            return;

        case 10:
            vminute = jdoStateManager.replacingIntField(this, index);
            return;

        case 11:
            vmonth = jdoStateManager.replacingIntField(this, index);
            return;

        case 12:
            vsec = jdoStateManager.replacingIntField(this, index);
            return;

        case 13:
            vyear = jdoStateManager.replacingIntField(this, index);
            return;
        }
        // Reached for any number outside 0..13 after subtracting the inherited count.
        throw new JDOFatalInternalException("Illegal Field");
    }

    /**
     * The reverse direction of jdoReplaceField: the current raw value is handed to the manager,
     * for example when it stores the object. It requires a non-null manager.
     */
    public void jdoProvideField(int idx) {
        switch(idx - jdoInheritedFieldCount) {
        case 0:
            jdoStateManager.providedIntField(this, idx, bday);
            return;

        case 1:
            jdoStateManager.providedIntField(this, idx, bhour);
            return;

        case 2:
            jdoStateManager.providedIntField(this, idx, bmillisec);
            return;

        case 3:
            jdoStateManager.providedIntField(this, idx, bminute);
            return;

        case 4:
            jdoStateManager.providedIntField(this, idx, bmonth);
            return;

        case 5:
            jdoStateManager.providedIntField(this, idx, bsec);
            return;

        case 6:
            jdoStateManager.providedIntField(this, idx, byear);
            return;

        case 7:
            jdoStateManager.providedIntField(this, idx, vday);
            return;

        case 8:
            jdoStateManager.providedIntField(this, idx, vhour);
            return;

        case 9:
            jdoStateManager.providedIntField(this, idx, vmillisec);
            return;

        case 10:
            jdoStateManager.providedIntField(this, idx, vminute);
            return;

        case 11:
            jdoStateManager.providedIntField(this, idx, vmonth);
            return;

        case 12:
            jdoStateManager.providedIntField(this, idx, vsec);
            return;

        case 13:
            jdoStateManager.providedIntField(this, idx, vyear);
            return;
        }
        throw new JDOFatalInternalException("Illegal Field");
    }

    /**
     * Raw copy of one component from o, used by jdoCopyFields. The same case numbering applies,
     * and unknown numbers throw.
     */
    protected void jdoCopyField(TimeFrame o, int i) {
        switch(i - jdoInheritedFieldCount) {
        case 0:
            bday = o.bday;
            return;

        case 1:
            bhour = o.bhour;
            return;

        case 2:
            bmillisec = o.bmillisec;
            return;

        case 3:
            bminute = o.bminute;
            return;

        case 4:
            bmonth = o.bmonth;
            return;

        case 5:
            bsec = o.bsec;
            return;

        case 6:
            byear = o.byear;
            return;

        case 7:
            vday = o.vday;
            return;

        case 8:
            vhour = o.vhour;
            return;

        case 9:
            vmillisec = o.vmillisec;
            return;

        case 10:
            vminute = o.vminute;
            return;

        case 11:
            vmonth = o.vmonth;
            return;

        case 12:
            vsec = o.vsec;
            return;

        case 13:
            vyear = o.vyear;
            return;
        }
        throw new JDOFatalInternalException("Illegal Field");
    }

    /**
     * Lets the manager act before the object is serialized; does nothing when unmanaged.
     */
    protected final void jdoPreSerialize() {
        if (jdoStateManager == null) return;
        else {
            jdoStateManager.preSerialize(this);
            return;
        }
    }

    /**
     * Any failure, including ClassNotFoundException, is rethrown as is and without being wrapped.
     */
    private static Class _pt_class(String s) {
        try {
            return Class.forName(s);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * The copy is detached from this instance's manager by clearing its flags and manager, so its
     * field helpers then read and write raw fields.
     */
    private Object _pt_clone() {
        try {
            Object obj = (TimeFrame)super.clone();
            ((TimeFrame) (obj)).jdoFlags = 0;
            ((TimeFrame) (obj)).jdoStateManager = null;
            return obj;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * 14 own fields, one per jdoFieldNames entry, plus the inherited count of 0.
     */
    protected static int jdoGetManagedFieldCount() {
        return jdoInheritedFieldCount + 14;
    }

    /**
     * The no-arg constructor runs first, while flags are 0, so its zero writes go straight to the
     * fields. Setting flags to 1 afterwards makes later getters consult isLoaded and makes every
     * setter go through sm.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        TimeFrame result = new TimeFrame();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        TimeFrame result = new TimeFrame();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }

    /**
     * Both overloads return null, and the key-copy methods below have empty bodies, so no field
     * takes part in an object id here.
     */
    public Object jdoNewObjectIdInstance() {
        return null;
    }

    public Object jdoNewObjectIdInstance(String s) {
        return null;
    }

    public void jdoCopyKeyFieldsToObjectId(javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier fm, Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer fm, Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(Object oid) {
    }

    // wirft jede Throwable weiter, ohne sie deklarieren zu muessen
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
        // At each call site T is inferred as RuntimeException, and the cast is unchecked because
        // of erasure. The original throwable, even a checked one, therefore propagates unchanged.
        // The RuntimeException return type is never produced; it only lets callers write "throw
        // rethrowUnchecked(...)".
        throw (T) ex;
    }

    static  {
        // Static initializers run in textual order, so the field name, type and flag arrays above
        // are already filled when registerClass reads them.
        jdoInheritedFieldCount = 0;
        jdoPersistenceCapableSuperclass = null;
        if (_pt_Class == null) _pt_Class = _pt_class("com.id.shared.app.persist.TimeFrame");
        // Registers the field metadata with JDOImplHelper, together with a prototype instance
        // built by the no-arg constructor. That constructor writes its fields directly because the
        // prototype has flags 0 and no manager.
        JDOImplHelper.registerClass(_pt_Class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new TimeFrame());
    }
}
