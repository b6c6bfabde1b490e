/*
 * Runs OQL filter expressions against the object database through the native QueryMethods calls,
 * inside the persistence manager's current transaction. Callers set an expression containing $n
 * placeholders, then bind values in order; bind(Object) turns each value into an OQL literal with
 * makeOQLConstant and stores it in the slot for the next placeholder. _execute checks for an
 * active transaction and substitutes the literals once, caching the text in boundExpression. It
 * runs executeInternal under the transaction's sync object, then reads the result by its type code
 * and always releases the result set. Backend library errors are converted through the binding
 * support.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Time;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.QueryMethods;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalQuery;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.TransactionAdapter;
import com.midaza.rt.db.tracked.TrackedDate;
import com.bralevo.core.common.CommonTypeCast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

public class POETQuery extends LocalQuery {

    /**
     * Backend property name whose mere presence, whatever its value, makes sets of simple values
     * come back as plain arrays under the ODMG binding; see the 1002 branch of
     * getQueryResultInternal.
     */
    private static final String ODMG_RETURN_BASE_TYPE_ARRAYS ="returnBaseTypeArrays";

    /**
     * Expression text with bound placeholders already replaced, filled lazily by bindExpression
     * and read by executeInternal; an empty string means it must be rebuilt, which setExpression
     * and a binding restart in bind(String) both cause.
     */
    private String boundExpression = "";
    /**
     * Zero-based index of the slot the next bind call fills; slot i holds the literal for
     * placeholder $(i+1).
     */
    private int currentParameter;
    /** A List of the bound parameters represented as Java Strings. */
    private ArrayList boundParameterValues = new ArrayList();

    protected POETQuery(LocalPersistenceManager pm) {
        super(pm);
    }

    public TransactionAdapter getTransaction() {
        return getPersistenceManager().getTransaction();
    }

    /**
     * Guard used by setExpression, bind(Object) and _execute: fails with the binding support's
     * no-active-transaction error when there is no transaction or it is not active. query() and
     * the read helpers do not call it.
     */
    void check() {
        if (getTransaction() == null || !getTransaction().isActive()) {
            throw getPersistenceManager().bindingSupport().noActiveTransaction().Throw();
        }
    }

    /**
     * Set the expression (filter) string for this Query and clear any bound parameters.
     *
     * @param expression The expression String used by this Query to filter Objects.
     */
    @Override
    public void setExpression(String expression) {
        check();
        super.setExpression(expression);
        boundExpression = "";  // clear any bound parameters
        // Binding restarts at $1, and the old values are dropped so literals bound for the
        // previous expression cannot fill placeholders of the new one.
        currentParameter = 0;
        boundParameterValues.clear();
    }

    /** This method binds the expression, by replacing placeholders with boundParameterValues.  */
    private void bindExpression() {
        // Reuses the cached text while it is non-empty, so substitution runs once per expression
        // or binding restart instead of on every execution.
        if (boundExpression == null || boundExpression.length() == 0) {
            boundExpression = this.replacePlaceHoldersWithBoundValues();
        }
    }


    /**
     * Recomputes the substitution from the current bound values on each call; it neither reads nor
     * updates the boundExpression cache used by execution.
     */
    public String getBoundExpression () {
        return replacePlaceHoldersWithBoundValues();
    }

    /**
     * Stores one literal for the next placeholder, without a transaction check. Example: for "a =
     * $1 and b = $2", binding x, y, z fills slot 0 with x and slot 1 with y; then "$3" is absent,
     * so binding restarts and z overwrites slot 0. When currentParameter is already 0 and "$1" is
     * absent, the value is dropped without error.
     */
    void bind(String oql) {
        // Placeholders are numbered from 1 while slots are zero-based, hence the +1.
        String placeHolder = "$"+Integer.toString(currentParameter+1);
        boolean found = (getExpression().indexOf(placeHolder)>=0);
        if (found) {
            // The first pass over a placeholder extends the list; passes after a restart overwrite
            // the same slot, so repeated binding reuses slots instead of appending.
            if (currentParameter >= boundParameterValues.size()) {
                boundParameterValues.add(oql);
            } else {
                boundParameterValues.set(currentParameter, oql);
            }
            currentParameter++;
        } else if (currentParameter>0) {
            // no further placeholder: restart binding from the first one
            currentParameter = 0;
            boundExpression = "";
            // Recursion goes at most one level deep: with currentParameter now 0, the nested call
            // either fills slot 0 or does nothing.
            bind(oql);
        }
    }

    /**
     * Scans for each '$', takes the digits right after it as a one-based slot number and splices
     * in that slot's literal. Example: "x = $1 and y = $2" with slots ["5", "\"a\""] gives "x = 5
     * and y = \"a\"". A '$' without digits, or one whose number has no bound value (such as $3
     * with two slots), stays in the text.
     */
    private String replacePlaceHoldersWithBoundValues () {
        final int placeHolderChar = '$';
        int startFrom = 0;
        int foundAt = 0;
        int tokenLenght = 0;
        String result = getExpression();
        String parameterValue = null;

        while ((foundAt =  result.indexOf(placeHolderChar, startFrom)) >= 0) {
            // Moving past the '$' before the digit check keeps the continue below from finding the
            // same '$' again and looping forever.
            startFrom = foundAt + 1;
            String number = getPlaceholderNumber(result.substring(foundAt + 1));
            if (number == null) {
                continue;
            }
            try {
                tokenLenght = number.length();
                // Digits beyond the int range, e.g. "$99999999999", make parseInt throw, which
                // becomes the runtime error below.
                int n = Integer.parseInt(number) -1;
                if (n >= 0 && n < boundParameterValues.size()) {
                    String replaceValue = (String)boundParameterValues.get(n);
                    // The token spans the '$' plus tokenLenght digits, hence the +1 when taking
                    // the text after it.
                    result = result.substring(0, foundAt) + replaceValue +
                            result.substring(foundAt + tokenLenght + 1);
                    // Scanning resumes after the inserted literal, so a '$' inside a bound string
                    // literal is never taken for a placeholder.
                    startFrom = foundAt + replaceValue.length();
                } else {
                    // Skips the digits of a placeholder that has no bound value.
                    startFrom += tokenLenght;
                }
            } catch (NumberFormatException nfe) {
                throw getPersistenceManager().bindingSupport().runtime("Wrong placeholder number format in OQL query").Throw();
            }

            // Ends the scan once the resume position reaches the end of the text, including when a
            // splice shortened it.
            if ( startFrom >= result.length() )
                break;
        }
        return result;
    }

    /**
     * Returns the run of digits at the start of the text, or null when the text is empty or does
     * not start with a digit; "12 and x" gives "12", "x" gives null.
     */
    private String getPlaceholderNumber(String substring) {
        if (substring == null || substring.length() == 0)
            return null;

        int foundAt = -1;
        int startFrom = 0;
        boolean isDigit;
        int substrLength = substring.length();
        do {
            // The loop stops at the first non-digit or at the end, leaving startFrom equal to the
            // number of leading digits.
            isDigit = Character.isDigit(substring.charAt(startFrom));
            if (isDigit)
                startFrom++;
        } while (isDigit && startFrom < substrLength);
        foundAt = startFrom;

        if (foundAt > 0) {
            return substring.substring(0, foundAt);
        } else {
            return null;
        }
    }

    /**
     * Public binding entry: requires an active transaction, converts the value with
     * makeOQLConstant, then fills the next placeholder slot through bind(String).
     */
    public void bind(Object obj) {
        check();
        String oql = makeOQLConstant(obj);
        // A null value converts to "nil" and binds normally, so getClass below only sees non-null
        // values; the two messages tell a persistent instance without an internal id apart from a
        // type with no literal form.
        if (oql == null) {
            if (obj instanceof PersistenceCapable) {
                throw getPersistenceManager().bindingSupport().canRetryRuntime("Transient or SCO instance not allowed: " + obj.getClass().getName()).Throw();
            } else {
                throw getPersistenceManager().bindingSupport().canRetryRuntime("Illegal parameter to bind(): " + obj.getClass().getName()).Throw();
            }
        }
        bind(oql);
    }

    /**
     * Builds a PtDateTime constructor from the six ints TypeConverter yields, emitted as elements
     * 1, 2, 0, then 3, 4, 5; {a,b,c,d,e,f} becomes "PtDateTime(b,c,a,d,e,f)".
     */
    private static String makeDateConstant(java.util.Date date) {
        int[] vals = TypeConverter.dateToPoetDate(date);
        return "PtDateTime(" +
                Integer.toString(vals[1]) +  "," +
                Integer.toString(vals[2]) +  "," +
                Integer.toString(vals[0]) +  "," +
                Integer.toString(vals[3]) +  "," +
                Integer.toString(vals[4]) +  "," +
                Integer.toString(vals[5]) + ")";
    }

    /**
     * Wraps the text in double quotes and puts a backslash before each backslash and double quote;
     * say "hi" becomes "say \"hi\"" and a\b becomes "a\\b".
     */
    private static String makeEscapedString(String s) {
        // work out exactly how long result buffer we need
        int size = s.length() + 2;

        String bs = "\\";
        String qt = "\"";

        for (int i=s.indexOf(bs);i!=-1;i=s.indexOf(bs,i+1)) {
            size++;
        }
        for (int i=s.indexOf(qt);i!=-1;i=s.indexOf(qt,i+1)) {
            size++;
        }

        StringBuffer b = new StringBuffer(size);
        b.append("\"").append(s);

        // Offset 1 accounts for the opening quote already in the buffer; each inserted backslash
        // shifts the rest of s one place further.
        int offset = 1;
        for (int i=s.indexOf(bs);i!=-1;i=s.indexOf(bs,i)) {
            b.insert(i + offset, '\\');
            i++;
            offset++;
        }

        // The quote pass searches a snapshot taken after the backslash pass, from index 1 to skip
        // the opening quote; offset counts the backslashes this pass has inserted so far.
        offset = 0;
        String out = b.toString();
        for (int i=out.indexOf(qt,1);i!=-1;i=out.indexOf(qt,i)) {
            b.insert(i + offset, '\\');
            i++;
            offset++;
        }

        // The closing quote is appended only after the scan so it is not escaped itself.
        b.append("\"");

        return b.toString();
    }

    /**
     * Generate the OQL format of a constant.
     * @param  val The constant to make OQL
     */
    public static String makeOQLConstant(Object val) {

        if (val == null) {
            return "nil";
        }
        // A TrackedDate is passed where a java.util.Date is expected, so it gets the same
        // PtDateTime form as the later Date branch; testing it first keeps it ahead of the
        // PersistenceCapable test.
        if (val instanceof TrackedDate) {
            return makeDateConstant((TrackedDate)val);
        }
        if (val instanceof javax.jdo.spi.PersistenceCapable) {
            try {
                // A null internal id yields null, which bind(Object) reports as a transient or SCO
                // instance.
                Referencable ref = LocalPersistenceManager.getInternalObjectId((javax.jdo.spi.PersistenceCapable)val);
                if (ref == null) {
                    return null;
                }
                // The reference literal holds 0, the high and low values, the block id and the low
                // 16 bits of the class id, all in decimal; class id 0x12345 is written as 9029
                // (0x2345).
                return "PtRef(" +
                        0 +  "," +
                        ref._pt_getHVal() + "," +
                        ref._pt_getLVal() + "," +
                        ref._pt_getBlkId() + "," +
                        (ref._pt_getClassId()&0xffff) + ")";
            } catch (ClassCastException e) {
            }
            // A failed cast also ends here, giving the same null as a missing id.
            return null;
        }
        // Identifiable values get the same reference form but with the class id field fixed at 0.
        if (val instanceof Identifiable) {
            Identifiable pc = (Identifiable)val;
            return "PtRef(" +
                    0 +  "," +
                    pc._pt_getHVal() + "," +
                    pc._pt_getLVal() + "," +
                    pc._pt_getBlkId() + "," +
                    0 + ")";
        }
        // Must precede the Number branch, since Byte is a Number and would otherwise be written in
        // decimal. Masking after the shift undoes sign extension: -1 gives hi 15 and lo 15, so
        // o_char("0xff"); 0x3A gives o_char("0x3a").
        if (val instanceof Byte) {
            byte b = CommonTypeCast.Tobyte((Byte)val);
            int hi = 0x0f & (b >> 4);
            int lo = 0x0f & b;
            StringBuffer sb = new StringBuffer("o_char(\"0x");
            sb.append((char)(hi < 10 ? ('0' + hi) : ('a' + hi - 10)));
            sb.append((char)(lo < 10 ? ('0' + lo) : ('a' + lo - 10)));
            sb.append("\")");
            return sb.toString();
        }
        if (val instanceof Character) {
            // Written as its character code in decimal, so 'A' becomes "65".
            return Integer.toString(((Character)val).charValue());
        }
        if (val instanceof Number) {
            // Any other Number uses its own toString, e.g. Long 42 gives "42" and Double 1.5 gives
            // "1.5".
            return val.toString();
        }
        if (val instanceof String) {
            return makeEscapedString((String)val);
        }
        if (val instanceof java.util.Date) {
            return makeDateConstant((java.util.Date)val);
        }
        if (val instanceof com.midaza.jdo.Date) {
            // The date-only form emits TypeConverter's elements in the order 1, 2, 0.
            int[] vals = TypeConverter.dateOnlyToPtDate((com.midaza.jdo.Date)val);
            return "PtDate(" +
                    Integer.toString(vals[1]) +  "," +
                    Integer.toString(vals[2]) +  "," +
                    Integer.toString(vals[0]) + ")";
        }
        if (val instanceof com.midaza.jdo.Time) {
            int[] vals = TypeConverter.timeToPtTime((com.midaza.jdo.Time)val);
            return "PtTime(" +
                    Integer.toString(vals[0]) +  "," +
                    Integer.toString(vals[1]) +  "," +
                    Integer.toString(vals[2]) + ")";
        }
        // Written as "true" or "false".
        if (val instanceof Boolean) {
            return val.toString();
        }
        // Any other type has no literal form; bind(Object) turns this null into an
        // illegal-parameter error.
        return null;
    }


    /**
     * Returns whatever _execute read: a resolved object, a collection of objects, a boxed scalar,
     * a list or array of simple values, or null.
     */
    public Object execute(boolean returnLargeArray) {
        return _execute(returnLargeArray);
    }

    /**
     * Results that are not a Collection, including null and plain arrays, are wrapped in a
     * one-element list; an Integer 7 becomes [7].
     */
    public Object executeWithCollectionResult(boolean returnLargeArray) {
        Object o = _execute(returnLargeArray);
        if (o instanceof java.util.Collection) {
            return o;
        } else {
            ArrayList<Object> l = new ArrayList<Object>(1);
            l.add(o);
            return l;
        }
    }


    /**
     * Do the actual query execution on the underlying TransactionBackend.
     *
     * @return The handle of the ResultSetDesc representing the results of this query.
     */
    protected long executeInternal() {
        // Reads the boundExpression field, so bindExpression must have run first, as _execute
        // ensures; returns the native handle of the result set.
        try {
            POETTransaction tr = (POETTransaction)getTransaction();
            return QueryMethods._execute(tr.hdl,
                    boundExpression,
                    tr.db.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
        }
    }

    /**
     * Delete the result set after calling getQueryResultInternal().
     *
     * @param handle The handle to the ResultSetDesc returned by executeInternal()
     *
     * @see #executeInternal
     */
    protected void cleanUpInternal(long handle) {
        // Does not convert LibraryRuntimeException itself; when called from _execute's finally
        // block, the outer catch there converts it.
        QueryMethods._cleanUp(((POETTransaction)getTransaction()).hdl, handle);
    }

    /**
     * Synchronized on this query so two threads cannot interleave filling the boundExpression
     * cache with execution that reads it.
     */
    private synchronized Object _execute(boolean returnLargeArray) {
        check();
        bindExpression();
        try {
            POETTransaction tr = (POETTransaction)getTransaction();
            long resultSet;

            // Only executeInternal runs under the transaction's sync object; reading the type and
            // the data afterwards happens outside that lock.
            synchronized (tr.getSyncObject()) {
                resultSet = executeInternal();
            }

            Object result = null;
            // The inner try starts only after a result set handle exists, so cleanup runs for
            // every executed query but not when executeInternal itself fails.
            try {
            int type = QueryMethods._getResultType(tr.hdl, resultSet);
            int baseType = 0;
            // 1002: set of simple values, whose item type is read separately
            if (type == 1002) {
                baseType = QueryMethods._getSetBaseType(tr.hdl, resultSet);
            }
            switch (type) {
                case 1000: // single object
                    result = readObject(resultSet);
                    break;
                case 1001: // collection of objects
                    result = readArrayOfObject(resultSet, returnLargeArray);
                    break;
                default:
                    // Every other code goes to getQueryResultInternal, which throws for codes it
                    // does not handle.
                    result = getQueryResultInternal(resultSet, type, baseType);
                    break;
            }
            return result;
            } finally {
                // The result set handle is released once reading has finished or failed.
                cleanUpInternal(resultSet);
            }
        } catch (LibraryRuntimeException e) {
            // Library failures while reading or cleaning up are converted into the binding's own
            // exceptions.
            throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
        }
    }

    /**
     * Read the "simple" type result. Does the actual work of reading the right data from the ResultSetDesc and creating an associated
     * Java object.  If the type of the object returned is a collection type, the result is
     * placed into a List (or returned as an array when configured so), otherwise the encapsulated object is returned.
     *
     * @param resultSet The handle the ResultSetDesc for the last executed query.
     * @param type The result type of the ResultSetDesc, as returned by QueryMethods._getResultType().
     * @param baseType The descriptor of the collection item type
     *
     * @return The Java Object created.
     */
    protected Object getQueryResultInternal(long resultSet, int type, int baseType) {
        // Each branch reads through the result set handle alone and boxes the value; codes read
        // with _readByte are boxed as Integer, not Byte.
        POETTransaction tr = (POETTransaction)getTransaction();
        Object result = null;
        switch (type) {
            case 0:
            case 10:
                result = new Integer(QueryMethods._readByte(resultSet));
                break;
            case 1:
                result = new Integer(QueryMethods._readShort(resultSet));
                break;
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                result = new Integer(QueryMethods._readInt(resultSet));
                break;
            case 3:
                result = new Double(QueryMethods._readDouble(resultSet));
                break;
            case 4:
                result = new Float(QueryMethods._readFloat(resultSet));
                break;
            case 5:
                result = new Character(QueryMethods._readChar(resultSet));
                break;
            case 11:
                result = QueryMethods._readString(resultSet);
                break;
            case 12:
                int[] vals = new int[3];
                QueryMethods._readDateOnly(resultSet, vals);
                result = TypeConverter.poetPtDateToDate(vals);
                break;
            case 13:
                int[] time = new int[3];
                QueryMethods._readTime(resultSet, time);
                result = TypeConverter.poetPtTimeToTime(time);
                break;
            case 19:
                int[] dt = new int[6];
                QueryMethods._readDate(resultSet, dt);
                result = TypeConverter.poetDateToDate(dt);
                break;
            // These three codes share the long reader and are boxed as Long.
            case 26:
            case 42:
            case 43:
                result = new Long(QueryMethods._readLong(resultSet));
                break;

            //-------------------------------------------------------------------------------------------------
            // wrappers
            // for each wrapper, the result is a 2 element array [wrapped value, null flag]
            case 27:
                boolean[] zFlag = unmarshalZ(QueryMethods._readBooleanWrappers(resultSet));
                // A true null flag yields null instead of a Boolean; {true, false} gives
                // Boolean.TRUE, {true, true} gives null.
                result = !zFlag[1] ? new Boolean(zFlag[0]) : null;
                break;
            case 28:
            case 29:
                byte[] zbFlag = unmarshalB(QueryMethods._readByteWrappers(resultSet));
                // A non-zero flag element yields null; {5, 0} gives Byte 5, {5, 1} gives null. The
                // numeric wrapper branches below follow the same rule.
                result = zbFlag[1]==0 ? new Byte(zbFlag[0]) : null;
                break;
            case 30:
                short[] zsFlag = unmarshalS(QueryMethods._readShortWrappers(resultSet));
                result = zsFlag[1]==0 ? new Short(zsFlag[0]) : null;
                break;
            case 31:
                char[] zcFlag = unmarshalC(QueryMethods._readCharWrappers(resultSet));
                result = zcFlag[1]==0 ? new Character(zcFlag[0]) : null;
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                int[] ziFlag = unmarshalI(QueryMethods._readIntWrappers(resultSet));
                result = ziFlag[1]==0 ? new Integer(ziFlag[0]) : null;
                break;
            case 36:
                float[] zfFlag = unmarshalF(QueryMethods._readFloatWrappers(resultSet));
                result = zfFlag[1]==0 ? new Float(zfFlag[0]) : null;
                break;
            case 37:
                double[] zdFlag = unmarshalD(QueryMethods._readDoubleWrappers(resultSet));
                result = zdFlag[1]==0 ? new Double(zdFlag[0]) : null;
                break;
            case 38:
            case 44:
            case 45:
                long[] zlFlag = unmarshalL(QueryMethods._readLongWrappers(resultSet));
                result = zlFlag[1]==0 ? new Long(zlFlag[0]) : null;
                break;
            case 40:
                int[] dateTime = new int[7];
                QueryMethods._readDateTimeN(resultSet, dateTime);
                // The value is read into seven ints and converted to a java.util.Date.
                result = TypeConverter.poetDateTimeNToDate(dateTime);
                break;
            case 41:
                int[] timeSpan = new int[7];
                QueryMethods._readTimeSpan(resultSet, timeSpan);
                // Code 41 uses the same seven-int read shape and the same converter as code 40, so
                // it also yields a java.util.Date.
                result = TypeConverter.poetDateTimeNToDate(timeSpan);
                break;
            case 1002:
                boolean returnArraysToOdmg = false;
                LocalPersManagerFactory pmf = (LocalPersManagerFactory) getPersistenceManager()
                    .getPersistenceManagerFactory();

                // Arrays are returned only under the ODMG binding when the property is present;
                // its value is not read, so even "false" enables arrays. All other bindings get
                // lists.
                if(pmf.bindingSupport().isOdmg()){
                    Properties backend = pmf.getBackendProperties("POET");
                    if (backend!=null && backend.getProperty(ODMG_RETURN_BASE_TYPE_ARRAYS)!= null) {
                        returnArraysToOdmg = true;
                     }
                }
                switch (baseType) {
                    case 0:
                    case 10:
                        // Returns the raw primitive array, or an ArrayList of boxed values of the
                        // same length and order; an empty set gives an empty array or list.
                        byte[] barray = unmarshalB(QueryMethods._readByteArray(resultSet));
                        if(returnArraysToOdmg){
                            result = barray;
                        } else {
                            ArrayList bAList = new ArrayList(barray.length);
                            for (int i = 0; i < barray.length; i++) {
                                bAList.add(new Byte(barray[i]));
                            }
                            result = bAList;
                        }
                        break;
                    case 1:
                        short[] sarray = unmarshalS(QueryMethods._readShortArray(resultSet));
                        if(returnArraysToOdmg){
                            result = sarray;
                        } else {
                            ArrayList sAList = new ArrayList(sarray.length);
                            for (int i = 0; i < sarray.length; i++) {
                                sAList.add(new Short(sarray[i]));
                            }
                            result = sAList;
                        }
                        break;
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        int[] iarray = unmarshalI(QueryMethods._readIntArray(resultSet));
                        if(returnArraysToOdmg){
                            result = iarray;
                        } else {
                            ArrayList iAList = new ArrayList(iarray.length);
                            for (int i = 0; i < iarray.length; i++) {
                                iAList.add(new Integer(iarray[i]));
                            }
                            result = iAList;
                        }
                        break;
                    case 3:
                        double[] darray = unmarshalD(QueryMethods._readDoubleArray(resultSet));
                        if(returnArraysToOdmg){
                            result = darray;
                        } else {
                            ArrayList dAList = new ArrayList(darray.length);
                            for (int i = 0; i < darray.length; i++) {
                                dAList.add(new Double(darray[i]));
                            }
                            result = dAList;
                        }
                        break;
                    case 4:
                        float[] farray = unmarshalF(QueryMethods._readFloatArray(resultSet));
                        if(returnArraysToOdmg){
                            result = farray;
                        } else {
                            ArrayList fAList = new ArrayList(farray.length);
                            for (int i = 0; i < farray.length; i++) {
                                fAList.add(new Float(farray[i]));
                            }
                            result = fAList;
                        }
                        break;
                    case 5:
                        char[] carray = unmarshalC(QueryMethods._readCharArray(resultSet));
                        if(returnArraysToOdmg){
                            result = carray;
                        } else {
                            ArrayList cAList = new ArrayList(carray.length);
                            for (int i = 0; i < carray.length; i++) {
                                cAList.add(new Character(carray[i]));
                            }
                            result = cAList;
                        }
                        break;
                    case 11:
                        String[] stringarray = unmarshalString(QueryMethods._readStringArray(resultSet));
                        if(returnArraysToOdmg){
                            result = stringarray;
                        } else {
                            ArrayList sAList = new ArrayList(stringarray.length);
                            for (int i = 0; i < stringarray.length; i++) {
                                sAList.add(stringarray[i]);
                            }
                            result = sAList;
                        }
                        break;
                    case 12:
                        // stored like this: year, month, day, year, month, day...
                        int[] dateOnlyFlatArray = unmarshalI(QueryMethods._readDateOnlyArray(resultSet));
                        // The converter groups the flat ints in threes, one Date per triple.
                        com.midaza.jdo.Date[] dateOnlyArray = TypeConverter.poetPtDateArrayToDateArray(dateOnlyFlatArray);
                        if(returnArraysToOdmg){
                            result = dateOnlyArray;
                        } else {
                            result = this.makeCollectionFromObjectArray(dateOnlyArray);
                        }
                        break;
                    case 13:
                        // stored like this: hour, minute, second, hour, minute, second...
                        int[] timeFlatArray = unmarshalI(QueryMethods._readTimeArray(resultSet));
                        Time[] timeArray = TypeConverter.poetTimeArrayToTimeArray(timeFlatArray);
                        if(returnArraysToOdmg){
                            result = timeArray;
                        } else {
                            result = this.makeCollectionFromObjectArray(timeArray);
                        }
                        break;
                    case 19:
                        // stored like this: year, month, day, hour, minutes, second, year, month, day...
                        int[] dateTimeFlatArray = unmarshalI(QueryMethods._readDateTimeArray(resultSet));
                        java.util.Date[] dateTimeArray = TypeConverter.poetDateArrayToDateArray(dateTimeFlatArray);
                        if(returnArraysToOdmg){
                            result = dateTimeArray;
                        } else {
                            result = this.makeCollectionFromObjectArray(dateTimeArray);
                        }
                        break;
                    case 26:
                    case 42:
                    case 43:
                        long[] larray = unmarshalL(QueryMethods._readLongArray(resultSet));
                        if(returnArraysToOdmg){
                            result = larray;
                        } else {
                            ArrayList iAList = new ArrayList(larray.length);
                            for (int i = 0; i < larray.length; i++) {
                                iAList.add(new Long(larray[i]));
                            }
                            result = iAList;
                        }
                        break;

                    // wrappers
                    case 27:
                        boolean[] zarray = unmarshalZ(QueryMethods._readBooleanWrappers(resultSet));
                        // makeArrayOfWrappers builds an Object array from the flat value and flag
                        // data, which the cast below relies on; its second argument is true in
                        // every wrapper branch, and the third varies by code.
                        result = Collection.makeArrayOfWrappers(zarray, true);
                        if(!returnArraysToOdmg){
                            result = this.makeCollectionFromObjectArray((Object[])result);
                        }
                        break;

                    case 28:
                    case 29:
                        byte[] zbarray = unmarshalB(QueryMethods._readByteWrappers(resultSet));
                        // The third argument is true for code 28 and false for 29.
                        result = Collection.makeArrayOfWrappers(zbarray, true,
                                baseType == 28);
                        if(!returnArraysToOdmg){
                            result = this.makeCollectionFromObjectArray(
                                    (Object[])result);
                        }
                        break;

                    case 30:
                        short[] zsarray = unmarshalS(QueryMethods._readShortWrappers(resultSet));
                        result = Collection.makeArrayOfWrappers(zsarray, true, true);
                        if(!returnArraysToOdmg){
                            result = this.makeCollectionFromObjectArray(
                                    (Object[])result);
                        }
                        break;

                    case 31:
                        char[] zcarray = unmarshalC(QueryMethods._readCharWrappers(resultSet));
                        result = Collection.makeArrayOfWrappers(zcarray, true);
                        if(!returnArraysToOdmg){
                            result = this.makeCollectionFromObjectArray(
                                    (Object[])result);
                        }
                        break;

                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        int[] ziarray = unmarshalI(QueryMethods._readIntWrappers(resultSet));
                        result = Collection.makeArrayOfWrappers(ziarray, true,
                                baseType == 34 ||  baseType == 32);
                        if(!returnArraysToOdmg){
                            result = this.makeCollectionFromObjectArray(
                                    (Object[])result);
                        }
                        break;

                    case 36:
                        float[] zfarray = unmarshalF(QueryMethods._readFloatWrappers(resultSet));
                        result = Collection.makeArrayOfWrappers(zfarray, true);
                        if(!returnArraysToOdmg){
                            result = this.makeCollectionFromObjectArray(
                                    (Object[])result);
                        }
                        break;

                    case 37:
                        double[] zdarray = unmarshalD(QueryMethods._readDoubleWrappers(resultSet));
                        result = Collection.makeArrayOfWrappers(zdarray, true);
                        if(!returnArraysToOdmg){
                            result = this.makeCollectionFromObjectArray(
                                    (Object[])result);
                        }
                        break;

                    case 38:
                    case 44:
                    case 45:
                        long[] zlarray = unmarshalL(QueryMethods._readLongWrappers(resultSet));
                        result = Collection.makeArrayOfWrappers(zlarray, true, true);
                        if(!returnArraysToOdmg){
                            result = this.makeCollectionFromObjectArray(
                                    (Object[])result);
                        }
                        break;

                    case 40:
                        int[] ndateTimeFlatArray = unmarshalI(QueryMethods._readDateTimeNArray(resultSet));
                        java.util.Date[] ndateTimeArray = TypeConverter
                                .poetDateTimeNArrayToDateArray(ndateTimeFlatArray);
                        if(returnArraysToOdmg){
                            result = ndateTimeArray;
                        } else {
                            result = this.makeCollectionFromObjectArray(ndateTimeArray);
                        }
                        break;

                    case 41:
                        int[] tspanflatArray = unmarshalI(QueryMethods._readTimeSpanArray(resultSet));
                        java.util.Date[] tspanArray = TypeConverter
                                .poetDateTimeNArrayToDateArray(tspanflatArray);
                        if(returnArraysToOdmg){
                            result = tspanArray;
                        } else {
                            result = this.makeCollectionFromObjectArray(
                                    (Object[])tspanArray);
                        }
                        break;
                    default:
                        // Base types with no branch above are rejected rather than returned as
                        // null.
                        throw getPersistenceManager().bindingSupport().queryException("unknown type in result set").Throw();

                }
                break;
            default:
                // Codes 1000 and 1001 also end here if this method is called directly, because
                // _execute handles them before calling it.
                throw getPersistenceManager().bindingSupport().queryException("unknown result type").Throw();
        }
        return result;
    }

    /**
     * Read a Reference from the given descriptor and resolve the underlying PersistenceCapable instance.
     * @param resultHdl A handle to the ResultSetDesc returned by executeInternal.
     * @return A PersistenceCapable instance representing the Object at the given reference.
     * @see #executeInternal
     */
    protected final PersistenceCapable readObject(long resultHdl) {
        // Reads one reference from the result set, then resolves it, giving null for a null
        // reference.
        return resolve(readReference(resultHdl));
    }

    /**
     * Resolve a reference to a PersistenceCapable.
     * @param ref Reference to resolve.
     * @return PersistenceCapable instance, or null for a null reference.
     */
    protected final PersistenceCapable resolve(Referencable ref) {
        // Class id 0 marks a null reference; any other id is looked up through the persistence
        // manager.
        return ref._pt_getClassId() == 0L ? null : getPersistenceManager().getObject(ref);
    }

    /**
     * Read a Reference from the given descriptor.
     * @param resultHdl A handle to the ResultSetDesc returned by executeInternal.
     * @return A Reference to an object in the database
     * @see #executeInternal
     */
    protected Referencable readReference(long resultHdl) {
        // The native call fills the reference buffer obtained from getReference, so the same
        // NativeReference is returned once populated.
        NativeReference ref = new NativeReference();
        POETTransaction tr = (POETTransaction)getTransaction();
        try {
            QueryMethods._readReference(tr.hdl, ref.getReference(), resultHdl);
            return ref;
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
        }
    }

    /**
     * Read a collection of Objects into an array of PersistentCapables.
     * @param resultHdl A handle to the ResultSetDesc returned by executeInternal.
     * @param returnLargeArray Whether to return a large array backed by the result set instead of a fully read array.
     * @return A collection of PersistentCapables.
     * @see #executeInternal
     */
    protected java.util.Collection readArrayOfObject(long resultHdl, boolean returnLargeArray) {
        POETTransaction tr = (POETTransaction)getTransaction();
        LocalPersistenceManager pm = getPersistenceManager();
        try {
            POETClassManager cm = (POETClassManager)pm.getClassManager();
            // Without a large array, the whole collection is read at once into an array of
            // objects; class id 0 is passed for the collection's item type.
            if (!returnLargeArray) {
                return cm.makeCollection(pm, QueryMethods._getCollection(tr.hdl, resultHdl),
                        0).createArrayOfObject();
            }else {
                POETObjectSet os = cm.makeObjectSet(pm, QueryMethods._getCollection(tr.hdl, resultHdl));
                // Auto-delete is switched off before _execute's finally block calls
                // cleanUpInternal, since the returned large array keeps reading through the object
                // set built on this result's collection handle.
                QueryMethods._setAutoDelete(tr.hdl, resultHdl, false);
                return getPersistenceManager().bindingSupport().makeLargeArrayOfObject(pm, os);
            }
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, pm.bindingSupport()).Throw();
        }
    }

    /**
     * Run an OQL query on a Collection. The query must return a set of the type passed into the
     * <code>itemTypeName</code> parameter.
     * @param coll The Collection to query. Must be in this pm.
     * @param itemTypeName The type of items to return in the set.
     * @param oql The expression to filter the Collection.
     * @return java.util.Collection of objects consistent with the given expression.
     */
    public java.util.Collection query(java.util.Collection coll, String itemTypeName, String oql) {
        // Runs outside the transaction check used by the other entry points; the item type must
        // map to a non-zero class id, and a null or unknown name is rejected with the name in the
        // message.
        LocalPersistenceManager pm = getPersistenceManager();
        POETClassManager cm = (POETClassManager)pm.getClassManager();
        int id = itemTypeName == null ? 0 : cm.getClassId(itemTypeName);
        if (id == 0) {
            throw pm.bindingSupport().runtime("collection item type \"" + itemTypeName + "\" not suitable for query").Throw();
        }
        POETCollection pcoll;
        boolean close;
        // An object set's existing handle is reused and close is false; any other collection is
        // copied into a new backend collection, and close is true only for that collection created
        // here.
        if (coll instanceof POETObjectSet) {
            POETObjectSet os = (POETObjectSet)coll;
            pcoll = new POETCollection(pm, os.getHandle(), id);
            close = false;
        } else {
            pcoll = cm.makeCollection(pm, 0L, id);
            close = true;
            pcoll.assign(coll, true);
        }
        return pcoll.query(oql, close);
    }

    /**
     * Copies the array elements in order into a presized ArrayList.
     */
    private final java.util.ArrayList makeCollectionFromObjectArray(Object[] array){
        java.util.ArrayList result = new java.util.ArrayList(array.length);
        for (int i = 0; i < array.length; i++) {
            result.add(array[i]);
        }
        return result;
    }

    /**
     * Returns its argument unchanged, as does every unmarshal method below, so callers work on the
     * very array the read call returned.
     */
    private int[] unmarshalI(int array[]) {
        return array;
    }

    private byte[] unmarshalB(byte array[]) {
        return array;
    }

    private short[] unmarshalS(short array[]) {
        return array;
    }

    private long[] unmarshalL(long array[]) {
        return array;
    }

    private boolean[] unmarshalZ(boolean array[]) {
        return array;
    }

    private char[] unmarshalC(char[] array) {
        return array;
    }

    private float[] unmarshalF(float array[]) {
        return array;
    }

    private double[] unmarshalD(double array[]) {
        return array;
    }

    private String[] unmarshalString(String[] array) {
        return array;
    }
}
