/*
 * Declares the synchronous GWT RPC contract for configuration, template listing, sample data and
 * rendering calls, served at the path configure relative to the module base URL. Client code
 * reaches it through ConfigurationServiceAsync, whose methods must mirror these one to one with an
 * extra AsyncCallback, so any signature change here must be made there too.
 */
package com.lanrarix.webserver.client;

import com.lanrarix.webserver.shared.MultiPayloadBean;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.shared.ServerException;
import com.lanrarix.webserver.shared.TemplateSampleDataPayload;
import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("configure")
public interface ConfigurationService extends RemoteService {
	/**
	 * Checked exceptions declared here are serialized back to the client and surface in the
	 * callback's onFailure.
	 */
	String saveConfiguration(ConfigBean config) throws IllegalArgumentException, InvalidConfigurationException;
	
	MultiPayloadBean loadConfiguration();
	
	MultiPayloadBean restartServer();
	
	List<FileRepresentative> getTemplates() throws ServerException;
	
	void viewTemplate(String templatePath) throws ServerException;
	
	TemplateSampleDataPayload createSampleData(String templatePath, String templateFullPath, boolean dataFromTemplate);
	
	RenderResultBean render(String baseUrl, String templatePath, List<String> formats, String data);
}
