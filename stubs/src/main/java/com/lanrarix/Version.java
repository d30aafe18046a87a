/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix;

public class Version {

    public static String getVersion() {
        return "engine stand-in 1.0";
    }
}
