/*
 * Gathers every server setting as a ConfigString in one list, so the admin console and the server
 * can fill, read and check the whole configuration through one GWT-serializable object. Each field
 * is created through registerIt while the fields are initialised; registerIt names the field by
 * its position and appends it to allFields. validate later walks that list in the same order.
 * Boolean and numeric setters turn their arguments into text first, so every value is stored as a
 * string and each field's nested validator class decides what text is acceptable.
 */
package com.lanrarix.webserver.shared.config;

import com.lanrarix.webserver.shared.StringUtilities;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds configuration for both display on the admin console and for saving the runtime configuration on the server
 * side.
 * 
 */
public class ConfigBean implements IsSerializable
{
    /**
     * Must stay declared above every registerIt call. Field initialisers run top to bottom, and
     * registerIt reads allFields.size() and adds to the list, so declaring it later would leave it
     * null when the first setting is registered.
     */
    private List<ValidatableField> allFields = new ArrayList<ValidatableField>();

    /**
     * Registration order fixes each name: adminPassword becomes field0, adminPasswordAllowBlank
     * field1, accessKey field2 and so on, so inserting a line here renames every setting below it.
     */
    private ConfigString adminPassword = registerIt(new AdminPassword());
    /**
     * Holds the text true or false from its setter and passes validation whatever it contains.
     */
    private ConfigString adminPasswordAllowBlank = registerIt(new NoValidationConfigString());
    private ConfigString accessKey = registerIt(new AccessKey());
    /**
     * License key, office location, templates source and working area are the only settings here
     * that fail validation when null or empty.
     */
    private ConfigString licenseKey = registerIt(new LicenseKey());
    private ConfigString officeLocation = registerIt(new OfficeLocation());
    private ConfigString templatesSource = registerIt(new TemplatesSource());
    private ConfigString workingArea = registerIt(new WorkingArea());
    private ConfigString templateMarkupPrefix = registerIt(new TemplateMarkupPrefix());
    private ConfigString templateMarkupSuffix = registerIt(new TemplateMarkupSuffix());
    private ConfigString customProperties = registerIt(new NoValidationConfigString());
    private ConfigString mailServerHostName = registerIt(new NoValidationConfigString());
    /**
     * Holds text, so a value such as 25a can be stored here and is only rejected when validate
     * runs.
     */
    private ConfigString mailServerHostPort = registerIt(new NumbersOnlyConfigString());
    private ConfigString mailServerUserName = registerIt(new NoValidationConfigString());
    private ConfigString mailServerUserPW = registerIt(new NoValidationConfigString());
    /**
     * A blank value passes; otherwise the trimmed text must match the email pattern below.
     */
    private ConfigString mailServerEmailFromAddr = registerIt(new EmailAddressConfigString());
    private ConfigString mailServiceEnabled = registerIt(new NoValidationConfigString());
    private ConfigString mailServerConnectionTimeout = registerIt(new NumbersOnlyConfigString());
    private ConfigString mailServerUseStartTLS = registerIt(new NoValidationConfigString());
    private ConfigString mailServerUseSSL = registerIt(new NoValidationConfigString());
    private ConfigString mailServerSecurityProtocols = registerIt(new NoValidationConfigString());
    private ConfigString mailServerConnectRetryMaxTimes = registerIt(new NumbersOnlyConfigString());
    private ConfigString mailServerConnectRetryMinWaitMillis = registerIt(new NumbersOnlyConfigString());
    private ConfigString mailServerConnectRetryMaxWaitMillis = registerIt(new NumbersOnlyConfigString());
    private ConfigString mailServerConnectRetryRebuildTransport = registerIt(new NoValidationConfigString());
    private ConfigString mailServerSendRetryMaxTimes = registerIt(new NumbersOnlyConfigString());
    private ConfigString mailServerCustomHeadersAdd = registerIt(new NoValidationConfigString());
    private ConfigString mailServerCustomHeadersName = registerIt(new NoValidationConfigString());
    private ConfigString clientConfigUseDocFormat = registerIt(new NoValidationConfigString());
    private ConfigString allowUNCPaths = registerIt(new NoValidationConfigString());

    /**
     * Returns the live list rather than a copy, so anything a caller adds or removes also changes
     * what validate checks.
     */
    public List<ValidatableField> getAllFields()
    {
        return allFields;
    }

    public ConfigString getAdminPassword()
    {
        return adminPassword;
    }

    public ConfigString getAdminPasswordAllowBlank()
    {
        return adminPasswordAllowBlank;
    }

    public ConfigString getAccessKey()
    {
        return accessKey;
    }

    public ConfigString getLicenseKey()
    {
        return licenseKey;
    }

    public ConfigString getTemplatesSource()
    {
        return templatesSource;
    }

    public ConfigString getWorkingArea()
    {
        return workingArea;
    }

