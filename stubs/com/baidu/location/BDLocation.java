// Stand-in for Baidu's location SDK (GPS and Baidu's location server, which no registry here
// serves): one fix as LocationClient hands it on.
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String addrStr;
    private final int locationWhere;

    BDLocation(double latitude, double longitude, String addrStr, int locationWhere) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
        this.locationWhere = locationWhere;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    /** 1 in China, else 0. */
    public int getLocationWhere() {
        return locationWhere;
    }
}
