/*
 * Carries the results of ConfigurationService calls back to the browser as one GWT-serializable
 * object, which both saveConfiguration and loadConfiguration return. The server fills only the
 * fields that matter for a given reply through the setters, and the client reads them through the
 * getters. A field that is never set arrives as null, so readers must check each payload before
 * using it. The setters store what they are given without validating or copying it.
 */
package com.lanrarix.webserver.shared;

import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;
import com.lanrarix.webserver.shared.filebrowser.TemplatesAndImages;
import com.lanrarix.webserver.shared.ui.UIConfiguration;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

/**
 * MultiPayloadBean is a 'container' for different payload objects which can be
 * transported with the response to a <code>ConfigurationService</code>
 * RPC call.
 * <p>
 * There is one field for each type of payload.
 */
public class MultiPayloadBean implements IsSerializable {
  /**
   * Configuration being saved or loaded; it stays null unless setConfigBean was called for this
   * reply.
   */
  private ConfigBean configBean;

  private ServerStatusBean statusBean;

  private TemplatesAndImages templatesAndImages;

  /**
   * Holds the caller's list itself rather than a copy, so changes the caller makes to that list
   * after setTemplates also show here.
   */
  private List<FileRepresentative> templates;

  private String versionString;

  private String buildString;

  private String engineVersionString;
  
  private String converterVersionString;

  private String javaVersionString;

  private RenderStatsBean renderStatsBean;

  /**
   * Backs the save response message and is reached only through getSaveResponseMsg and
   * setSaveResponseMsg, so search for those names rather than the field name.
   */
  private String infoString;
  
  /**
   * Dynamic label settings for the user interface, described in UIConfiguration.
   */
  private UIConfiguration uiConfiguration;
  
  private String apiDocsUrl;

  public ConfigBean getConfigBean() {
    return configBean;
  }

  public void setConfigBean(ConfigBean configBean) {
    this.configBean = configBean;
  }

  public ServerStatusBean getStatusBean() {
    return statusBean;
  }

  public void setStatusBean(ServerStatusBean statusBean) {
    this.statusBean = statusBean;
  }

  public TemplatesAndImages getTemplatesAndImages() {
    return templatesAndImages;
  }

  public void setTemplatesAndImages(TemplatesAndImages templatesAndImages) {
    this.templatesAndImages = templatesAndImages;
  }

  public List<FileRepresentative> getTemplates() {
    return templates;
  }

  public void setTemplates(List<FileRepresentative> templates) {
    this.templates = templates;
  }

  public String getVersionString() {
    return versionString;
  }

  public void setVersionString(String versionString) {
    this.versionString = versionString;
  }

  public String getBuildString() {
    return buildString;
  }

  public void setBuildString(String buildString) {
    this.buildString = buildString;
  }

  public String getEngineVersionString() {
    return engineVersionString;
  }

  public void setEngineVersionString(String engineVersionString) {
    this.engineVersionString = engineVersionString;
  }

  public String getConverterVersionString() {
    return converterVersionString;
  }

  public void setConverterVersionString(String converterVersionString) {
    this.converterVersionString = converterVersionString;
  }

  public String getJavaVersionString() {
    return javaVersionString;
  }

  public void setJavaVersionString(String javaVersionString) {
    this.javaVersionString = javaVersionString;
  }

  /**
   * Sets the five version and build fields in one call by passing each argument to its setter in
   * turn; the engineVersion argument goes into engineVersionString. Passing null for any argument
   * clears that field.
   */
  public void setVersionStrings(String versionString, String buildString,
      String engineVersion, String converterVersionString, String javaVersionString) {
    setVersionString(versionString);
    setBuildString(buildString);
    setEngineVersionString(engineVersion);
    setConverterVersionString(converterVersionString);
    setJavaVersionString(javaVersionString);
  }

  public RenderStatsBean getRenderStatsBean() {
    return renderStatsBean;
  }

  public void setRenderStatsBean(RenderStatsBean renderStatsBean) {
    this.renderStatsBean = renderStatsBean;
  }

  public String getSaveResponseMsg() {
    return infoString;
  }

  public void setSaveResponseMsg(String saveResponseMsg) {
    this.infoString = saveResponseMsg;
  }

  public UIConfiguration getUIConfiguration() {
    return uiConfiguration;
  }

  public void setUIConfiguration(UIConfiguration uiConfiguration) {
    this.uiConfiguration = uiConfiguration;
  }
  
  
  /**
   * Stored as given, with no check that the string is well formed.
   */
  public void setApiDocsUrl(String apiDocsUrl) {
    this.apiDocsUrl = apiDocsUrl;
  }
  
  public String getApiDocsUrl() {
    return apiDocsUrl;
  }
}