    public ConfigString getTemplateMarkupPrefix()
    {
        return templateMarkupPrefix;
    }
    
    public ConfigString getTemplateMarkupSuffix()
    {
        return templateMarkupSuffix;
    }

    public ConfigString getCustomProperties()
    {
        return customProperties;
    }

    public ConfigString getOfficeLocation()
    {
        return officeLocation;
    }

    public ConfigString getMailServerHostName()
    {
        return mailServerHostName;
    }

    public ConfigString getMailServerHostPort()
    {
        return mailServerHostPort;
    }

    public ConfigString getMailServerUserName()
    {
        return mailServerUserName;
    }

    public ConfigString getMailServerUserPW()
    {
        return mailServerUserPW;
    }

    public ConfigString getMailServerEmailFromAddr()
    {
        return mailServerEmailFromAddr;
    }

    public ConfigString getMailServiceEnabled()
    {
        return mailServiceEnabled;
    }

    public ConfigString getMailServerConnectionTimeout()
    {
        return mailServerConnectionTimeout;
    }


    public ConfigString getMailServerUseStartTLS()
    {
        return mailServerUseStartTLS;
    }

    public ConfigString getMailServerUseSSL()
    {
        return mailServerUseSSL;
    }

    public ConfigString getMailServerSecurityProtocols()
    {
        return mailServerSecurityProtocols;
    }

    public ConfigString getMailServerConnectRetryMaxTimes()
    {
        return mailServerConnectRetryMaxTimes;
    }

    public ConfigString getMailServerConnectRetryMinWaitMillis()
    {
        return mailServerConnectRetryMinWaitMillis;
    }

    public ConfigString getMailServerConnectRetryMaxWaitMillis()
    {
        return mailServerConnectRetryMaxWaitMillis;
    }

    public ConfigString getMailServerConnectRetryRebuildTransport()
    {
        return mailServerConnectRetryRebuildTransport;
    }

    public ConfigString getMailServerSendRetryMaxTimes()
    {
        return mailServerSendRetryMaxTimes;
    }

    public ConfigString getMailServerCustomHeadersAdd()
    {
        return mailServerCustomHeadersAdd;
    }

    public ConfigString getMailServerCustomHeadersName()
    {
        return mailServerCustomHeadersName;
    }

    public ConfigString getClientConfigUseDocFormat()
    {
        return clientConfigUseDocFormat;
    }
    
    public ConfigString getAllowUNCPaths()
    {
        return allowUNCPaths;
    }

    /**
     * Stores the text as given, with no trimming and no check until validate runs.
     */
    public void setAdminPassword(String adminPassword)
    {
        this.adminPassword.setValue(adminPassword);
    }

    public void setAdminPasswordAllowBlank(boolean adminPwAllowBlank)
    {
        // Stores Boolean text, so true becomes "true" and false becomes "false"; every boolean
        // setter in this class uses the same conversion.
        this.adminPasswordAllowBlank.setValue(Boolean.valueOf(adminPwAllowBlank).toString());
    }

    public void setAccessKey(String accessKey)
    {
        this.accessKey.setValue(accessKey);
    }

    public void setLicenseKey(String licenseKey)
    {
        this.licenseKey.setValue(licenseKey);
    }

    public void setOfficeLocation(String officeLocation)
    {
        this.officeLocation.setValue(officeLocation);
    }

    public void setTemplatesSource(String templatesSource)
    {
        this.templatesSource.setValue(templatesSource);
    }

    public void setWorkingArea(String workingArea)
    {
        this.workingArea.setValue(workingArea);
    }

    public void setTemplateMarkupPrefix(String templateMarkupPrefix)
    {
        this.templateMarkupPrefix.setValue(templateMarkupPrefix);
    } 
    
    public void setTemplateMarkupSuffix(String templateMarkupSuffix)
    {
        this.templateMarkupSuffix.setValue(templateMarkupSuffix);
    }

    public void setCustomProperties(String customProperties)
    {
        this.customProperties.setValue(customProperties);
    }

    public void setMailServerHostName(String mailServerHostName)
    {
        this.mailServerHostName.setValue(mailServerHostName);
    }

    public void setMailServerHostPort(String mailServerHostPort)
    {
        this.mailServerHostPort.setValue(mailServerHostPort);
    }

    public void setMailServerUserName(String mailServerUserName)
    {
        this.mailServerUserName.setValue(mailServerUserName);
    }

    public void setMailServerUserPW(String mailServerUserPW)
    {
        this.mailServerUserPW.setValue(mailServerUserPW);
    }

    public void setMailServerEmailFromAddr(String mailEmailFromAddr)
    {
        this.mailServerEmailFromAddr.setValue(mailEmailFromAddr);
    }

    public void setMailServiceEnabled(boolean enabled)
    {
        this.mailServiceEnabled.setValue(Boolean.valueOf(enabled).toString());
    }

