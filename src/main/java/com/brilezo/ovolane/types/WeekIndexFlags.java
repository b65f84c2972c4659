/*
 * Holds a mutable week index together with a fragment number.
 */
package com.brilezo.ovolane.types;

public class WeekIndexFlags {
    public int weekIndex;
    public int fragment;
}
