/*
 * Joins the fixed version and build numbers with the core Version string, as in "1.2_5149 (core
 * version)".
 */
package com.lanrarix.webserver.server;

import com.lanrarix.Version;

public class VersionWebServerDownload {

    private static final String VERSION = "1.2";
    private static final String BUILD = "5149";
    
    public static String getVersion() {
        return VERSION + "_" + BUILD + " (" + Version.getVersion() + ")";
    }

}
