package com.brilezo.ovolane;

import java.util.Arrays;

/**
 * Cleans one slice of daily base temperatures and finds the ovulation day and the base line
 * temperature in it.
 */
public class CycleSamples {
    private static final int __verboseDebuggingLevel = 0;
    private SampleSlice     _sampleSlice;
    private BaseTemperature [] _baseTemperatures;
    private int             _cycleLength     = 0;
    private int             _ovulationIndex  = 0;
    
    private float           _baseLine        = 0.0f;
    
    
    public CycleSamples(BaseTemperature[] baseTemperatures, int cycleLength, SampleSlice slice) {
    	int i, j;
    	int firstIndex = 0;
        int gap = 0;
        float newTemp = 0.0f;
    
        
        /* Store attributes */
        _sampleSlice = slice;
        _cycleLength = cycleLength;

        // Only the first slice.count readings are kept, and the copy holds the same elements.
        // Interpolation and outlier correction below therefore write into the BaseTemperature
        // objects the caller passed in.
        _baseTemperatures = Arrays.copyOf(baseTemperatures, slice.count);
            
        
        // Eliminate 0 temperatures by interpolation
        for (i = 0; i < _sampleSlice.count; i++) {
        	
           // The gap is -1 when no later reading is above 0.01, and 1 when the next day has a
           // reading. Only a gap above 1 has missing days to fill.
           gap = _distanceToNeighbor(i, 1);   // Next
           
           if (gap > 1) {
               firstIndex = i;
        	   newTemp = _baseTemperatures[firstIndex].temperature;
        	    
        	   // The fill starts from the reading at i, so that day must hold a temperature. For
        	   // example, 36.5, 0, 0, 36.8 gives a gap of 3 and a step of 0.1, so the days become
        	   // 36.5, 36.6, 36.7, 36.8.
        	   float increment = (_baseTemperatures[i + gap].temperature - _baseTemperatures[firstIndex].temperature)/gap;

        	    for (j = 0; j < gap; j++) {
        	       _baseTemperatures[firstIndex + j].temperature       = newTemp + j*increment;
                   // A filled day takes the outlier flag if either bounding reading has it.
                   _baseTemperatures[firstIndex + j].potentialOutlier = (_baseTemperatures[firstIndex].potentialOutlier) || (_baseTemperatures[i + gap].potentialOutlier);
        	    }
        	    
        	    // The loop's own i++ then continues after the reading that closed the gap, which
        	    // is already valid.
        	    i = i + gap;   
            }
        }
        
                
        
        // Eliminate trailing 0 temperatures
        for (i -= 1; i >= 0 && (_baseTemperatures[i].temperature < 0.01f); i--) {
           // Near-zero days at the end are dropped from the count instead of being filled. The
           // backwards loop stops at the first reading of 0.01 or more, or at the slice's start.
           _sampleSlice.count -= 1;    /* Length correction */
        }
         
         
        /* Eliminate temperature outliers */
        for (i = 1; i < (_sampleSlice.count - 1); i++) {
         	// The first and last days are skipped because the check needs a neighbour on each
         	// side.
         	_baseTemperatures[i].temperature = _fixedOutlier(OutlierPossibilityThreshold, i);
        }
    };
    


    /**
     * Just above 0.2 degrees, so a rise of exactly 0.2 does not count as an outlier.
     */
    final static float     OutlierPossibilityThreshold = 0.201f;
    
    
    /* Core outlier processing method */
    float _fixedOutlier(float threshold, int i) {
    	// Only peaks are corrected, meaning days higher than both neighbours. Any other day
    	// returns its own value.
    	float correctedTemperature = _baseTemperatures[i].temperature;
    	float nextTemperature      = _baseTemperatures[i + 1].temperature;
    	float previousTemperature  = _baseTemperatures[i - 1].temperature;
    	        	    			
    	// Check Possible Outliers
    	 float deltaNext       = nextTemperature - correctedTemperature;
         float deltaPrevious   = previousTemperature - correctedTemperature;

         if ((deltaPrevious < 0.0f) && (deltaNext < 0.0f))
         {
        	 // With the threshold of 0.201 the border is -0.201, and a day already flagged as a
        	 // potential outlier needs only half that, -0.1005. For example, 36.5, 36.9, 36.6
        	 // gives drops of 0.4 and 0.3, so 36.9 is replaced.
        	 float borderline = -threshold;
        	 
        	 float maybeOutlier = 0.5f * borderline;
        	 
        	 boolean potentialOutlier = _baseTemperatures[i].potentialOutlier;
                        
             if ((deltaPrevious < borderline) || (potentialOutlier && (deltaPrevious < maybeOutlier)))
             {
                 // Look one day further if the next day does not cross the borderline
                 if (deltaNext >= borderline) {
                	   // When the next day is close to the peak, the day after it decides, if one
                	   // exists.
                	   if (i + 2 < _sampleSlice.count) {
                	       deltaNext = _baseTemperatures[i + 2].temperature - correctedTemperature;
                	   }
                 }
                 if ((deltaNext < borderline) || (potentialOutlier && (deltaNext < maybeOutlier)))
                 {
                	 correctedTemperature = (deltaNext > previousTemperature) ?  _baseTemperatures[i + 1].temperature : _baseTemperatures[i - 1].temperature;
                 }
             }
          }
         
        return correctedTemperature;
    }
    
    
    /**
     * Returns the number of days to the nearest reading above 0.01 in the given direction, or -1
     * if there is none or i is beyond the count. A reading of exactly 0.01 counts as missing.
     */
    int _distanceToNeighbor(int i, int direction) {
    	float testTemperature = 0.0f;
    	int result = i;
    	
    	if (i < _sampleSlice.count) {
    		if (direction > 0) {  // next
    	  	   while ((testTemperature < 0.01f) && (result < (_sampleSlice.count -1))) {
    	   	      result++;
    		      testTemperature = _baseTemperatures[result].temperature;
    		   }
    		} else { // previous
    		   while ((testTemperature < 0.01f) && (result > 0)) {
     	   	      result--;
     		      testTemperature = _baseTemperatures[result].temperature;
     	        }	
    		}
        }
    	
    	return ((testTemperature > 0.01f) ? Math.abs(result - i) : -1);
    }
    
   
    /* Maximum of six daily records starting at index,
     * rounded to a multiple of precision
     */
    
