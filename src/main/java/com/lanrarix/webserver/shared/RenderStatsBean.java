/*
 * Holds render time and render size as strings in a GWT-serializable bean with only plain
 * accessors. The empty constructor keeps it constructible for serialisation.
 */
package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class RenderStatsBean implements IsSerializable
{

    private String renderTime;
    private String renderSize;

    public RenderStatsBean()
    {

    }

    public String getRenderTime()
    {
        return renderTime;
    }

    public void setRenderTime(String renderTime)
    {
        this.renderTime = renderTime;
    }

    public String getRenderSize()
    {
        return renderSize;
    }

    public void setRenderSize(String renderSize)
    {
        this.renderSize = renderSize;
    }
}
