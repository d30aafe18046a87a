package com.lanrarix.webserver.shared.config;

/**
 * A text setting of ConfigBean that validates itself. The name is the field's place in its bean, so
 * the holder of the same field carries the same name in every bean, on the client and the server.
 */
public abstract class ConfigString implements ValidatableField {
    protected String value;
    String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }
}
