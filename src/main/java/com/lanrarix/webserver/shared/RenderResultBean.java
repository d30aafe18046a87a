/*
 * Carries the outcome of one render as a GWT-serializable bean: a success flag, an error flag and
 * message, timing, output size and the file to collect the output from. The two result setters
 * also move the success flag. Setting a pickup file marks success and setting an error message
 * marks failure, so whichever of them runs last decides succeeded.
 */
package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Result of rendering from a template and data to an output format
 * 
 * 
 */
public class RenderResultBean implements IsSerializable
{
    private boolean succeeded;
    /**
     * Set on its own and not tied to succeeded, so a result can be successful and still report
     * detected errors.
     */
    private boolean errorsDetected;
    private String errorMessage;

    private long renderTimeMillis;
    private long renderSizeBytes;
    private String pickupFile;

    public boolean isSucceeded()
    {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded)
    {
        this.succeeded = succeeded;
    }

    public boolean isErrorsDetected()
    {
        return errorsDetected;
    }

    public void setErrorsDetected(boolean errorsDetected)
    {
        this.errorsDetected = errorsDetected;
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

    public void setPickupFile(String pickupFile)
    {
        // Recording a pickup file implies success and overrides an earlier setErrorMessage.
        this.succeeded = true;
        this.pickupFile = pickupFile;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public RenderResultBean setErrorMessage(String errormessage)
    {
        // Clears success even when the message is null.
        this.succeeded = false;
        this.errorMessage = errormessage;
        // Returning this lets a failed result be built and returned in one expression.
        return this;
    }
}
