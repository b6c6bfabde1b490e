/*
 * Inherits every creation method of TrackedCollectionFactory16 without change, adding nothing.
 */
package com.midaza.rt.db.tracked.jdk17;

import com.midaza.rt.db.tracked.jdk16.TrackedCollectionFactory16;

public class TrackedCollectionFactory17 extends TrackedCollectionFactory16
{

}
