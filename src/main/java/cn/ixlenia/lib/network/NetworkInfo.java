/*
 * Network kinds, each with a stat name, a number equal to its ordinal, and a push environment
 * string.
 */
package cn.ixlenia.lib.network;

/**
 * The kind of network the device is on. The ordinal travels between processes
 * (NETWORK_STATE_CHANGED), so the order is fixed.
 */
public enum NetworkInfo {
    UNAVAILABLE("unavailable", 0, "none"),
    WIFI("wifi", 1, "wifi"),
    NET_2G("2g", 2, "2g"),
    NET_3G("3g", 3, "3g"),
    NET_4G("4g", 4, "4g");

    /**
     * This private field leaves Enum.name() untouched: name() still returns the constant, such as
     * NET_2G, while getName returns the short form, such as 2g.
     */
    private final String name;
    private final int value;
    private final String netEnv;

    NetworkInfo(String name, int value, String netEnv) {
        this.name = name;
        this.value = value;
        this.netEnv = netEnv;
    }

    /** Short name used in stat lines. */
    public String getName() {
        return name;
    }

    /** Numeric value sent to the web pages as "network_type". */
    public int getValue() {
        return value;
    }

    /** Network environment sent to the push server as "netenv". */
    public String getNetEnv() {
        return netEnv;
    }
}
