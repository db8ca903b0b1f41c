/*
 * Keeps each key's values in an ArrayList, so duplicates and insertion order survive.
 */
package com.pelroza.collection;

import java.util.ArrayList;
import java.util.Collection;

public class ListMap<K, V> extends CollectionMap<K, V>
{
    @Override
    protected Collection<V> createCollection()
    {
        return new ArrayList<V>();
    }
}
