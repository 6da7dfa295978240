/*
 * Static helpers for channel requests: they pack varargs into a list and join a root URL and a
 * path with a single slash.
 */
package com.garvabex.mobile.channel.utils;

import java.util.ArrayList;
import java.util.List;

public class ChannelUtils
{

    public static List<Object> makeParams(Object... obj)
    {
        // Sized to the argument count; calling it with no arguments gives an empty list.
        List<Object> lstParams = new ArrayList<Object>(obj.length);
        for (int i = 0; i < obj.length; i++)
        {
            lstParams.add(obj[i]);
        }
        return lstParams;
    }

    public static String getWholeUrl(String rootUrl, String uri)
    {
        // With no root, uri is returned as it is, even when uri is null.
        if (rootUrl == null)
        {
            return uri;
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append(rootUrl);
        if (!rootUrl.endsWith("/"))
        {
            sb.append("/");
        }
        if (uri.startsWith("/"))
        {
            sb.append(uri.substring(1));
        }
        else
        {
            sb.append(uri);
        }
        return sb.toString();
    }
}
