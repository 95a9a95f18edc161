/*
 * Orders map entries case-insensitively by their string keys, so an "apple" entry sorts before a
 * "Banana" one.
 */
package com.obtevan.myandroidauto.carlink

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
internal class MapKeyOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aKey = ((a as Map.Entry<String, *>).key).lowercase()
        val bKey = ((b as Map.Entry<String, *>).key).lowercase()
        return compareValues(aKey, bKey)
    }
}
