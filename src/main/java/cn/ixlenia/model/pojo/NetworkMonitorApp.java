/*
 * Holds one app's traffic counts, over wifi and over mobile data (the gprs field), for the period
 * from startTime to endTime. The constructor stores each value unchanged.
 */
package cn.ixlenia.model.pojo;

/**
 * Traffic of one app over wifi and mobile data between startTime and endTime.
 */
public class NetworkMonitorApp {

    public String packageName;
    public long wifi;
    public long gprs;
    public long startTime;
    public long endTime;

    public NetworkMonitorApp(String packageName, long wifi, long gprs, long startTime, long endTime) {
        this.packageName = packageName;
        this.wifi = wifi;
        this.gprs = gprs;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
