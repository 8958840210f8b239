// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): a plain stand-in holding a fix from Android's LocationManager.
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final String city;

    public BDLocation(double latitude, double longitude, String city) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The city of the fix, or null where no geocoder could name it. */
    public String getCity() {
        return city;
    }
}
