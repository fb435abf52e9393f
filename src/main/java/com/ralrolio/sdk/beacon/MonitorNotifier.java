package com.ralrolio.sdk.beacon;

public interface MonitorNotifier { 

   /**
    * These are the state values for didDetermineStateForRegion: INSIDE is 1 and OUTSIDE is 0.
    */
   public static final int INSIDE = 1;

   public static final int OUTSIDE = 0;
   
   /**
    * Called when iBeacons enter the region
    */
	public void didEnterRegion(Region region);
	
	/**
	 * Called when iBeacons exit the region
	 * */
	public void didExitRegion(Region region);
	
	/**
	 * Called when the state for the monitored region is determined
	 * */
	public void didDetermineStateForRegion(int state, Region region);
}
