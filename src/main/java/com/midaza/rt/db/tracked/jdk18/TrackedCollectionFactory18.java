/*
 * Overrides the ArrayList, LinkedList and TreeSet factories. An argument that is already tracked
 * comes back unchanged, and an exact instance of the plain JDK class yields a new, empty tracked
 * 18 subclass. Anything else, such as a user subclass, falls through to the inherited factory.
 */
package com.midaza.rt.db.tracked.jdk18;

import com.midaza.rt.db.tracked.TrackedJavaCollection;
import com.midaza.rt.db.tracked.jdk17.TrackedCollectionFactory17;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeSet;

public class TrackedCollectionFactory18 extends TrackedCollectionFactory17
{
	@Override
	public ArrayList createArrayList(ArrayList existing)
	{
		if(existing instanceof TrackedJavaCollection)
			return existing;
		// Uses an exact class test, not instanceof, so subclasses of ArrayList keep the inherited
		// handling; a null argument throws NullPointerException here.
		if(existing.getClass() == ArrayList.class)
			return new TrackedArrayList18<Object>();
		return super.createArrayList(existing);
	}

	@Override
	public LinkedList createLinkedList(LinkedList existing)
	{
		if(existing instanceof TrackedJavaCollection)
			return existing;
		if(existing.getClass() == LinkedList.class)
			return new TrackedLinkedList18<Object>();
		return super.createLinkedList(existing);
	}

	@Override
	public TreeSet createTreeSet(TreeSet existing)
	{
		if(existing instanceof TrackedJavaCollection)
			return existing;
		if(existing.getClass() == TreeSet.class)
			return new TrackedTreeSet18<Object>();
		return super.createTreeSet(existing);
	}

}
