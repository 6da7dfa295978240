/*
 * Carries everything needed to send one async HTTP request through the handler chain: context,
 * target API, payload, headers, body, params and response handler. installEntity stores these
 * values, builds URL from rootUrl and uri, and then encodes the API and request type. File upload
 * and download types, and any request that already has an HttpEntity, carry them as a URL-encoded
 * channelObject query parameter. Every other request is wrapped in a ChannelBean and serialized to
 * JSON, which is used both as a form parameter and as the UTF-8 body. Handlers may then rewrite
 * fields, or set endHandler to stop the chain.
 */
package com.garvabex.mobile.channel.handlerchain;

import android.content.Context;
import android.util.Log;

import com.garvabex.mobile.channel.utils.ChannelConstants;
import com.garvabex.mobile.channel.utils.ChannelUtils;
import com.garvabex.mobile.utils.json.JsonHelper;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AyncHttpHandlerEntity
{

    private Context context;

    private String api;

    /**
     * A List payload becomes the parameter list as it is; any other value, null included, is
     * wrapped in a one-element list.
     */
    private Object requestObject;

    private Header[] headers;

    private HttpEntity httpEntity;

    private String contentType;

    private RequestParams params;

    private ResponseHandlerInterface responseHandler;

    /**
     * Full request address: rebuilt by installEntity, then extended by installParams or by chain
     * handlers.
     */
    private String URL;

    private String rootUrl;

    private String uri;

    private Map<String, Object> extendMap;

    /**
     * When true after a handler runs, AyncHttpHandlerChain skips the remaining handlers.
     */
    private boolean endHandler = false;

    /**
     * Compared with the ChannelConstants upload and download values to choose between query-string
     * encoding and JSON-body encoding.
     */
    private String requestType;

    public String getApi()
    {
        return api;
    }

    public void setApi(String api)
    {
        this.api = api;
    }

    public Object getRequestobject()
    {
        return requestObject;
    }

    public void setRequestobject(Object requestobject)
    {
        this.requestObject = requestobject;
    }

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public RequestParams getParams()
    {
        return params;
    }

    public void setParams(RequestParams params)
    {
        this.params = params;
    }

    public ResponseHandlerInterface getResponseHandler()
    {
        return responseHandler;
    }

    public void setResponseHandler(ResponseHandlerInterface responseHandler)
    {
        this.responseHandler = responseHandler;
    }

    public String getURL()
    {
        return URL;
    }

    public void setURL(String uRL)
    {
        URL = uRL;
    }

    public Header[] getHeaders()
    {
        return headers;
    }

    public void setHeaders(Header[] headers)
    {
        this.headers = headers;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public Map<String, Object> getExtendMap()
    {
        return extendMap;
    }

    public void setExtendMap(Map<String, Object> extendMap)
    {
        this.extendMap = extendMap;
    }

    public HttpEntity getHttpEntity()
    {
        return httpEntity;
    }

    public void setHttpEntity(HttpEntity httpEntity)
    {
        this.httpEntity = httpEntity;
    }

    public String getRootUrl()
    {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl)
    {
        this.rootUrl = rootUrl;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }
    
    public boolean isEndHandler()
    {
        return endHandler;
    }

    public void setEndHandler(boolean endHandler)
    {
        this.endHandler = endHandler;
    }
    
    public String getRequestType()
    {
        return requestType;
    }

    public void setRequestType(String requestType)
    {
        this.requestType = requestType;
    }

    /**
     * installURL must run before objectToEntity, because installParams reads URL and appends to
     * it. httpEntity and contentType set here may be replaced by the JSON path.
     */
    public AyncHttpHandlerEntity installEntity(Context context, String api, Object requestobject, Header[] headers,
            HttpEntity httpEntity, String contentType, RequestParams params, ResponseHandlerInterface responseHandler,
            String rootUrl, String requestType, String uri)
    {
        this.context = context;
        this.api = api;
        this.requestObject = requestobject;
        this.headers = headers;
        this.contentType = contentType;
        this.params = params;
        this.responseHandler = responseHandler;
        this.httpEntity = httpEntity;
        this.rootUrl = rootUrl;
        this.requestType = requestType;
        this.uri = uri;

        installURL();
        objectToEntity();
        return this;
    }

    /**
     * Encoding and JSON errors are logged and not rethrown, so the entity can come back without
     * the channel data attached.
     */
    private void objectToEntity()
    {
        try
        {
            // A caller-supplied httpEntity is left untouched; only the API and request type
            // travel, in the query string.
            if (ChannelConstants.FILE_UPLOAD_TYPE.equals(requestType) || ChannelConstants.FILE_DOWNLOAD_TYPE.equals(requestType)
                    || httpEntity != null)
            {
                installParams();
            }
            else
            {
                installEntity();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("AyncHttpHandlerEntity", "不支持编码", e);
        }
        catch (JSONException e)
        {
            Log.e("AyncHttpHandlerEntity", "JSON转换出错", e);
        }
    }

    private void installParams() throws JSONException
    {
        JSONObject channelObject = new JSONObject();
        channelObject.put("api", api);
        channelObject.put("requestType", requestType);
        // The URL always ends with ?, so /a turns into /a?&channelObject=%7B...%7D.
        if(!URL.endsWith("?"))
        {
            URL = URL + "?";
        }
        try
        {
            // If UTF-8 encoding fails, the URL keeps only the appended ?.
            URL = URL + "&channelObject=" + URLEncoder.encode(channelObject.toString(), "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("AyncHttpHandlerEntity", "不支持编码", e);
        }
    }

    private void installEntity() throws JSONException, UnsupportedEncodingException
    {
        ChannelBean objChannelBean = new ChannelBean();
        objChannelBean.setApi(this.api);
        objChannelBean.setRequestType(this.requestType);
        // For example, the object "x" gives paraData ["x"], and null gives [null].
        if (this.requestObject instanceof List<?>)
        {
            objChannelBean.setParaData((List<Object>) this.requestObject);
        }
        else
        {
            List<Object> lstParams = new ArrayList<Object>();
            lstParams.add(this.requestObject);
            objChannelBean.setParaData(lstParams);
        }
        String strJson = JsonHelper.object2Json(objChannelBean);
        // The same JSON string goes into params and into the body, so the receiver can read it
        // from either place.
        params.put("channelObject", strJson);
        this.httpEntity = new StringEntity(strJson, "utf-8");
        // The content type is set to JSON to match the body.
        this.contentType = "application/json";
    }

    private void installURL()
    {
        // getWholeUrl makes sure exactly one slash joins the root and the path.
        URL = ChannelUtils.getWholeUrl(rootUrl, uri);
    }
}
