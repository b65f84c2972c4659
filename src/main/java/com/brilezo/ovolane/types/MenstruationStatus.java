/*
 * Integer codes 0 to 3 for a day's menstruation state, from inactive through unknown.
 */
package com.brilezo.ovolane.types;

public class MenstruationStatus {
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
    public static final int PREDICTED = 2;
    public static final int UNKNOWN = 3;
}
