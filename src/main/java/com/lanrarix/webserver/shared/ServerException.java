package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Exception used on the client side to indicate a server failure.
 * 
 */
public class ServerException extends Exception implements IsSerializable
{
    /**
     * GWT RPC needs a no-argument constructor to rebuild this exception. The message is then null.
     */
    public ServerException()
    {
        // for serialisation
    }

    public ServerException(String msg)
    {
        super(msg);
    }

}
