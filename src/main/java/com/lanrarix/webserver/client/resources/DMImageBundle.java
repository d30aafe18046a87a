package com.lanrarix.webserver.client.resources;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ClientBundle.Source;
import com.google.gwt.resources.client.ImageResource;

/**
 * Acts as a holder for any irregular image resources provided by this web application.
 */
public interface DMImageBundle extends ClientBundle {
	@Source("icons/reload.png")
	ImageResource reloadImage();
	
	@Source("icons/createData.png")
	ImageResource createData();
}
