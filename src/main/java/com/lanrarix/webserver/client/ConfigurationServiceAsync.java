/*
 * Gives the callback form of ConfigurationService that GWT RPC proxies implement: each method
 * takes the same arguments plus an AsyncCallback, returns at once, and later hands the result to
 * onSuccess or any error to onFailure.
 */
package com.lanrarix.webserver.client;

import com.lanrarix.webserver.shared.MultiPayloadBean;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.shared.ServerException;
import com.lanrarix.webserver.shared.TemplateSampleDataPayload;
import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * The async counterpart of <code>ConfigurationService</code>.
 */
public interface ConfigurationServiceAsync {
	/**
	 * Server-side failures, including InvalidConfigurationException, arrive through
	 * callback.onFailure rather than being thrown from this call.
	 */
	void saveConfiguration(ConfigBean config, AsyncCallback<String> callback) throws IllegalArgumentException, InvalidConfigurationException;
	
	void loadConfiguration(AsyncCallback<MultiPayloadBean> callback);
	
	void restartServer(AsyncCallback<MultiPayloadBean> callback);
	
	void getTemplates(AsyncCallback<List<FileRepresentative>> callback) throws ServerException;
	
	/**
	 * A void service method maps to AsyncCallback<Void>, whose onSuccess receives null.
	 */
	void viewTemplate(String templatePath, AsyncCallback<Void> callback) throws ServerException;
	
	void createSampleData(String templatePath, String templateFullPath, boolean dataFromTemplate, AsyncCallback<TemplateSampleDataPayload> callback);
	
	void render(String baseUrl, String templatePath, List<String> formats, String data, AsyncCallback<RenderResultBean> callback);
}
