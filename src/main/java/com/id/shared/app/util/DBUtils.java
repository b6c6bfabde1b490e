/*
 * Static helpers for working with the ODMG database. They check DArray sizes, count the objects a
 * transaction changed, check string lengths against the database limit, and keep string arrays in
 * a list indexed by enum ordinal. They also read AutoIndex counters, escape text for queries and
 * run a function inside a transaction. Several helpers go through the shared DatabaseHolder to
 * open, close, delete or check objects.
 */
package com.id.shared.app.util;

import com.id.shared.Utils;
import com.id.shared.app.DatabaseHolder;
import com.id.shared.app.persist.AutoIndex;
import com.id.shared.app.persist.StringArrayWrapper;
import com.midaza.odmg.Database;
import com.midaza.odmg.Extent;
import com.midaza.odmg.Transaction;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.odmg.DArray;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class DBUtils
{
	/**
	 * Max. length of strings in ODMG DB
	 */
	public static final transient int MAX_STRING_LENGTH = 32764;


	public static boolean hasCorruptSize(DArray array, boolean adjustMaxIndex, Database db)
	{
		if (array == null || array.isEmpty())
			return (false);
		// Declared outside the loop so that after a failed get it still holds the first index that
		// could not be read.
		int i = -1;
		boolean result = false;
		// Deleted members are only cleared when the caller asked for repair and the database is
		// open.
		final boolean clearDeleteds = adjustMaxIndex && db != null && db.isOpen();
		try
		{
			for (i = 0; i < array.size(); i++)
			{
				final Object o = array.get(i);
				// check "deleted" state of this member.
				if (clearDeleteds && o != null && DatabaseHolder.sharedInstance().isDeleted(o))
					array.set(i, null);
			}
		} catch (ArrayIndexOutOfBoundsException e)
		{
			// A reported size larger than what can be read counts as corruption; e.g. size 5 with
			// get(3) failing gives true and, when adjusting, resize(3).
			result = true;
		}
		if (adjustMaxIndex && result)
			array.resize(i);
		return (result);
	} // hasCorruptSize()

	@SuppressWarnings("SpellCheckingInspection")
	public static int getModfiedObjectCount(Transaction tx)
	{
		// A null transaction counts as zero modified objects, as in the two counters below.
		return (tx == null ? 0 : Utils.getIteratorSize(tx.getModifiedObjects()));
	}

	@SuppressWarnings("unused")
	public static int getDeletedObjectCount(Transaction tx)
	{
		return (tx == null ? 0 : Utils.getIteratorSize(tx.getDeletedObjects()));
	}

	@SuppressWarnings("unused")
	public static int getInsertedObjectCount(Transaction tx)
	{
		return (tx == null ? 0 : Utils.getIteratorSize(tx.getInsertedObjects()));
	}

	/**
	 * Field sizes of ODMG db are limited by {@link #MAX_STRING_LENGTH}. Assert for use
	 * in field setters.
	 *
	 * @param value String. Storage candidate.
	 * @return true if the value fits into a field.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static boolean isDBConformValue(CharSequence value)
	{
		// A null value counts as conforming.
		return value == null || value.length() <= DBUtils.MAX_STRING_LENGTH;
	}

	public static String[] getEnumSeparatedStringArrays(Enum _type, List<? extends StringArrayWrapper> values)
	{
		if (_type == null || values == null || values.isEmpty())
			return (null);
		final int i = _type.ordinal();
		// A list shorter than the ordinal means no entry; e.g. ordinal 2 with a list of size 2
		// yields null.
		final StringArrayWrapper result = i < values.size() ? values.get(i) : null;
		return (result == null ? null : result.getArray());
	} // getEnumSeparatedStringArrays()

	@SuppressWarnings({ "SameParameterValue", "unchecked" })
	public static boolean setEnumSeparatedStringArrays(Enum _type, List<StringArrayWrapper> values, String[] newUrls, boolean replaceEvenNoChange)
	{
		if (_type == null || values == null)
			return (false);
		boolean doDelete = newUrls == null;
		// After trimming with "" and null as the values passed in, an empty result is treated as a
		// delete request.
		if (!doDelete)
			doDelete = (newUrls = Utils.trimRight(newUrls, Arrays.asList("", (String) null))).length == 0;
		if (!replaceEvenNoChange)
		{
			final String[] currentUrls = getEnumSeparatedStringArrays(_type, values);
			// With no current array, a change is needed only when not deleting; otherwise only
			// when the arrays differ, e.g. current null and newUrls null returns false.
			if (currentUrls == null || currentUrls.length == 0 ? !doDelete : !Arrays.equals(currentUrls, newUrls))
				; // replaceUrls
			else
				return (false);
		}
		final int i = _type.ordinal();
		// Pads with nulls so that index i exists before get and set.
		while (values.size() <= i)
			values.add(null);

		boolean madeChange;
		StringArrayWrapper wrapper = values.get(i);
		if (doDelete)
		{
			// The slot is cleared before the delete, so a failed delete still leaves the list
			// without the wrapper and still reports a change.
			values.set(i, null);
			if (wrapper == null)
				madeChange = false;
			else
			{
				madeChange = true;
				try
				{
					DatabaseHolder.sharedInstance().delete(wrapper);
				}
				catch (RuntimeException e)
				{
					// deletion failures are ignored.
				}
				wrapper = null;
			}
		}
		else
		{
			// Counted as a change even when the contents match, because this branch is also
			// reached with replaceEvenNoChange set.
			madeChange = true;
			if (wrapper == null)
			{
				wrapper = new StringArrayWrapper();
				values.set(i, wrapper);
			}
			wrapper.setArray(newUrls);
		}
		Utils.trimRight(values);
		return (madeChange);
	} // setEnumSeparatedStringArrays()

	/**
	 * Reads the count of the AutoIndex entry with the given key.
	 *
	 * @param _coll database to search.
	 * @param _id key of the AutoIndex entry.
	 * @return the count, or -1 if not found or on error.
	 */
	public static int getMaxID(Database _coll, String _id)
	{
		int max = -1;
		// Built outside the try, so failures while building the Extent reach the caller instead of
		// yielding -1.
		Extent ext = new Extent(_coll, AutoIndex.class);

		AutoIndex ai;
		ext.setIndex("AutoIndexIdx");

		try
		{
			if (ext.findKey(_id))
			{
				ai = (AutoIndex) ext.current();

				max = ai.getCount();
			}
		} catch (Exception e)
		{
			Logger.getLogger(DBUtils.class).warn("Failed to retrieve maxID for " + _id + " in <" + (_coll == null ? "null" : _coll.getURL()) + '>');
		} // try ...

		return (max);
	} // getMaxID()

	@SuppressWarnings("Duplicates")
	public static String quote(String txt)
	{
		if (txt == null)
			return ("");
		final StringBuilder tmp = new StringBuilder(txt);

		// Walks backwards so that each inserted backslash never shifts characters still to be
		// visited; e.g. a*b becomes a\*b.
		for (int i = tmp.length() - 1; i >= 0; --i)
		{
			switch (tmp.charAt(i))
			{
			case '\\':
			case '"':
			case '*':
			case '?':
				tmp.insert(i, '\\');
			} // switch
		} // for

		return (tmp.toString());
	} // quote()

	@SuppressWarnings({ "OptionalUsedAsFieldOrParameterType", "WeakerAccess" })
	public static <T> T withinTransaction(final String dbName, final Function<Database, T> action)
	{
		final Database db = DatabaseHolder.getDatabase(dbName);
		return (DBUtils.withinTransaction(db, action));
	}

	@SuppressWarnings({ "Duplicates", "unused" })
	public static <T> T withinTransaction(final Database db, final Function<Database, T> action)
	{
		final DatabaseHolder dbh = DatabaseHolder.sharedInstance();

		// Remembers what was already open so that the finally block only undoes what this call
		// opened.
		boolean wasOpen = dbh.isOpen(db);
		boolean wasOpenTx = false;
		Transaction tx = null;
		if (!wasOpen)
			dbh.open(db.getURL());
		try
		{
			tx = dbh.getTransaction(db);
			wasOpenTx = tx.isOpen();
			if (!wasOpenTx)
				tx.begin();
			return (action.apply(db));
		} finally
		{
			// A transaction begun here is always aborted, on success too, so the action's changes
			// are only kept when it joined a transaction that was already open.
			if (tx != null && !wasOpenTx)
				tx.abort();
			if (!wasOpen)
				dbh.close(db);
		} // try ...
	} // withinTransaction()

} // class DBUtils
