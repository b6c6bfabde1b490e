/*
 * Orders query results by a list of orderings, each naming a field by its metadata index. For
 * every pair, field values are read through FieldAccess in the order of the orderings, and the
 * first non-zero comparison decides. Nulls sort before non-null values, and descending orderings
 * flip the sign.
 */
package com.midaza.rt.jdoql.evaluator.memory;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.jdoql.ordering.Order;
import com.midaza.rt.jdoql.ordering.OrderCollection;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.util.misc.Comparator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;

/**
 * A comparator object to sort the query results depending on the given
 * Order collection. This gets called internally by the Collections.sort
 * method.
 */

public class MemoryObjectComparator implements Comparator
{
	private OrderCollection order;
	private LocalPersistenceManager pm;
	
	public MemoryObjectComparator(OrderCollection order,LocalPersistenceManager pm)
	{
		this.order=order;
		this.pm=pm;
	}

	/**
	 * The compare function with which the Collections
	 * sort will sort the query results depending on the
	 * given order.
	 */
	public int compare(Object o1, Object o2)
	{
		Iterator iter=order.iterator();
		while(iter.hasNext())
		{
			Order anOrder=(Order)iter.next();
			int result=0;
			// A fresh FieldAccess reads each value by the object's field index; byte and short
			// fields arrive as Integer, so compareTo handles them in its Integer branch.
			Object f1=new FieldAccess().getField(pm,o1,((FieldMetaData)anOrder.getMetadata()).getFieldIndex());
			Object f2=new FieldAccess().getField(pm,o2,((FieldMetaData)anOrder.getMetadata()).getFieldIndex());
			
			if(f1 != null && f2 != null)
				result=compareTo(f1,f2);
			else if(f1 == null && f2 != null)
				result=-1;
			else if(f1 != null && f2 == null)
				result=+1;
			// Ties fall through to the next ordering, and an ordering that is neither ascending
			// nor descending is ignored. Example: Integer 3 against 5 gives -1, which is returned
			// as 1 when descending.
			if(anOrder.isDescending() && result != 0)
				return (-result);
			else if(anOrder.isAscending() && result != 0)
				return result; 
		}
		return 0;
	}
    
    private int compareTo(Object o1, Object o2)
	{
	    // Equality is settled first, so each numeric branch below only has to choose between 1 and
	    // -1; o2 is cast to the type of o1.
	    if(o1.equals(o2))
	        return 0;
	    if (o1 instanceof BigDecimal)
	    {
            return((BigDecimal)o1).compareTo((BigDecimal)o2);
        }
        else if (o1 instanceof BigInteger) return ((BigInteger)o1).compareTo((BigInteger)o2);
        else if (o1 instanceof Double)
        {
            if(((Double)o1).doubleValue() > ((Double)o2).doubleValue())
                return 1;
            else
                return -1;
        }
        else if (o1 instanceof Float)
        {
            if(((Float)o1).floatValue() > ((Float)o2).floatValue())
                return 1;
            else return -1;
        }
        else if (o1 instanceof Long)
        {
            if(((Long)o1).longValue() > ((Long)o2).longValue())
                return 1;
            else return -1;
        }
        else if (o1 instanceof Integer)
        {
            if(((Integer)o1).intValue() > ((Integer)o2).intValue())
                return 1;
            else return -1;
        }
        else if (o1 instanceof String) return ((String)o1).compareTo((String)o2);
        else if (o1 instanceof Date)
        {
            if(((Date)o1).getTime() > ((Date)o2).getTime())
                return 1;
            else return -1;
        }
        // Unequal values of any other type, such as Boolean or Character, count as equal here,
        // which leaves the decision to later orderings.
        return 0;
	}
}
