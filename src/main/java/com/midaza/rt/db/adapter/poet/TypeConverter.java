/*
 * Converts between java.util.Date, the JDO Date and Time types, and flat int arrays in the POET
 * layout, using a Calendar borrowed from CalendarPool and handed back through reuse. A date-time
 * takes 6 ints (year, month 1-12, day, hour, minute, second), a date-time with nanoseconds takes
 * 7, a date takes 3 and a time takes 3; the array variants pack these slots back to back. BC years
 * are stored astronomically (1 BC as 0), an all-zero slot stands for a null date, and a null time
 * is marked by NULL_TIME_MARKER in the hour slot. The decoders change the year and month of the
 * passed array in place.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Time;
import com.midaza.rt.db.tracked.TrackedDate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class to convert between JDO Date and Poet Date
 */
public final class TypeConverter
{

	/**
	 * Hour value written for a null time and checked for on reading; the minute and second ints of
	 * that slot are left 0 on writing and ignored on reading.
	 */
	private static final int NULL_TIME_MARKER = 99;

	/**
	 * Convert a Date to a POET Date
	 * 
	 * @param d
	 *            a date object
	 * @param cal
	 *            a calendar object
	 * @param poetDate an array large enough to hold a poet date
	 * @param index
	 *            position in poetDate to start writing at
	 * @param isDateTime
	 *            true if poet date should include milliseconds
	 */
	private static void convertDateToPoet(Date d,
        								  Calendar cal,
        								  int[] poetDate,
        								  int index,
        								  boolean isDateTime)
	{
		// A null date writes nothing, so the slot keeps the zeros of a freshly allocated array,
		// which the decoders read as null. A real date can never be all zero, because the stored
		// month is at least 1.
		if (d == null)
			return;

		// Resets any fields a previous user of the pooled calendar may have set.
		cal.clear();

		cal.setTime(d);
		if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
		{
			// Calendar reports BC years as positive numbers. For example, 1 BC is stored as 0 and
			// 5 BC as -4.
			poetDate[index++] = -cal.get(Calendar.YEAR) + 1;
		}
		else
		{
			poetDate[index++] = cal.get(Calendar.YEAR);
		}
		// Calendar months run 0-11, while the stored months run 1-12.
		poetDate[index++] = cal.get(Calendar.MONTH) + 1;
		poetDate[index++] = cal.get(Calendar.DAY_OF_MONTH);
		poetDate[index++] = cal.get(Calendar.HOUR_OF_DAY);
		poetDate[index++] = cal.get(Calendar.MINUTE);
		poetDate[index++] = cal.get(Calendar.SECOND);

		// Only the 7-int layout has this slot. For example, 250 ms is stored as 250000000 ns, and
		// the largest value, 999000000, still fits in an int.
		if (isDateTime)
		{
			//convert milliseconds to nanoseconds
			poetDate[index] = cal.get(Calendar.MILLISECOND) * 1000000;
		}
	}

	/**
	 * Convert a date to a POET date
	 * 
	 * @param d
	 *            a date object
	 * @param cal
	 *            a calendar object
	 * @param poetDate an array large enough to hold a poet date
	 * @param index
	 *            position in poetDate to start writing at
	 */
	private static void convertDateOnlyToPoet(com.midaza.jdo.Date d,
        								  Calendar cal,
        								  int[] poetDate,
        								  int index)
	{
		if (d == null)
			return;

		cal.clear();

		cal.setTime(d.toDate());
		if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
		{
			poetDate[index++] = -cal.get(Calendar.YEAR) + 1;
		}
		else
		{
			poetDate[index++] = cal.get(Calendar.YEAR);
		}
		poetDate[index++] = cal.get(Calendar.MONTH) + 1;
		poetDate[index] = cal.get(Calendar.DAY_OF_MONTH);
	}

