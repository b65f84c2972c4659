package com.brilezo.ovolane.types;

/**
 * Flags of a given BTP100 peripheral used for keeping track of the changed settings.
 * <p>
 * A flag set to <code>true</code> indicates the value differ from what is currently on the peripheral.
 */
public class BTP100ChangedPresetsFlags {
    /**
     * Indicating if the time stamp value changed.
     */
    public boolean timeStampChanged = false;

    /**
     * Indicating if the blue LED value changed.
     */
    public boolean blueLEDChanged = false;

    /**
     * Indicating if the red LED value changed.
     */
    public boolean redLEDChanged = false;

    /**
     * Indicating if the use LED's value changed.
     */
    public boolean useLEDsChanged = false;

    /**
     * Indicating if the debugging mode value changed.
     */
    public boolean debuggingModeChanged = false;

    /**
     * Indicating if the is logging value changed.
     */
    public boolean isLoggingChanged = false;

    /**
     * Indicating if the bang bang value changed.
     */
    public boolean bangBangChanged = false;

    /**
     * Indicating if the release index value changed.
     */
    public boolean releaseIndexChanged = false;

    /**
     * Indicating if the resolution changed.
     */
    public boolean resolutionChanged = false;

    /**
     * Indicating if the delay at start value changed.
     */
    public boolean startDelayChanged = false;

    /**
     * Indicating if the delay at stop value changed.
     */
    public boolean stopDelayChanged = false;

    /**
     * Indicating if the temperature changed.
     */
    public boolean temperatureChanged = false;

    /**
     * Indicating if the lower threshold value changed.
     */
    public boolean lowerThresholdChanged = false;

    /**
     * Indicating if the sample interval value changed.
     */
    public boolean sampleIntervalChanged = false;

    /**
     * Indicating if the log interval value changed.
     */
    public boolean logIntervalChanged = false;

    /**
     * Resets every change flag, marking all presets as matching the peripheral; a new flag must be
     * added here too.
     */
    void clear() {
        timeStampChanged = false;
        blueLEDChanged = false;
        redLEDChanged = false;
        useLEDsChanged = false;
        debuggingModeChanged = false;
        isLoggingChanged = false;
        bangBangChanged = false;
        releaseIndexChanged = false;
        resolutionChanged = false;
        startDelayChanged = false;
        stopDelayChanged = false;
        temperatureChanged = false;
        lowerThresholdChanged = false;
        sampleIntervalChanged = false;
        logIntervalChanged = false;
    }

    /**
     * By just existing the flag table will be accessible.
     *
     * @return Will return <code>true</code>.
     */
    public boolean exist() {
        // Always true, whatever the flag values.
        return true;
    }
}
