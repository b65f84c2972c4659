package com.brilezo.ovolane;

public class CyclePhase {
	
	/**
	 * A new phase starts predicted with status 0, which matches none of the ranges below.
	 */
	public boolean predicted; // predicted := true when status CyclePhase properties are calculated averages.
	public int status;
	
	// Phase codes 5 to 13 belong to the fertile window
	public boolean isFertile() {
		
		return this.status > 4 && this.status < 14;
	}
	
	// Phase codes 9 to 11 belong to the ovulation
	public boolean isOvulating() {
		
		return this.status > 8 && this.status < 12;
	}
	
	// Phase codes 1 to 3 belong to the menstruation
	public boolean isMenstruating() {
		
		return this.status > 0 && this.status < 4;
	}
	
	public CyclePhase() {
		
		this.predicted = true;
		this.status = 0;
	}
	
	/**
	 * A predicted phase never counts as confirmed, even when its status matches.
	 */
	public boolean hasConfirmedStatus(int aStatus) {
		
		return this.predicted ? false : aStatus == this.status;
	}
}
