package com.brilezo.ovolane.types;

/**
 * The status of the reproductive cycle.
 * <p>
 * Style: enum
 */
public class CycleStatus {
    /**
     * The animal isn't breeding status.
     */
    public static final int INFERTILE = 0;
    /**
     * The animal is menstruating status.
     */
    public static final int MENSTRUATING = 1;
    /**
     * The animal is fertile status.
     */
    public static final int FERTILE = 2;
    /**
     * The animal is ovulating status.
     */
    public static final int OVULATING = 3;
    /**
     * Indicates a no action prediction.
     */
    public static final int NO_PREDICTION = 127;
    /**
     * Indicates a prediction of the animal being infertile.
     */
    public static final int P_INFERTILE = NO_PREDICTION + 1;
    /**
     * Indicates a prediction of the animal being menstruating.
     */
    public static final int P_MENSTRUATING = NO_PREDICTION + MENSTRUATING + 1;
    /**
     * Indicates a prediction of the animal being fertile.
     */
    public static final int P_FERTILE = NO_PREDICTION + FERTILE + 1;
    /**
     * Indicates a prediction of the animal being ovulating.
     */
    public static final int P_OVULATING = NO_PREDICTION + OVULATING + 1;
    /**
     * Indicates only a prediction could be made.
     */
    public static final int PREDICTION = NO_PREDICTION + 1;
}