    public void setMailServerConnectionTimeout(long timeout)
    {
        // A negative timeout such as -1 is stored as "-1", which NumbersOnlyConfigString then
        // rejects because the minus sign is not a digit. A value of 30000 becomes "30000" and
        // passes.
        this.mailServerConnectionTimeout.setValue(String.valueOf(timeout));
    }

    public void setMailServerUseStartTLS(boolean mailServerUseStartTLS)
    {
        this.mailServerUseStartTLS.setValue(Boolean.valueOf(mailServerUseStartTLS).toString());
    }

    public void setMailServerUseSSL(boolean mailServerUseSSL)
    {
        this.mailServerUseSSL.setValue(Boolean.valueOf(mailServerUseSSL).toString());
    }

    public void setMailSecurityProtocols(String protocols)
    {
        this.mailServerSecurityProtocols.setValue(protocols);
    }

    public void setMailServerConnectRetryMaxTimes(int mailServerConnectRetryMaxTimes)
    {
        // Uses the same conversion as the timeout, so a negative count is stored but later fails
        // validation.
        this.mailServerConnectRetryMaxTimes.setValue(String.valueOf(mailServerConnectRetryMaxTimes));
    }

    public void setMailServerConnectRetryMinWaitMillis(int mailServerConnectRetryMinWaitMillis)
    {
        this.mailServerConnectRetryMinWaitMillis.setValue(String.valueOf(mailServerConnectRetryMinWaitMillis));
    }

    public void setMailServerConnectRetryMaxWaitMillis(int mailServerConnectRetryMaxWaitMillis)
    {
        this.mailServerConnectRetryMaxWaitMillis.setValue(String.valueOf(mailServerConnectRetryMaxWaitMillis));
    }

    public void setMailServerConnectRetryRebuildTransport(boolean mailServerConnectRetryRebuildTransport)
    {
        this.mailServerConnectRetryRebuildTransport
                .setValue(Boolean.valueOf(mailServerConnectRetryRebuildTransport).toString());
    }

    public void setMailServerSendRetryMaxTimes(int mailServerSendRetryMaxTimes)
    {
        this.mailServerSendRetryMaxTimes.setValue(String.valueOf(mailServerSendRetryMaxTimes));
    }

    public void setMailServerCustomHeadersAdd(boolean mailServerCustomHeadersAdd)
    {
        this.mailServerCustomHeadersAdd.setValue(Boolean.valueOf(mailServerCustomHeadersAdd).toString());
    }

    public void setMailServerCustomHeadersName(String mailServerCustomHeadersName)
    {
        this.mailServerCustomHeadersName.setValue(mailServerCustomHeadersName);
    }

    public void setClientConfigUseDocFormat(boolean clientConfigUseDocFormat)
    {
        this.clientConfigUseDocFormat.setValue(Boolean.valueOf(clientConfigUseDocFormat).toString());
    }

    public void setAllowUNCPaths(boolean allowUNCPaths)
    {
        this.allowUNCPaths.setValue(Boolean.valueOf(allowUNCPaths).toString());
    }


    /**
     * Calls the validate method on each registered validatable field, and compiles a list of all of those which throw
     * the exception {@link InvalidFieldException}. If any of these are thrown, an {@link InvalidConfigurationException}
     * is thrown out telling you why it has gone wrong.
     * 
     * @throws InvalidConfigurationException if a field can't be validated.
     */
    public void validate() throws InvalidConfigurationException
    {
        List<InvalidFieldException> invalidFields = new ArrayList<InvalidFieldException>();
        // Every field is checked even after one fails, in registration order, so the resulting
        // exception lists all invalid fields at once rather than only the first.
        for (ValidatableField f : allFields)
        {
            try
            {
                // Only InvalidFieldException is caught here, so any other exception thrown by a
                // field stops the loop and propagates to the caller.
                f.validate();
            }
            catch (InvalidFieldException e)
            {
                invalidFields.add(e);
            }
        }

        // With no failures, including when the list is empty, the method returns normally.
        if (!invalidFields.isEmpty())
        {
            throw new InvalidConfigurationException(invalidFields);
        }
    }

    /**
     * Returns the same object it was given, so each field declaration can register and assign in
     * one expression.
     */
    private ConfigString registerIt(ConfigString toRegister)
    {
        // The name comes from the list size before the field is added, so the first registered
        // field gets field0 and the numbers run without gaps.
        toRegister.name = "field" + allFields.size();
        register(toRegister);
        return toRegister;
    }

    /**
     * Adds a {@link ValidatableField} to the list of items to validate.
     * 
     * @param newField - the new field to be added to this object.
     * @return the new field that has been added to this object.
     */
    private ValidatableField register(ValidatableField newField)
    {
        // Appends without checking for duplicates, so a field registered twice would be validated,
        // and reported, twice.
        allFields.add(newField);
        return newField;
    }


