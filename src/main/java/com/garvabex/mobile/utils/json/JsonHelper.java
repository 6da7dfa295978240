/*
 * Serializes any object to a JSON string through one shared Jackson ObjectMapper. Jackson's
 * processing exception is turned into org.json's JSONException, so callers deal with a single
 * exception type.
 */
package com.garvabex.mobile.utils.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;

public class JsonHelper
{
    /**
     * Built once and reused. An ObjectMapper may be shared across threads when it is not
     * reconfigured, and nothing here reconfigures it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 对象转换为json字符串
     * 
     * @param obj
     * @return json字符串
     * @throws JSONException
     */
    public static String object2Json(Object obj) throws JSONException
    {
        try
        {
            return objectMapper.writeValueAsString(obj);
        }
        catch (JsonProcessingException e)
        {
            // Only the message is carried over; the Jackson exception's cause is not attached.
            throw new JSONException(e.getMessage());
        }
    }
}
