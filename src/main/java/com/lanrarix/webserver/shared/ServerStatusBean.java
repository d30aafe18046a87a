/*
 * Carries the server's status to the admin console as a GWT-serializable bean. It records whether
 * the server is running, an error message, the render URL, and flags for the mail system, a remote
 * template store and desktop support. Each member is a plain field with its own getter and setter,
 * so no setter changes another field, and unset fields keep the Java defaults of false and null.
 */
package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Communicates server configuration properties to the admin console
 * 
 */
public class ServerStatusBean implements IsSerializable
{
    private boolean running;
    /**
     * Independent of running; nothing here clears it when running is set to true.
     */
    private String errorMessage;
    private String renderUrl;
    private boolean mailSystemOperational;
    private boolean usingRemoteTemplateStore;
    private boolean isDesktopSupported;

    public boolean isRunning()
    {
        return running;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getRenderUrl()
    {
        return renderUrl;
    }

    public void setRenderUrl(String renderUrl)
    {
        this.renderUrl = renderUrl;
    }

    public boolean isMailSystemOperational()
    {
        return mailSystemOperational;
    }

    public void setMailSystemOperational(boolean mailSystemOperational)
    {
        this.mailSystemOperational = mailSystemOperational;
    }

    public boolean isUsingRemoteTemplateStore()
    {
        return usingRemoteTemplateStore;
    }

    public void setUsingRemoteTemplateStore(boolean usingRemoteTemplateStore)
    {
        this.usingRemoteTemplateStore = usingRemoteTemplateStore;
    }

    /**
     * Whether the desktop of the server is available to the application.
     */
    public boolean isDesktopSupported()
    {
        return isDesktopSupported;
    }

    public void setDesktopSupported(boolean isDesktopSupported)
    {
        this.isDesktopSupported = isDesktopSupported;
    }
}
