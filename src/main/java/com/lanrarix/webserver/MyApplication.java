/*
 * Prints STARTING to standard output each time an instance is constructed.
 */
package com.lanrarix.webserver;

public class MyApplication {
	
	public MyApplication() {
		super();
		System.out.println("STARTING");
	}
}
