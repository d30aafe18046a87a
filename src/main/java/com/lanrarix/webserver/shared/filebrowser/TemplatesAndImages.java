/*
 * Serializable container that returns template files, image files and a stored-PDF flag together
 * in one GWT RPC object; the lists stay null and the flag false until their setters are called.
 */
package com.lanrarix.webserver.shared.filebrowser;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

@SuppressWarnings("serial")
public class TemplatesAndImages implements IsSerializable{
	private List<FileRepresentative> templates;
	private List<FileRepresentative> images;
	private boolean storedPdfEnabled;

	public List<FileRepresentative> getTemplates() {
		return templates;
	}

	public void setTemplates(List<FileRepresentative> templates) {
		this.templates = templates;
	}

	public List<FileRepresentative> getImages() {
		return images;
	}

	public void setImages(List<FileRepresentative> images) {
		this.images = images;
	}

	public boolean isStoredPdfEnabled() {
		return storedPdfEnabled;
	}

	public void setStoredPdfEnabled(boolean storedPdfEnabled) {
		this.storedPdfEnabled = storedPdfEnabled;
	}
	
}