	public final static int[] dateArrayToPoetDate(Date[] d)
	{
		int[] p = null;
		if (d != null)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			// Six ints per element, so 3 dates need 18. A null element leaves its slot zero, which
			// reads back as null.
			p = new int[6 * d.length];

			for (int i = 0, j = 0; i < d.length; i++, j += 6)
			{
				convertDateToPoet(d[i], cal, p, j, false);
			}

			pool.reuse(cal);
		}
		return p;
	}

	public final static int[] dateArrayToPoetDateTimeN(Date[] d)
	{
		int[] p = null;
		if (d != null)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			p = new int[7 * d.length];

			for (int i = 0, j = 0; i < d.length; i++, j += 7)
			{
				convertDateToPoet(d[i], cal, p, j, true);
			}

			pool.reuse(cal);
		}
		return p;
	}

	public static final int[] dateToPoetDate(Date d)
	{
		// Always returns a 6-int array; a null date gives all zeros, which is the null encoding.
		int[] p = new int[6];

		if (d != null)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			convertDateToPoet(d, cal, p, 0, false);
			pool.reuse(cal);
		}

		return p;
	}

	public static final int[] dateToPoetDateTimeN(Date d)
	{
		int[] p = new int[7];

		if (d != null)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			convertDateToPoet(d, cal, p, 0, true);
			pool.reuse(cal);
		}

		return p;
	}

	public static final int[] longToPoetDate(long d)
	{
		// d is milliseconds since the epoch, as the Date(long) constructor expects.
		return dateToPoetDate(new Date(d));
	}
	
	public static final int[] longToPoetDateTimeN(long d)
	{
		return dateToPoetDateTimeN(new Date(d));
	}

	public static final Date[] poetDateArrayToDateArray(int[] poetDate)
	{
		Date[] d = null;

		if (poetDate == null)
			return null;

		if (poetDate.length > 0)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			// Integer division drops any trailing partial slot. For example, 13 ints yield 2
			// dates.
			d = new Date[poetDate.length / 6];

			int i = 0;
			for (int j = 0; j < d.length; j++)
			{
				// An all-zero slot leaves d[j] null and skips to the next slot.
				if (poetDate[i] == 0 && poetDate[i + 1] == 0
						&& poetDate[i + 2] == 0 && poetDate[i + 3] == 0
						&& poetDate[i + 4] == 0 && poetDate[i + 5] == 0)
				{
					//null date
					i += 6;
				}
				else
				{
					// Clearing for each slot stops the BC era of one element from carrying over to
					// the next.
					cal.clear();
					if (poetDate[i] <= 0)
					{
						cal.set(Calendar.ERA, GregorianCalendar.BC);
						// Reverses the astronomical year, so 0 becomes 1 BC and -4 becomes 5 BC.
						// The result is written back into the input array.
						poetDate[i] = -(poetDate[i] - 1);
					}

					// Returns to Calendar's 0-based month, again changing the input array.
					poetDate[i + 1]--;

					// Java evaluates the i++ arguments left to right, so they read year, month,
					// day, hour, minute and second and leave i at the next slot. Milliseconds stay
					// 0 because of clear.
					cal.set(poetDate[i++], poetDate[i++], poetDate[i++],
							poetDate[i++], poetDate[i++], poetDate[i++]);
					d[j] = cal.getTime();
				}
			}

			pool.reuse(cal);
		}
		else
			d = new Date[0];

		return d;
	}

	public static final Date[] poetDateTimeNArrayToDateArray(int[] poetDate)
	{
		Date[] d = null;

		if (poetDate == null)
			return null;

		if (poetDate.length > 0)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			d = new Date[poetDate.length / 7];

			int i = 0;
			for (int j = 0; j < d.length; j++)
			{
				if (poetDate[i] == 0 && poetDate[i + 1] == 0
						&& poetDate[i + 2] == 0 && poetDate[i + 3] == 0
						&& poetDate[i + 4] == 0 && poetDate[i + 5] == 0
						&& poetDate[i + 6] == 0)
				{
					//null date
					i += 7;
				}
				else
				{
					cal.clear();
					if (poetDate[i] <= 0)
					{
						cal.set(Calendar.ERA, GregorianCalendar.BC);
						poetDate[i] = -(poetDate[i] - 1);
					}

					poetDate[i + 1]--;

					// The seventh int then supplies the milliseconds. For example, 250000000 ns
					// gives 250 ms, and any sub-millisecond digits are dropped.
					cal.set(poetDate[i++], poetDate[i++], poetDate[i++],
							poetDate[i++], poetDate[i++], poetDate[i++]);
					//convert nanoseconds to milliseconds
					cal.set(Calendar.MILLISECOND, poetDate[i++] / 1000000);

					d[j] = cal.getTime();
				}
			}

			pool.reuse(cal);
		}
		else
			d = new Date[0];

		return d;
	}

	public static final com.midaza.jdo.Time[] poetTimeArrayToTimeArray(int[] poetDate)
	{
		com.midaza.jdo.Time[] d = null;

		if (poetDate == null)
			return null;

		// No separate empty case is needed here, because a zero-length input yields a zero-length
		// array.
		d = new com.midaza.jdo.Time[poetDate.length / 3];

		int i = 0;
		for (int j = 0; j < d.length; j++)
		{
			// Only the hour is tested for the marker; the other two ints of the slot are skipped.
			if (poetDate[i] == NULL_TIME_MARKER)
			{
				i += 3;
			}
			else
			{
				int hour = poetDate[i++];
				int minute = poetDate[i++];
				int second = poetDate[i++];

				d[j] = new com.midaza.jdo.Time(hour, minute, second);
			}
		}

		return d;
	}

	public static final com.midaza.jdo.Date[] poetPtDateArrayToDateArray(int[] poetDate)
	{
		com.midaza.jdo.Date[] d = null;

		if (poetDate == null)
			return null;

		if (poetDate.length > 0)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			d = new com.midaza.jdo.Date[poetDate.length / 3];

			int i = 0;
			for (int j = 0; j < d.length; j++)
			{
				if (poetDate[i] == 0 && poetDate[i + 1] == 0
						&& poetDate[i + 2] == 0)
				{
					//null date
					i += 3;
				}
				else
				{
					cal.clear();
					if (poetDate[i] <= 0)
					{
						cal.set(Calendar.ERA, GregorianCalendar.BC);
						poetDate[i] = -(poetDate[i] - 1);
					}

					poetDate[i + 1]--;

					// The time of day is forced to midnight before the value is wrapped in a JDO
					// Date.
					cal.set(poetDate[i++], poetDate[i++], poetDate[i++], 0, 0, 0);
					d[j] = new com.midaza.jdo.Date(cal.getTime());
				}
			}

			pool.reuse(cal);
		}
		else
			d = new com.midaza.jdo.Date[0];

		return d;
	}

	public static final TrackedDate poetDateToDate(int[] poetDate)
	{
		TrackedDate d = null;

		// Needs at least 6 ints, or an ArrayIndexOutOfBoundsException is thrown. An all-zero input
		// returns null.
		if (poetDate[0] == 0 && poetDate[1] == 0 && poetDate[2] == 0
				&& poetDate[3] == 0 && poetDate[4] == 0 && poetDate[5] == 0)
		{
			//null date
		}
		else
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			cal.clear();
			if (poetDate[0] <= 0)
			{
				cal.set(Calendar.ERA, GregorianCalendar.BC);
				poetDate[0] = -(poetDate[0] - 1);
			}

			poetDate[1]--;

			cal.set(poetDate[0], poetDate[1], poetDate[2], poetDate[3],
					poetDate[4], poetDate[5]);
			// Milliseconds are 0 here, because clear reset them and only the six fields were set.
			d = new TrackedDate(cal.getTime().getTime());

			pool.reuse(cal);
		}

		return d;
	}

	public static final TrackedDate poetDateTimeNToDate(int[] poetDate)
	{
		TrackedDate d = null;

		if (poetDate[0] == 0 && poetDate[1] == 0 && poetDate[2] == 0
				&& poetDate[3] == 0 && poetDate[4] == 0 && poetDate[5] == 0
				&& poetDate[6] == 0)
		{
			//null date
		}
		else
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			cal.clear();
			if (poetDate[0] <= 0)
			{
				cal.set(Calendar.ERA, GregorianCalendar.BC);
				poetDate[0] = -(poetDate[0] - 1);
			}

			poetDate[1]--;

			cal.set(poetDate[0], poetDate[1], poetDate[2], poetDate[3],
					poetDate[4], poetDate[5]);
			//convert nanoseconds  to milliseconds
			cal.set(Calendar.MILLISECOND, poetDate[6] / 1000000);
			d = new TrackedDate(cal.getTime().getTime());

			pool.reuse(cal);
		}

		return d;
	}

	public static final com.midaza.jdo.Date poetPtDateToDate(int[] poetDate)
	{
		com.midaza.jdo.Date d = null;

		if (poetDate[0] == 0 && poetDate[1] == 0 && poetDate[2] == 0)
		{
			//null date
		}
		else
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			cal.clear();
			if (poetDate[0] <= 0)
			{
				cal.set(Calendar.ERA, GregorianCalendar.BC);
				poetDate[0] = -(poetDate[0] - 1);
			}

			poetDate[1]--;

			cal.set(poetDate[0], poetDate[1], poetDate[2], 0, 0, 0);
			d = new com.midaza.jdo.Date(cal.getTime());

			pool.reuse(cal);
		}

		return d;
	}
	
	public static final com.midaza.jdo.Time poetPtTimeToTime(int[] poetDate)
	{
		com.midaza.jdo.Time d = null;

		// Unlike the date decoders, a null time is signalled by the marker rather than by zeros,
		// so [0,0,0] decodes to midnight.
		if (poetDate[0] == NULL_TIME_MARKER)
		{
			//null time
		}
		else
		{
			d = new com.midaza.jdo.Time(poetDate[0],poetDate[1],poetDate[2]);
		}

		return d;
	}

	public static final long poetDateToLong(int[] poetDate)
	{
		// A null (all-zero) date yields 0, which is the same value as the epoch itself.
		long l = 0;

		Date d = poetDateToDate(poetDate);
		if (d != null)
			l = d.getTime();

		return l;
	}
	
	public static final long poetDateTimeNToLong(int[] poetDate)
	{
		long l = 0;

		Date d = poetDateTimeNToDate(poetDate);
		if (d != null)
			l = d.getTime();

		return l;
	}

	public static final int[] dateOnlyToPtDate(com.midaza.jdo.Date d)
	{
		int[] p = new int[3];

		if (d != null)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			convertDateOnlyToPoet(d, cal, p, 0);
			pool.reuse(cal);
		}

		return p;
	}
	
	public static final int[] timeToPtTime(com.midaza.jdo.Time d)
	{
		int[] p = new int[3];

		if (d != null)
		{
			p[0] = d.getHours();
			p[1] = d.getMinutes();
			p[2] = d.getSeconds();
		}
		else
		{
			p[0] = NULL_TIME_MARKER;
		}
		return p;
	}

	public final static int[] dateOnlyArrayToPtDateArray(com.midaza.jdo.Date[] d)
	{
		int[] p = null;
		if (d != null)
		{
			CalendarPool pool = CalendarPool.getInstance();
			Calendar cal = (Calendar) pool.create();

			p = new int[3 * d.length];

			for (int i = 0, j = 0; i < d.length; i++, j += 3)
			{
				convertDateOnlyToPoet(d[i], cal, p, j);
			}

			pool.reuse(cal);
		}
		return p;
	}
	
	public final static int[] timeArrayToPtTimeArray(com.midaza.jdo.Time[] d)
	{

		if (d == null)
			return null;

		// A slot for a null element gets only the marker in its first int. index still advances by
		// 3, so later elements stay aligned.
		int[] p = new int[3 * d.length];

		int index = 0;
		for (int i = 0; i < d.length; i++)
		{
			if (d[i] == null)
			{
				p[index] = NULL_TIME_MARKER;
				index += 3;
			}
			else
			{
				p[index++] = d[i].getHours();
				p[index++] = d[i].getMinutes();
				p[index++] = d[i].getSeconds();
			}
		}
		return p;
	}





}
