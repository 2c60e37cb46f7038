/*
 * Pairs a counter starting at 0 with a sorted set of integers, both open to package code.
 */
package com.ixnoto.widgets.core.calendar;

import java.util.SortedSet;
import java.util.TreeSet;

class CountedSortedSet
{

    int count = 0;
    SortedSet<Integer> items;

    CountedSortedSet()
    {
        items = new TreeSet<Integer>();
    }
}
