// Stand-in for Baidu's location SDK (no registry here serves it): the listener of LocationClient.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
