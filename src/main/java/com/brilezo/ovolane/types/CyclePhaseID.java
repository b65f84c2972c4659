package com.brilezo.ovolane.types;

/**
 * Used for associating the current reproductive event (OR status) of an animal.
 */
public class CyclePhaseID {
    /**
     * The cycle phase undecided.
     */
    public static final int UNDECIDED = 0;
    /**
     * The cycle phase associated with the current OR status being menstruation / luteinisation.
     */
    public static final int LUTEINISATION_MENSTRUATION  = 1;
    /**
     * The cycle phase associated with the current OR being menstruation.
     */
    public static final int MENSTRUATION = 2;
    /**
     * The cycle phase associated with the current OR status being menstruation / proestrus.
     */
    public static final int MENSTRUATION_PROESTRUS = 3;
    /**
     * The cycle phase associated with the current OR being proestrus.
     */
    public static final int PROESTRUS = 4;
    /**
     * The cycle phase associated with the current OR being proestrus / estrus.
     */
    public static final int PROESTRUS_ESTRUS = 5;
    /**
     * The cycle phase associated with the current OR being estrus / girl.
     */
    public static final int ESTRUS_GIRL = 6;
    /**
     * The cycle phase associated with the current OR being estrus.
     */
    public static final int ESTRUS = 7;
    /**
     * The cycle phase associated with the current OR being estrus / boy.
     */
    public static final int ESTRUS_BOY = 8;
    /**
     * The cycle phase associated with the current OR being estrus / ovulation.
     */
    public static final int ESTRUS_OVULATION = 9;
    /**
     * The cycle phase associated with the current OR being ovulation.
     */
    public static final int OVULATION = 10;
    /**
     * The cycle phase associated with the current OR status being ovulation / metestrus.
     */
    public static final int OVULATION_METESTRUS = 11;
    /**
     * The cycle phase associated with the current OR being metestrus.
     */
    public static final int METESTRUS = 12;
    /**
     * The cycle phase associated with the current OR being metestrus / luteinisation.
     */
    public static final int METESTRUS_LUTEINISATION = 13;
    /**
     * The cycle phase associated with the current OR being luteinisation.
     */
    public static final int LUTEINISATION  = 14;
    /**
     * The cycle phase associated with the current OR status being pregnant.
     */
    public static final int PREGNANT  = 15;
}
