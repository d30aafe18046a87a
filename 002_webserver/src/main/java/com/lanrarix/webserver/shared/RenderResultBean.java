package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Whichever of setPickupFile or setErrorMessage runs last decides succeeded. The other field keeps
 * whatever value it had.
 */
public class RenderResultBean implements IsSerializable
{
  private boolean succeeded;
  private long renderTimeMillis;
  private long renderSizeBytes;
  private String pickupFile;
  private String errorMessage;

  public boolean isSucceeded()
  {
    return succeeded;
  }
  
  public void setSucceeded(boolean succeeded)
  {
    this.succeeded = succeeded;
  }
  
  public long getRenderTimeMillis()
  {
    return renderTimeMillis;
  }

  
  public void setRenderTimeMillis(long renderTimeMillis)
  {
    this.renderTimeMillis = renderTimeMillis;
  }

  
  public long getRenderSizeBytes()
  {
    return renderSizeBytes;
  }

  
  public void setRenderSizeBytes(long renderSizeBytes)
  {
    this.renderSizeBytes = renderSizeBytes;
  }

  
  public String getPickupFile()
  {
    return pickupFile;
  }
  
  
  /**
   * Also marks the result as succeeded, but leaves any earlier errorMessage in place.
   */
  public void setPickupFile(String pickupFile)
  {
    this.succeeded = true;
    this.pickupFile = pickupFile;
  }

  
  public String getErrorMessage()
  {
    return errorMessage;
  }
  
  
  /**
   * Always marks the result as failed. Returns this so a failed result can be built and returned
   * in one expression.
   */
  public RenderResultBean setErrorMessage(String errorMessage)
  {
    this.succeeded = false;
    this.errorMessage = errorMessage;
    return this;
  }
}
