package com.brilezo.ovolane.types;

/**
 * Used to describe the type of mucus (texture and consistency) present at the vulvar opening.
 */
public class CervicalMucusIndex {
    /**
     * Not associated with a cervical mucus index.
     */
    public static final int NOT_AVAILABLE = 0;

    /**
     * Cervical mucus index associated with dry.
     */
    public static final int DRY = 1;

    /**
     * Cervical mucus index associated with sticky.
     */
    public static final int STICKY = 2;

    /**
     * Cervical mucus index associated with creamy.
     */
    public static final int CREAMY = 3;

    /**
     * Cervical mucus index associated with watery.
     */
    public static final int WATERY = 4;

    /**
     * Cervical mucus index associated with stretchy.
     */
    public static final int STRETCHY = 5;
}
