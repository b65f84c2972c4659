package com.brilezo.ovolane.types;

/**
 * The index used for defining the current BT action that is taking place for a given BTP100 peripheral.
 */
public class BTP100ActionIndex {
    /**
     * The value associated with finished or no action.
     */
    public static final int NO_ACTION = 0;

    /**
     * The value associated with untouching the peripheral.
     */
    public static final int UNTOUCHING = 1;

    /**
     * The value associated with registering the peripheral.
     */
    public static final int REGISTERING = 2;

    /**
     * The value associated with releasing the peripheral.
     */
    public static final int RELEASING = 3;

    /**
     * The value associated with authenticating the peripheral.
     */
    public static final int AUHENTICATING = 4;
}
