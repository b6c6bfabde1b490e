package com.midaza.rt.util.container;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 *
 *  this helper object can be used to check, that only certain keys are legal
 *  in a given <code>Properties Object</code>.<br>
 *  if keys were added, which aren't accepted as valid keys, this object returns
 *  the first such key when calling <code>findInvalidKey(Properties p)</code>.
 *  if no invalid key is found, the <code>findInvalidKey(Properties p)</code>
 *  method returns <code>null</code>.
 *
 */
public final class PropertyChecker
{
    /**
     * Accepted names accumulate across addValidKeys calls, and duplicates collapse.
     */
    private final Set _validKeys = new HashSet();

    /**
     *  constructor to reuse the same <code>PropertyChecker Object</code>
     *  for different <code>Properties</code>
     *
     */
    public PropertyChecker()
    {
    }

    /**
     *  add a collection of keys which are accepted as keys in the <code>Properties Object</code>,
     *  which is later supplied to the <code>findInvalidKey()</code> method
     *
     *
     *@param  validKeys  an array of accepted keys
     */
    public void addValidKeys(String validKeys[])
    {
        // A null array is ignored and adds nothing.
        if (validKeys != null)
        {
            for (int i = 0; i < validKeys.length; i++)
            {
                _validKeys.add(validKeys[i]);
            }
        }
    }

    /**
     *  checks the given <code>Properties Object</code> to only hold keys which are accepted as
     *  valid, and reports the first invalid key.
     *  returns <code>null</code> if no key was found, which doesn't match the keys added with
     *  <code>addValidKeys()</code>
     *
     *
     *@param  p         the properties to check
     *@return   the name of the first key from the properties which wasn't found to be a valid key
     */
    public String findInvalidKey(Properties p)
    {
        String next;
        // propertyNames also lists the keys of the default property list, so defaults must be
        // valid too. "First" means first in this enumeration's order, which need not be insertion
        // order.
        for (Enumeration en = p.propertyNames(); en.hasMoreElements(); )
        {
            // Names are matched by their toString() value with exact, case-sensitive equality.
            // With no valid keys added, the first name is returned.
            if (_validKeys.contains(next = en.nextElement().toString()))
            {
                continue;
            }
            return next;
        }
        return null;
    }
}
