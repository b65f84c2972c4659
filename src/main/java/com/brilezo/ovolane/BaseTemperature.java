/*
 * Mutable holder pairing a temperature with an outlier flag that defaults to true.
 */
package com.brilezo.ovolane;

public class BaseTemperature {
	public float temperature = 0;
	public boolean potentialOutlier = true;
}
