/*
 * JSON envelope for a body-encoded request: the target API, the request type and the ordered call
 * arguments. AyncHttpHandlerEntity fills it in and serializes it with JsonHelper.object2Json.
 */
package com.garvabex.mobile.channel.handlerchain;

import java.util.List;

public class ChannelBean
{
    private String api;
    
    private List<Object> paraData;
    
    private String requestType;

    public String getApi()
    {
        return api;
    }

    public void setApi(String api)
    {
        this.api = api;
    }

    public List<Object> getParaData()
    {
        return paraData;
    }

    public void setParaData(List<Object> paraData)
    {
        this.paraData = paraData;
    }

    public String getRequestType()
    {
        return requestType;
    }

    public void setRequestType(String requestType)
    {
        this.requestType = requestType;
    }
}
