/*
 * Checked exception that carries a list of per-field validation failures; the no-argument
 * constructor leaves that list null until setInvalids is called.
 */
package com.lanrarix.webserver.shared.config;

import java.util.List;

@SuppressWarnings("serial")
public class InvalidConfigurationException extends Exception {
	private List<InvalidFieldException> invalids;

	public InvalidConfigurationException() {
		super();
	}

	public InvalidConfigurationException(List<InvalidFieldException> invalids) {
		super();
		this.invalids = invalids;
	}

	public List<InvalidFieldException> getInvalids() {
		return invalids;
	}

	public void setInvalids(List<InvalidFieldException> invalids) {
		this.invalids = invalids;
	}
}
