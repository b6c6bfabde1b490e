package com.midaza.rt.util.container;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *
 *  an <code>Iterator</code> for arrays of <code>Object</code>s
 *
 */
public final class ArrayIterator
    implements Iterator
{

    /**
     * Index of the next element to return; starts at 0 and grows by one per successful next().
     */
    int current;
    private final Object objects[];

    /**
     *  constructor providing the <code>Object</code> array the <code>Iterator</code> iterates over
     *
     *@param  objects  the <code>Object</code>s to iterate over
     */
    public ArrayIterator(Object objects[])
    {
        // The array is kept, not copied, so later writes to its elements show up in the iteration.
        // A null array makes hasNext throw NullPointerException.
        this.objects = objects;
    }

    /**
     *  always throws <code>UnsupportedOperationException</code>
     *
     *
     */
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     *  returns true if there is at least one more <code>Object</code>
     *
     *@return    true if there is at least one more <code>Object</code>
     *
     *
     */
    public boolean hasNext()
    {
        return current < objects.length;
    }

    /**
     *  returns the next <code>Object</code>
     *
     *@return    the next <code>Object</code>
     *
     */
    public Object next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        else
        {
            // The bounds check above keeps current from passing objects.length.
            return objects[current++];
        }
    }
}
