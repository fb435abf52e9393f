package com.ralrolio.sdk.beacon;

public interface IBeaconData {
    /**
     * The latitude and longitude of this iBeacon, if configured
     */
    public Double getLatitude();
    /**
     * Boxed Double values, so null can stand for "not configured", as noted above.
     */
    public void setLatitude(Double latitude);
    public void setLongitude(Double longitude);
    public Double getLongitude();
    
    /**
     * Gets a key/value value
     */
    public String get(String key);
    
    /**
     * Sets a key/value value
     */
    public void set(String key, String value);
    
    /**
     * Synchronizes the data and notifies the notifier on success or failure
     */
    public void sync(IBeaconDataNotifier notifier);

    /**
     * Are there any unsaved additions or changes to this object
     */
    public boolean isDirty();
}
