package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * running and errorMessage are independent. Unlike RenderResultBean, setting an error here does
 * not change running.
 */
public class ServerStatusBean implements IsSerializable
{
  private boolean running;
  private String errorMessage;
  private String renderUrl;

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
}
