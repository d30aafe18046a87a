package com.lanrarix.webserver.shared;

import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

/**
 * Contains all of the responses that might ever be returned by one of the service calls.
 */
public class MultiPayloadBean implements IsSerializable
{
  /**
   * Nothing is set by default, so any part the sender leaves unset arrives as null. Callers must
   * check each getter before using it.
   */
  private String versionString;
  private ServerStatusBean statusBean;
  private ConfigBean configBean;
  private List<FileRepresentative> templates;
  private RenderStatsBean renderStatsBean;
  
  public ConfigBean getConfigBean()
  {
    return configBean;
  }
  
  public void setConfigBean(ConfigBean configBean)
  {
    this.configBean = configBean;
  }
  
  public ServerStatusBean getStatusBean()
  {
    return statusBean;
  }
  
  public void setStatusBean(ServerStatusBean statusBean)
  {
    this.statusBean = statusBean;
  }
  
  /**
   * The list reference is stored and returned as is, not copied, so a change made through either
   * side shows in the bean.
   */
  public List<FileRepresentative> getTemplates()
  {
    return templates;
  }
  
  public void setTemplates(List<FileRepresentative> templates)
  {
    this.templates = templates;
  }
  
  public String getVersionString()
  {
    return versionString;
  }
  
  public void setVersionString(String versionString)
  {
    this.versionString = versionString;
  }
  
  public RenderStatsBean getRenderStatsBean()
  {
    return renderStatsBean;
  }
  
  public void setRenderStatsBean(RenderStatsBean renderStatsBean)
  {
    this.renderStatsBean = renderStatsBean;
  }
}
