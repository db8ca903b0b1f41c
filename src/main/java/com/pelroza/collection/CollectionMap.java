package com.pelroza.collection;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A map from a key to several values; keys keep the order in which they were first added.
 */
public abstract class CollectionMap<K, V> extends LinkedHashMap<K, Collection<V>>
{
    /**
     * Called only when a key gets its first value, so every key's collection is made by the
     * subclass.
     */
    protected abstract Collection<V> createCollection();

    /**
     * Keeps duplicate values if the collection does, and a new key goes after all existing keys.
     */
    public void add(K key, V value)
    {
        Collection<V> collection=get(key);
        if (collection==null)
        {
            collection=createCollection();
            put(key, collection);
        }
        collection.add(value);
    }

    /**
     * Counts values, not keys: a key holding three values adds 3.
     */
    public int getChildrenCount()
    {
        int count=0;
        for (Collection<V> collection : values())
        {
            count+=collection.size();
        }
        return count;
    }
}