    // --------------------------------------------------------------------------
    // FIELD HOLDER CLASSES
    // --------------------------------------------------------------------------

    public static class AdminPassword extends ConfigString implements FieldValidator
    {
        @Override
        public void validate() throws InvalidFieldException
        {
        }
    }

    public static class AccessKey extends ConfigString implements FieldValidator
    {
        @Override
        public void validate() throws InvalidFieldException
        {
        }
    }

    public static class LicenseKey extends ConfigString implements FieldValidator
    {
        @Override
        public void validate() throws InvalidFieldException
        {
            // Null and the empty string fail, but whitespace such as a single space passes because
            // the value is not trimmed here.
            if (value == null || value.isEmpty())
            {
                throw new InvalidFieldException(this, "Must be specified");
            }
        }
    }

    public static class OfficeLocation extends ConfigString implements FieldValidator
    {
        @Override
        public void validate() throws InvalidFieldException
        {
            if (value == null || value.isEmpty())
            {
                // Every mandatory field uses the same message, so the field passed as this is what
                // identifies which setting failed.
                throw new InvalidFieldException(this, "Must be specified");
            }
        }
    }

    /**
     * A string that must always be set.
     */
    public static class TemplatesSource extends ConfigString implements FieldValidator
    {
        @Override
        public void validate() throws InvalidFieldException
        {
            if (value == null || value.isEmpty())
            {
                throw new InvalidFieldException(this, "Must be specified");
            }
        }
    }

    /**
     * A string that must always be set.
     */
    public static class WorkingArea extends ConfigString implements FieldValidator
    {
        @Override
        public void validate() throws InvalidFieldException
        {
            if (value == null || value.isEmpty())
            {
                throw new InvalidFieldException(this, "Must be specified");
            }
        }
    }

    /**
     * non-mandatory strings. If one is specified it must be two or more characters.
     */
    public static class TemplateMarkupPrefix extends ConfigString implements FieldValidator
    {
        @Override
        public void validate() throws InvalidFieldException
        {
            // Trimming first means null, empty and all-space values pass as unset. Values "x" and
            // " x " fail because their trimmed length is 1, while "[[" passes, and there is no
            // upper limit.
            if (value != null && !value.trim().isEmpty() && value.trim().length() < 2)
            {
                throw new InvalidFieldException(this, "Must be at least 2 characters");
            }
        }
    }

    /**
     * non-mandatory strings. If one is specified it must be two or more characters.
     */
    public static class TemplateMarkupSuffix extends ConfigString implements FieldValidator
    {
        @Override
        public void validate() throws InvalidFieldException
        {
            // Applies the same rule as the prefix, checked on its own; the prefix and suffix are
            // never compared with each other.
            if (value != null && !value.trim().isEmpty() && value.trim().length() < 2)
            {
                throw new InvalidFieldException(this, "Must be at least 2 characters");
            }
        }
    }    

    /**
     * values that will always be OK
     */
    public static class NoValidationConfigString extends ConfigString implements FieldValidator
    {
        /**
         * Accepts every value, including null, and is shared by all settings that need no check.
         */
        @Override
        public void validate() throws InvalidFieldException
        {
        }
    }

    /**
     * Numbers only. May be blank. Surrounding whitespace is ignored when checking.
     */
    public static class NumbersOnlyConfigString extends ConfigString implements FieldValidator
    {
        /**
         * Anchored at both ends, and * lets the empty string match. After trimming, "8080" and "
         * " pass, while "80 80", "2.5" and "-1" fail.
         */
        private static RegExp NUMBERS_ONLY = RegExp.compile("^[0-9]*$");

        @Override
        public void validate() throws InvalidFieldException
        {
            // The value is trimmed only for the pattern test, so " 25 " passes but stays stored
            // with its spaces.
            if (!StringUtilities.isEmpty(value) && !NUMBERS_ONLY.test(value.trim()))
            {
                throw new InvalidFieldException(this, "Only whole-number values are allowed");
            }
        }
    }

    /**
     * A field that can accept an email address, or be left blank.
     */
    public static class EmailAddressConfigString extends ConfigString implements FieldValidator
    {
        /**
         * The pattern is anchored, so the whole trimmed value must be the address. The part after
         * @ must end in a dot and at least 2 characters from the range A-z.
         */
        private static RegExp VALID_EMAIL_PATTERN = RegExp.compile("^[A-z0-9._%-]+@[A-z0-9.-]+\\.[A-z]{2,}$");

        @Override
        public void validate() throws InvalidFieldException
        {
            if (!StringUtilities.isEmpty(value) && !VALID_EMAIL_PATTERN.test(value.trim()))
            {
                throw new InvalidFieldException(this, "This does not appear to be a valid email address.");
            }
        }
    }

}
