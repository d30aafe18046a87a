package com.lanrarix.webserver.shared.config;

import com.lanrarix.webserver.shared.StringUtilities;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * NB: Fields order is important - it sets the order of getAllFields().
 *
 */
public class ConfigBean implements IsSerializable
{
  /**
   * Must stay above the field declarations below. Java runs field initialisers in text order and
   * each registerIt call adds to this list, so declaring it lower would make registerIt hit a null
   * list.
   */
  private List<ValidatableField> allFields = new ArrayList<ValidatableField>();

  /**
   * The order of these declarations is the order of getAllFields() and of validation. A new field
   * is only validated if it is created through registerIt.
   */
  private ConfigString adminPassword = registerIt(new AdminPassword());
  private ConfigString accessKey = registerIt(new AccessKey());
  private ConfigString licenseKey = registerIt(new LicenseKey());
  private ConfigString officeLocation = registerIt(new OfficeLocation());
  private ConfigString templatesSource = registerIt(new TemplatesSource());
  private ConfigString workingArea = registerIt(new WorkingArea());
  private ConfigString templateMarkupPrefix = registerIt(new TemplateMarkupPrefix());
  private ConfigString templateMarkupSuffix = registerIt(new TemplateMarkupSuffix());
  private ConfigString customProperties = registerIt(new NoValidationConfigString());

  // Mail Server Properties
  private ConfigString mailServerHostName = registerIt(new NoValidationConfigString());
  private ConfigString mailServerHostPort = registerIt(new NumbersOnlyConfigString());
  private ConfigString mailServerUserName = registerIt(new NoValidationConfigString());
  private ConfigString mailServerUserPW = registerIt(new NoValidationConfigString());
  private ConfigString mailServerEmailFromAddr = registerIt(new EmailAddressConfigString());
  private ConfigString mailServiceEnabled = registerIt(new NoValidationConfigString());
  private ConfigString mailServerConnectionTimeout = registerIt(new NumbersOnlyConfigString());

  /**
   * Returns the live list, not a copy. Adding or removing entries changes what validate() checks.
   */
  public List<ValidatableField> getAllFields()
  {
    return allFields;
  }

