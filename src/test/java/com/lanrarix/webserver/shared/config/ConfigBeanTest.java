/*
 * Checks ConfigBean.validate. It must throw one InvalidConfigurationException listing every
 * failing field with its message, in a fixed order, and it must pass once the fields are
 * corrected. valid() builds a bean that passes, and most tests break one rule at a time from it.
 * The last test checks that a field's name is the same in every bean and unique within one.
 */
package com.lanrarix.webserver.shared.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigBeanTest {

    /**
     * Sets the four fields the first test shows are required; leaving any of the first three unset
     * makes validate fail.
     */
    private static ConfigBean valid() {
        ConfigBean bean = new ConfigBean();
        bean.setLicenseKey("key");
        bean.setOfficeLocation("/usr/lib/libreoffice");
        bean.setTemplatesSource("/templates");
        bean.setWorkingArea("/work");
        return bean;
    }

    /** The names of the invalid fields, each with its message. */
    private static List<String> invalids(ConfigBean bean) {
        // assertThrows fails the test if validate passes. The entries read "field name:message" in
        // the order getInvalids returns them, so each expected list also fixes that order.
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, bean::validate);
        List<String> found = new ArrayList<String>();
        for (InvalidFieldException ife : e.getInvalids()) {
            found.add(ife.getField().getName() + ":" + ife.getMessage());
        }
        return found;
    }

    @Test
    void requiredFieldsMustBeSpecified() throws Exception {
        ConfigBean bean = new ConfigBean();
        // Because this value passes, only the three fields left unset are expected, in the order
        // listed below.
        bean.setWorkingArea("  "); // whitespace only is not empty
        List<String> expected = new ArrayList<String>();
        for (ConfigString f : new ConfigString[] {bean.getLicenseKey(), bean.getOfficeLocation(), bean.getTemplatesSource()}) {
            expected.add(f.getName() + ":Must be specified");
        }
        assertEquals(expected, invalids(bean));
        valid().validate();
    }

    @Test
    void markupPrefixAndSuffixNeedTwoCharacters() throws Exception {
        ConfigBean bean = valid();
        // " a " has three characters yet fails, while "  " passes below, so the length is counted
        // after trimming and a value that trims to nothing is accepted.
        bean.setTemplateMarkupPrefix(" a ");
        bean.setTemplateMarkupSuffix("}");
        assertEquals(List.of(bean.getTemplateMarkupPrefix().getName() + ":Must be at least 2 characters",
                bean.getTemplateMarkupSuffix().getName() + ":Must be at least 2 characters"), invalids(bean));
        bean.setTemplateMarkupPrefix("{{");
        bean.setTemplateMarkupSuffix("  ");
        bean.validate();
    }

    @Test
    void numbersOnlyAndEmailAddress() throws Exception {
        ConfigBean bean = valid();
        bean.setMailServerHostPort("25a");
        // A negative timeout fails with the same whole-number message as "25a". The expected list
        // puts the from-address before the timeout, so the order is not the order of the setters.
        bean.setMailServerConnectionTimeout(-5);
        bean.setMailServerEmailFromAddr("not an address");
        assertEquals(List.of(bean.getMailServerHostPort().getName() + ":Only whole-number values are allowed",
                bean.getMailServerEmailFromAddr().getName() + ":This does not appear to be a valid email address.",
                bean.getMailServerConnectionTimeout().getName() + ":Only whole-number values are allowed"),
                invalids(bean));
        // " 25 " passes, so surrounding spaces are ignored by the number check.
        bean.setMailServerHostPort(" 25 ");
        bean.setMailServerConnectionTimeout(30000);
        bean.setMailServerEmailFromAddr("server@example.com");
        bean.validate();
    }

    @Test
    void aFieldHasTheSameNameInEveryBeanAndItsOwn() {
        ConfigBean built = new ConfigBean();
        ConfigBean sent = new ConfigBean();
        // Two separately built beans give the same name for the same field, so names do not depend
        // on the instance.
        assertEquals(built.getMailServerHostName().getName(), sent.getMailServerHostName().getName());
        assertNotEquals(built.getMailServerHostName().getName(), built.getMailServerUserName().getName());
        // When the count of distinct names equals the field count, no two fields of one bean share
        // a name.
        assertEquals(built.getAllFields().size(),
                built.getAllFields().stream().map(ValidatableField::getName).distinct().count());
    }
}
