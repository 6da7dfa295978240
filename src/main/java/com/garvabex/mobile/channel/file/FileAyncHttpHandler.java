/*
 * File-upload step of the handler chain: when the request type is the upload constant and the
 * request object is a String, that string is appended to the entity's URL; every other entity
 * passes through unchanged.
 */
package com.garvabex.mobile.channel.file;

import com.garvabex.mobile.channel.handlerchain.AyncHttpHandler;
import com.garvabex.mobile.channel.handlerchain.AyncHttpHandlerEntity;
import com.garvabex.mobile.channel.utils.ChannelConstants;

public class FileAyncHttpHandler implements AyncHttpHandler
{
    @Override
    public AyncHttpHandlerEntity doHandler(AyncHttpHandlerEntity handlerEntity)
    {
        if (ChannelConstants.FILE_UPLOAD_TYPE.equals(handlerEntity.getRequestType()))
        {
            if(handlerEntity.getRequestobject() instanceof String)
            {
                // The string is concatenated directly, with no separator added.
                handlerEntity.setURL(handlerEntity.getURL() + handlerEntity.getRequestobject());
            }
        }
        return handlerEntity;
    }
}
