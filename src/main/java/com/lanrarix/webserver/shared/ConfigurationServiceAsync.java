package com.lanrarix.webserver.shared;

import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.filebrowser.TemplatesAndImages;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * The async counterpart of <code>ConfigurationService</code>.
 */
public interface ConfigurationServiceAsync {
  /**
   * Save the configuration and optionally reload the configuration.
   * 
   * @param doReload - reload components from the new configuration
   * @param config - the ConfigBean containing the configuration to save.
   * @param callback - receives a MultiPayloadBean and a message about what was
   *          saved.
   * @throws IllegalArgumentException - if a Configuration data item is not
   *           acceptable
   * @throws InvalidConfigurationException if there is any other reason why it
   *           can't be saved
   */
  void saveConfiguration(boolean doReload, ConfigBean config,
      AsyncCallback<MultiPayloadBean> callback) throws IllegalArgumentException,
      InvalidConfigurationException;

  /**
   * Results arrive later on callback.onSuccess. A failed call, including a declared exception,
   * goes to callback.onFailure rather than being thrown here.
   */
  public void loadConfiguration(AsyncCallback<MultiPayloadBean> callback);

  public void getTemplatesAndImages(AsyncCallback<TemplatesAndImages> callback)
      throws ServerException;

  /**
   * A Void callback gets null in onSuccess, which only signals that the call completed.
   */
  public void viewTemplate(String template, AsyncCallback<Void> callback)
      throws ServerException;

  public void createSampleData(String baseurl, String template,
      boolean showImagePlacement, String format,
      AsyncCallback<TemplateSampleDataPayload> callback);

  /**
   * Argument order mirrors ConfigurationService.render. Five arguments are Strings, so swapping
   * any of them still compiles but sends values to the wrong parameter.
   */
  public void render(String dataSetName, String uid, List<String> formatList,
      String outputNameFormat, String urlPrefix, String apiCallFormat, boolean asOverlay,
      AsyncCallback<RenderResultBean> renderAsyncCallback);

}
