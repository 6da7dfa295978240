/*
 * Runs the registered handlers in the order they were added, feeding each handler's returned
 * entity to the next one, and stops early once the end flag is set on the entity.
 */
package com.garvabex.mobile.channel.handlerchain;

import java.util.ArrayList;
import java.util.List;

public class AyncHttpHandlerChain
{
    List<AyncHttpHandler> handlers = new ArrayList<AyncHttpHandler>();
    
    
    public AyncHttpHandlerChain addHandler(AyncHttpHandler acHandler)
    {
        handlers.add(acHandler);
        // Returning the chain lets calls be joined, as in chain.addHandler(a).addHandler(b).
        return this;
    }
    
    public AyncHttpHandlerEntity doHandler(AyncHttpHandlerEntity handlerEntity)
    {
        for (AyncHttpHandler handler:handlers)
        {
            handlerEntity = handler.doHandler(handlerEntity);
            // The flag is checked after the handler runs, so the handler that sets it still takes
            // effect.
            if(handlerEntity.isEndHandler())
            {
                break;
            }
        }
        return handlerEntity;
    }
}
