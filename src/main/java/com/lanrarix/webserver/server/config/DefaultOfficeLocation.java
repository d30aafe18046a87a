package com.lanrarix.webserver.server.config;

import com.lanrarix.util.PlatformUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Utility that generates the default Office root directory based on standard
 * install and sensible heuristics.
 *
 */
public class DefaultOfficeLocation {

	public static String getDefaultOfficeLocation() {

		// build up a list of candidate paths
		String[] orderedSearchPath = getOfficeSearchPathForPlatform();
		/*
		 * now we have the list of candidates, we use the first one that exists
		 * on the disk
		 */
		for (String path : orderedSearchPath) {
			File f = new File(path);
			if (f.exists()) {
				return path;
			}
		}
		return "";
	}

	private static String[] getOfficeSearchPathForPlatform() {
		String[] versionOptions = new String[] {"OpenOffice.org 3", "openoffice.org3", "libreoffice3.6",
			"libreoffice3.5", "libreoffice3.4", "libreoffice3.3", "LibreOffice 3.6", "LibreOffice 3.5",
			"LibreOffice 3.4", "LibreOffice 3.3", "OpenOffice.org 2.4","OpenOffice.org/Contents",
			"OpenOffice.org.app/Contents", "OpenOffice.org", "OpenOffice.org.app"};

		if (PlatformUtilities.isWindows()) {
			String[] prefixes = new String[]{"c:/Program Files", "c:/Program Files (x86)"};
			return buildPaths(prefixes, versionOptions);
		} else {
			String[] prefixes = new String[]{"/opt", "/Applications", "/apps", "/usr/lib64", "/usr/lib"};
			return buildPaths(prefixes, versionOptions);
		}
	}

	private static String[] buildPaths(String[] prefixes, String[] suffixes)	{
		List<String> pathList = new ArrayList<String> ();
		for (String p : prefixes) {
			for (String v : suffixes) {
				pathList.add(p + "/" + v);
			}
		}
		String[] path = new String[pathList.size()];
		pathList.toArray(path);
		return path;
	}

}
