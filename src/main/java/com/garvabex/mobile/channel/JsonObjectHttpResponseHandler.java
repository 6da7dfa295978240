/*
 * Turns the text body of a response into an object before handing it to subclasses. The String
 * onSuccess and onFailure callbacks parse the body and pass the result to the abstract Object
 * overloads. When the target class is JSONObject, the body goes through parseResponse and yields a
 * JSONObject, a JSONArray or the raw string. Any other class is filled by Jackson's shared
 * ObjectMapper. Success and failure bodies may use different target classes.
 */
package com.garvabex.mobile.channel;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonObjectHttpResponseHandler extends TextHttpResponseHandler {

	static final String LOG_TAG = "JsonObjectHttpResponseHandler";

	// Member Variables.
	final static ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Both fields default to JSONObject in the no-argument constructor, which selects the org.json
	 * path instead of Jackson.
	 */
	private Class<?> successResposneClazz = null;
	private Class<?> failResposneClazz = null;

	/**
	 * Constructor, default encoding is UTF-8
	 */
	public JsonObjectHttpResponseHandler() {
		super("UTF-8");
		successResposneClazz = JSONObject.class;
		failResposneClazz = JSONObject.class;
	}

	/**
	 * Constructor, default encoding is UTF-8
	 * 
	 * @param responseClazz
	 */
	public JsonObjectHttpResponseHandler(Class<?> responseClazz) {
		super("UTF-8");
		this.successResposneClazz = responseClazz;
		this.failResposneClazz = responseClazz;
	}

	/**
	 * Constructor.
	 */
	public JsonObjectHttpResponseHandler(Class<?> responseClazz, String encoding) {
		super(encoding);
		this.successResposneClazz = responseClazz;
		this.failResposneClazz = responseClazz;
	}

	/**
	 * Constructor, default encoding is UTF-8
	 * 
	 * @param successResponseClazz
	 * @param failResponseClazz
	 */
	public JsonObjectHttpResponseHandler(Class<?> successResponseClazz,
			Class<?> failResponseClazz) {
		super("UTF-8");
		this.successResposneClazz = successResponseClazz;
		this.failResposneClazz = failResponseClazz;
	}

	/**
	 * Constructor.
	 */
	public JsonObjectHttpResponseHandler(Class<?> successResponseClazz,
			Class<?> failResponseClazz, String encoding) {
		super(encoding);
		this.successResposneClazz = successResponseClazz;
		this.failResposneClazz = failResponseClazz;
	}

	public abstract void onFailure(int statusCode, Header[] headers, Object response,
			Throwable exception) ;

	public abstract void onSuccess(int statusCode, Header[] headers, Object response) ;

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		Object failReponseObject = null;
		// A null or empty body skips parsing, so the subclass receives a null response object.
		if (responseString != null && !"".equals(responseString)) {
			try {
				if (failResposneClazz.equals(JSONObject.class)) {
					failReponseObject = parseResponse(responseString);
				} else {
					failReponseObject = objectMapper.readValue(responseString,
							failResposneClazz);
				}
			} catch (Exception e) {
				// A parse error is only logged. The subclass callback below still runs, with a
				// null object.
				Log.w(LOG_TAG, "json转换为对象出错,responseString=" + responseString, e);
			}
		}
		this.onFailure(statusCode, headers, failReponseObject, throwable);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		Object successReponseObject = null;
		if (responseString != null && !"".equals(responseString)) {
			try {

				if (successResposneClazz.equals(JSONObject.class)) {
					successReponseObject = parseResponse(responseString);
				} else {
					successReponseObject = objectMapper.readValue(responseString,
							successResposneClazz);
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "json转换为对象出错,responseString=" + responseString, e);
			}
		}

		// Runs even when parsing failed, so subclasses must accept a null response on success as
		// well.
		this.onSuccess(statusCode, headers, successReponseObject);
	}

	private Object parseResponse(String jsonString) throws JSONException {
		Object result = null;
		if (jsonString != null) {
			jsonString = jsonString.trim();
			// Only text starting with a brace or bracket goes to JSONTokener. For example, a body
			// of "  ok " is returned as the trimmed string "ok".
			if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
				result = new JSONTokener(jsonString).nextValue();
			}
		}
		// Falls back to the trimmed text whenever no JSON value was produced.
		if (result == null) {
			result = jsonString;
		}
		return result;
	}

}