    float _maximumOfNextSixDays(int i, float precision) {
    	// The caller must make sure indexes i to i+5 exist. The maximum starts at 0, so six empty
    	// days give 0.
    	int j = 0;
    	float maximum = 0.0f;
    	for (j = 0; j < 6; j++) {
    		float aTemperature = _baseTemperatures[i].temperature;
    				
    		if (aTemperature > maximum) { 
    			maximum = aTemperature;
    		}
    		
    		i++;
    	}
    	
    	if (precision > 0.0f) {
    		// Rounds to the nearest multiple of precision. For example, 36.62 with precision 0.05
    		// gives z = 20, floor(732.4 + 0.5) = 732, and 732 / 20 = 36.6.
    		float z = 1/precision;
    		maximum = (int)(Math.floor(maximum * z + 0.5f))/z;
    	}
    	
    	return maximum;
    }

    
    
    /** Returns 0 if no ovulation is detected
     */
    int ovulationDayOffset()
    {    	 	    	
    	// The result is cached. A nonzero index skips detection, while 0 repeats the search on
    	// each call.
    	if (_ovulationIndex == 0) {
    		float damper = 0.05f; // To stabilize daytime measures

    		// Set base reference temp to something high enough
    		_baseLine = 40.0f;

    		int ovulationCheckWindowLength = 5;
    			
    		BaseTemperature[] base;
    		int start = 0;
    		base = new BaseTemperature[ovulationCheckWindowLength];

        	 for (int a = 0; a < ovulationCheckWindowLength; a++) base[a] = new BaseTemperature();
       	     
        	 // The search stops at the first detection, and also when the base line falls to 35.5
        	 // or below. That can happen when the six-day window contains only low or empty days.
        	 while ((start < (_sampleSlice.count - (ovulationCheckWindowLength +2))) && (_ovulationIndex < 1 && (_baseLine > 35.5f)))
        	 {
        		 
                /* 
                 * (Re)sample post ovulationindex base line,
                 * - but only once at its minimum,
                 * - with a small precision 
                 */
        		if (base[1].temperature < _baseLine) {
                   // Six-days-ahead forward maximum
                    _baseLine = _maximumOfNextSixDays(start, damper);                    
                 }
        		
        		// The candidate lies five days after start, and the base line comes from the six
        		// days starting at start. The window holds the candidate and the four days after
        		// it, and days beyond the count are filled with new BaseTemperature objects.
        		int candidate = start + 5;

                // Load sample base array
                int j;
                for (j = 0; j < base.length; j++) {    		
                  int n = candidate + j;
                  
            	  if (n < _sampleSlice.count) {
                    base[j] = _baseTemperatures[n];
                    
                  } else { base[j] = new BaseTemperature(); }
                }
                               
                // Check candidate
                if ((base[1].temperature >= _baseLine))
                {
              	  // The shift is confirmed by the fourth window day, unflagged, reaching 0.2 above
              	  // the base line. Otherwise the fallback requires three later days above the base
              	  // line, or a later day at the threshold.
              	  float threshold = _baseLine + 0.200f;
                  
                  if ((base[3].potentialOutlier==false) && (base[3].temperature >= threshold)) {
                 	     _ovulationIndex = candidate;
                    } else {
                       // Slightly advanced algorithm for averaging shift or qualifying by a higher measure
                       if ((candidate + 4) < (Math.abs(_cycleLength) - _sampleSlice.first)) {                      
                          if ((base[2].temperature > _baseLine) && (base[3].temperature > _baseLine)) {
              	        	  if ((j > 3) && (base[4].temperature > _baseLine)) { 
                  	    	     _ovulationIndex = candidate;
              	              }
                          } else {
                    		  if ((j > 3) && (base[4].temperature >= threshold)) { 
          	            	    _ovulationIndex = candidate;
          	                }
                          }
                       }               	
                    }
            	
                  // Ovulation index is set on the day after the threshold temperature is met
                  if (_ovulationIndex > 0) {
                    	// Moves the index one day forward from the candidate.
                    	_ovulationIndex += 1;
                    }
                 
                  // The window element is replaced so that this sample is not evaluated again.
                  base[1] = new BaseTemperature();         /* Prevent Further Processing of this element */
                }
                
            	start++;
    		} // While Loop
    	}	
    	
    	// Without an ovulation the base line is reported as 0, not as the last sampled maximum.
    	if (_ovulationIndex == 0) _baseLine = 0.0f;
    	
    	return _ovulationIndex;
    }


    public float baseLineTemperature() {return _baseLine;};
}
