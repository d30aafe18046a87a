package com.lanrarix.webserver.shared;

import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.filebrowser.TemplatesAndImages;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.google.gwt.user.client.rpc.XsrfProtectedService;

import java.util.List;

/**
 * The client-side stub interface for the 'ConfigurationService'.
 */
@RemoteServiceRelativePath("configure")
public interface ConfigurationService extends XsrfProtectedService {
  /**
   * Save the configuration and optionally reload the configuration.
   * 
   * @param doReload - reload components from the new configuration
   * @param config - the ConfigBean containing the configuration to save.
   * @return a MultiPayloadBean and a message about what was saved.
   * @throws IllegalArgumentException - if a Configuration data item is not
   *           acceptable
   * @throws InvalidConfigurationException if there is a problem with the given
   *           configuration
   */
  public MultiPayloadBean saveConfiguration(boolean doReload, ConfigBean config)
      throws IllegalArgumentException, InvalidConfigurationException;

  /**
   * GWT RPC needs a matching method in ConfigurationServiceAsync for each method here. It must
   * have the same parameters plus a trailing AsyncCallback, or GWT compilation fails.
   */
  public MultiPayloadBean loadConfiguration();

  public TemplatesAndImages getTemplatesAndImages() throws ServerException;

  public void viewTemplate(String fileName) throws ServerException;

  public TemplateSampleDataPayload createSampleData(String baseurl, String template,
      boolean showImagePlacement, String format);

  /**
   * The async render must list these parameters in the same order. Five of them are Strings, so a
   * reordering there still type-checks.
   */
  public RenderResultBean render(String dataSetName, String uid, List<String> formatList,
      String outputNameFormat, String urlPrefix, String apiCallFormat, boolean asOverlay);
}
