package com.id.shared.app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of at most maxSize entries: putting one more drops the entry used least recently.
 */
public class LRUHashMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LRUHashMap(int maxSize)
	{
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		return size() > maxSize;
	}
}
