/*
 * Checked exception that pairs one ValidatableField with a message, marked IsSerializable so GWT
 * RPC can carry it.
 */
package com.lanrarix.webserver.shared.config;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class InvalidFieldException extends Exception implements IsSerializable{
	private ValidatableField field;
	private String message;

	public InvalidFieldException() {
		super();
	}

	public InvalidFieldException(ValidatableField field, String message) {
		super();
		this.field = field;
		this.message = message;
	}

	public ValidatableField getField() {
		return field;
	}
	
	/**
	 * Returns this class's own message field, because both constructors call super() with no
	 * arguments and leave the inherited message null.
	 */
	@Override
	public String getMessage() {
		return message;
	}

	public void setField(ValidatableField field) {
		this.field = field;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
