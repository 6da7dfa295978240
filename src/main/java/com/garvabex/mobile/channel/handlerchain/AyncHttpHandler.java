/*
 * Contract for one chain step: it receives a request entity and returns the entity that the next
 * step gets.
 */
package com.garvabex.mobile.channel.handlerchain;

public interface AyncHttpHandler
{
    AyncHttpHandlerEntity doHandler(AyncHttpHandlerEntity handlerEntity);
}