  public ConfigString getAdminPassword()
  {
    return adminPassword;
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


  public void setAdminPassword(String adminPassword)
  {
    this.adminPassword.setValue(adminPassword);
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

  /**
   * Stored as the text "true" or "false". The field itself does no validation.
   */
  public void setMailServiceEnabled(boolean enabled)
  {
    this.mailServiceEnabled.setValue(Boolean.valueOf(enabled).toString());
  }

  /**
   * Stored as decimal text, so 30000 becomes "30000". A negative timeout gives "-30000", which
   * NumbersOnlyConfigString then rejects.
   */
  public void setMailServerConnectionTimeout(long timeout)
  {
    this.mailServerConnectionTimeout.setValue(String.valueOf(timeout));
  }

  /**
   * Validates the whole config tree and throws an invalid config exception
   * if validation fails.
   * @throws InvalidConfigurationException if validation fails.
   */
  public void validate() throws InvalidConfigurationException
  {
    // Collects every failure rather than stopping at the first, so the exception lists all invalid
    // fields in registration order.
    List<InvalidFieldException> invalidFields = new ArrayList<InvalidFieldException>();
    for( ValidatableField f : allFields )
    {
      try
      {
        f.validate();
      }
      catch (InvalidFieldException e)
      {
        invalidFields.add(e);
      }
    }
    // Throws only when at least one field failed. An empty list means every registered field
    // passed.
    if (invalidFields.isEmpty() == false)
    {
      throw new InvalidConfigurationException(invalidFields);
    }
  }

  /**
   * Typed wrapper around register, so the field initialisers keep the ConfigString type.
   */
  private ConfigString registerIt(ConfigString toRegister)
  {
    register(toRegister);
    return toRegister;
  }

  private ValidatableField register(ValidatableField newField)
  {
    allFields.add(newField);
    return newField;
  }


  /**
   * GWT default constructor requirement
   */
  public ConfigBean()
  {
  }

  public static class AdminPassword extends ConfigString implements FieldValidator
  {
    /**
     * GWT default constructor requirement
     */
    public AdminPassword()
    {
    }

    /**
     * Always passes, so a null or empty password is accepted.
     */
    @Override
    public void validate() throws InvalidFieldException
    {
      return; // empty passwords permitted
    }
  }

  public static class AccessKey extends ConfigString implements FieldValidator
  {
    @Override
    public void validate() throws InvalidFieldException
    {
      return; // no validation required, empty is okay
    }
  }

  public static class LicenseKey extends ConfigString implements FieldValidator
  {
    @Override
    public void validate() throws InvalidFieldException
    {
      // Null and empty both fail. A whitespace-only value such as " " passes, because the value is
      // not trimmed here.
      if( value == null || value.isEmpty() )
      {
        throw new InvalidFieldException(this,"Must be specified");
      }
    }
  }

  public static class OfficeLocation extends ConfigString implements FieldValidator
  {
    @Override
    public void validate() throws InvalidFieldException
    {
      if( value == null || value.isEmpty() )
      {
        throw new InvalidFieldException(this,"Must be specified");
      }
    }
  }

  public static class TemplatesSource extends ConfigString implements FieldValidator
  {
    @Override
    public void validate() throws InvalidFieldException
    {
      if( value == null || value.isEmpty() )
      {
        throw new InvalidFieldException(this,"Must be specified");
      }
    }
  }

  public static class WorkingArea extends ConfigString implements FieldValidator
  {
    @Override
    public void validate() throws InvalidFieldException
    {
      if( value == null || value.isEmpty() )
      {
        throw new InvalidFieldException(this,"Must be specified");
      }
    }
  }

  /**
   * A blank value (null, empty or whitespace-only) is accepted. Otherwise the trimmed text needs
   * at least 2 characters, so "<<" passes and " <" fails.
   */
  public static class TemplateMarkupPrefix extends ConfigString implements FieldValidator
  {
    @Override
    public void validate() throws InvalidFieldException
    {
      if( value != null && (value.trim().isEmpty() == false) )
      {
        if( value.trim().length() < 2 )
        {
          throw new InvalidFieldException(this,"Must be at least 2 characters");
        }
      }
    }
  }

  /**
   * Same rule as TemplateMarkupPrefix: blank is allowed, otherwise at least 2 characters after
   * trimming.
   */
  public static class TemplateMarkupSuffix extends ConfigString implements FieldValidator
  {
    @Override
    public void validate() throws InvalidFieldException
    {
      if( value != null && (value.trim().isEmpty() == false) )
      {
        if( value.trim().length() < 2 )
        {
          throw new InvalidFieldException(this,"Must be at least 2 characters");
        }
      }
    }
  }

  public static class NoValidationConfigString extends ConfigString implements FieldValidator
  {
    @Override
    public void validate() throws InvalidFieldException
    {
      // Always valid
    }
  }

  public static class NumbersOnlyConfigString extends ConfigString implements FieldValidator
  {
    /**
     * The * allows an empty match, so a value that is only whitespace passes once trimmed.
     */
    private static RegExp NUMBERS_ONLY = RegExp.compile("^[0-9]*$");

    @Override
    public void validate() throws InvalidFieldException
    {
      // Empty values are accepted, which keeps the field optional. The digit check runs on the
      // trimmed value, so " 25 " passes while "25.0" and "-1" fail.
      if( !StringUtilities.isEmpty(value))
      {
        if( !NUMBERS_ONLY.test( value.trim() ))
        {
          throw new InvalidFieldException(this,"Only whole-number values are allowed");
        }
      }
    }
  }
  
  public static class EmailAddressConfigString extends ConfigString implements FieldValidator
  {
      private static RegExp VALID_EMAIL_PATTERN = 
          RegExp.compile("\\b[A-z0-9._%-]+@[A-z0-9.-]+\\.[A-z]{2,4}\\b");

      @Override
      public void validate() throws InvalidFieldException
      {
          // An empty value is accepted. The address check runs only when something has been
          // entered.
          if( !StringUtilities.isEmpty(value))
          {
              if( !VALID_EMAIL_PATTERN.test( value.trim()))
              {
                  throw new InvalidFieldException(this,
                          "This does not appear to be a valid email address.");
              }
          }
      }
  }
}
