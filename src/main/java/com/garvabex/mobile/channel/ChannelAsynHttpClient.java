package com.garvabex.mobile.channel;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.garvabex.mobile.channel.file.FileAyncHttpHandler;
import com.garvabex.mobile.channel.file.FileUtils;
import com.garvabex.mobile.channel.handlerchain.AyncHttpHandler;
import com.garvabex.mobile.channel.handlerchain.AyncHttpHandlerChain;
import com.garvabex.mobile.channel.handlerchain.AyncHttpHandlerEntity;
import com.garvabex.mobile.channel.utils.ChannelConstants;
import com.garvabex.mobile.channel.utils.ChannelUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Wraps AsyncHttpClient for one rootUrl and uri. Every request is built into an
 * AyncHttpHandlerEntity and passed through the handler chain. It is sent with the values the chain
 * returns, not with the raw arguments.
 */
public class ChannelAsynHttpClient {

	private AyncHttpHandlerChain ayncHttpHandlerChain = new AyncHttpHandlerChain();
	private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	private String rootUrl = "";
	private String uri = "";

	protected ChannelAsynHttpClient(String rootUrl, String uri) {
		this.rootUrl = rootUrl;
		this.uri = uri;
		this.asyncHttpClient.setUserAgent("Android");
		// FileAyncHttpHandler is added here, before any handler added through addHandler.
		ayncHttpHandlerChain.addHandler(new FileAyncHttpHandler());
	}

	/**
	 * 发起get请求，以api作为uri
	 *
	 * @param context
	 * @param api
	 * @param params
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle directGet(Context context, String api,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		// api is passed as the uri argument, so this request uses api in place of the client's
		// configured uri.
		return get(context, api, null, null, null, null, responseHandler,
				params, api);
	}

	/**
	 * 发起post请求，以api作为uri，参数为RequestParams
	 *
	 * @param context
	 * @param api
	 * @param params
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle directPost(Context context, String api,
			RequestParams params, ResponseHandlerInterface responseHandler) {

		// As in directGet, api replaces the configured uri. requestType is null, so the request is
		// not tagged as a file transfer.
		AyncHttpHandlerEntity objAyncHttpHandlerEntity = doAllHandler(context,
				api, null, null, null, null, responseHandler, params, null, api);

		// Only the URL, params and handler reach AsyncHttpClient; headers and any entity on the
		// handler entity are not sent.
		return asyncHttpClient.post(objAyncHttpHandlerEntity.getContext(),
				objAyncHttpHandlerEntity.getURL(), objAyncHttpHandlerEntity
						.getParams(), objAyncHttpHandlerEntity
						.getResponseHandler());

	}

	/**
	 * 发送post请求，支持json和加码
	 *
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle call(Context context, String api, Object requestobject,
			ResponseHandlerInterface responseHandler) {

		// Identical to post(Context, String, Object, handler). The object goes to the chain as
		// requestobject, with empty params.
		RequestParams params = new RequestParams();

		return post(context, api, requestobject, null, null, null,
				responseHandler, params, null);
	}

	/**
	 * 发送post请求，支持json和加码
	 *
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle post(Context context, String api,
			Object requestobject, ResponseHandlerInterface responseHandler) {

		RequestParams params = new RequestParams();

		return post(context, api, requestobject, null, null, null,
				responseHandler, params, null);
	}

	/**
	 * 发送post请求，参数为RequestParams的参数列表，适用于表单提交，传文件等。
	 * 
	 * @param context
	 * @param api
	 * @param params
	 * @param responseHandler
	 * @return
	 */
	public RequestHandle post(Context context, String api,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		// httpEntity is null when params is null or the entity could not be built; in the second
		// case responseHandler has already received a failure.
		HttpEntity httpEntity = paramsToEntity(params, responseHandler);
		return post(context, api, null, null, httpEntity, null, responseHandler,
				params, null);
	}

	/**
	 * 文件上传
	 * 
	 * @param context
	 * @param api
	 * @param params
	 * @param responseHandler
	 * @return
	 */
	public RequestHandle uploadFile(Context context, String api,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		HttpEntity httpEntity = paramsToEntity(params, responseHandler);
		// FILE_UPLOAD_TYPE tags the request so that handlers in the chain can tell it is an
		// upload.
		return post(context, api, null, null, httpEntity, null, responseHandler,
				params, ChannelConstants.FILE_UPLOAD_TYPE);
	}

	/**
	 * 分片断点续传文件上传
	 * 
	 * @param context
	 * @param api
	 *            上传保存文件的后台Api不带Size控制器请求
	 * @param filePath
	 *            文件存储路径
	 * @param requestParams
	 *            其他参数
	 * @param responseHandler
	 * @return
	 */
	public RequestHandle uploadRangeFile(final Context context,
			final String api, final String filePath,  final String requestParams,
			final RangeFileUploadResponseHandler responseHandler) {
		// A missing or zero-length file shows a toast and returns null without sending anything,
		// so callers must accept a null handle.
		final File file = new File(filePath);
		if (!file.exists() || file.length() == 0) {
			Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
			return null;
		} else {
			List<Object> params = ChannelUtils.makeParams(FileUtils
					.getFileIdentity(context, file));

			// First asks the server how far the file already got. With api "upload" this posts to
			// "uploadSize" with the file identity.
			return post(context, api + "Size", params,
					new TextHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Toast.makeText(context, "获取上传文件信息失败",
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							// The response body must be a plain integer byte offset. Otherwise
							// Long.valueOf throws NumberFormatException, which the catch below,
							// being for IOException only, does not handle.
							long start = Long.valueOf(responseString);
							try {
								// start is the byte offset to resume from; 0 means the upload
								// starts from the beginning.
								ChannelAsynHttpClient.this.startUploadFile(context, api,
										file, start, requestParams,
										responseHandler);
							} catch (IOException e) {
								Log.e("ChannelAsynHttpClient.uploadRangeFile",
										"文件上传异常" + e.getMessage());
								Toast.makeText(context, "文件上传异常",
										Toast.LENGTH_LONG).show();
							}
						}
					});
		}
	}

	/**
	 * 开始文件分片断点续传文件上传
	 * 
	 * @param context
	 * @param api
	 * @param file
	 *            待上传文件
	 * @param start
	 *            开始上传字节流码
	 * @param requestParams
	 *            附加的其他参数
	 * @param responseHandler
	 * @return
	 * @throws IOException
	 */
	private RequestHandle startUploadFile(final Context context,
			final String api, final File file, long start,
			String requestParams, RangeFileUploadResponseHandler responseHandler)
			throws IOException {
		String fileIdentity = FileUtils.getFileIdentity(context, file);
		responseHandler.setStart(start);
		responseHandler.setContext(context);
		responseHandler.setFileIdentity(fileIdentity);
		RequestParams params = new RequestParams();
		params.put("fileIdentify", fileIdentity);
		// The file part is built from offset start onward, so the entity holds only the part not
		// yet uploaded.
		params.put("file", FileUtils.getRangFile(context, file, start));
		HttpEntity entity = params.getEntity(responseHandler);
		// 从头上传时保存文件大小，续传时读取已保存的大小
		long lFileSize = entity.getContentLength();
		if (start == 0) {
			FileUtils.setFileSize(context, fileIdentity, lFileSize);
		} else {
			// On resume the entity holds only the remaining part, so the size stored at the first
			// upload is reported instead, keeping fileSize the same across attempts.
			lFileSize = FileUtils.getFileSize(context, file);
		}

		// Passed as requestobject. With fileIdentity "abc", size 1024 and requestParams "x=1" it
		// is "&&fileIdentify=abc&&fileSize=1024&&x=1"; a null requestParams ends it with "&&null".
		return post(context, api, "&&fileIdentify=" + fileIdentity + "&&fileSize="
				+ lFileSize + "&&" + requestParams, null, entity, null,
				responseHandler, params, ChannelConstants.FILE_UPLOAD_TYPE);
	}

	/**
	 * 文件下载
	 * 
	 * @param context
	 * @param api
	 * @param params
	 * @param responseHandler
	 * @return
	 */
	public RequestHandle downloadFile(Context context, String api,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		// Downloads are also sent as POST, tagged FILE_DOWNLOAD_TYPE for the chain.
		HttpEntity httpEntity = paramsToEntity(params, responseHandler);
		return post(context, api, null, null, httpEntity, null, responseHandler,
				params, ChannelConstants.FILE_DOWNLOAD_TYPE);
	}

	/**
	 * 发送post请求，支持json和表单，直接以httpentity方式传递内容
	 * 
	 * @param context
	 * @param api
	 * @param httpEntity
	 * @param contentType
	 * @param headers
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle post(Context context, String api,
			HttpEntity httpEntity, String contentType, Header[] headers,
			ResponseHandlerInterface responseHandler) {
		// params is null here, so handlers see only the entity and content type.
		return post(context, api, null, headers, httpEntity, contentType,
				responseHandler, null, null);
	}

	/**
	 * 统一处理post
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param headers
	 * @param httpEntity
	 * @param contentType
	 * @param responseHandler
	 * @param params
	 * @param requestType
	 * @return
	 */
	private RequestHandle post(Context context, String api,
			Object requestobject, Header[] headers, HttpEntity httpEntity,
			String contentType, ResponseHandlerInterface responseHandler,
			RequestParams params, String requestType) {
		// All post overloads end here; the chain may rewrite URL, headers, entity or content type
		// before sending.
		AyncHttpHandlerEntity objAyncHttpHandlerEntity = doAllHandler(context,
				api, requestobject, headers, httpEntity, contentType,
				responseHandler, params, requestType);

		return asyncHttpClient.post(objAyncHttpHandlerEntity.getContext(),
				objAyncHttpHandlerEntity.getURL(), objAyncHttpHandlerEntity
						.getHeaders(), objAyncHttpHandlerEntity
						.getHttpEntity(), objAyncHttpHandlerEntity
						.getContentType(), objAyncHttpHandlerEntity
						.getResponseHandler());
	}

	/**
	 * 发起get请求，可以传递请求参数json或者加码
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle get(Context context, String api,
			Object requestobject, ResponseHandlerInterface responseHandler) {
		RequestParams params = new RequestParams();
		return get(context, api, requestobject, null, null, null,
				responseHandler, params);
	}

	/**
	 * 发起get请求，可以传递请求参数requestparams,适用于加码只有一层的参数请求
	 * 
	 * @param context
	 * @param api
	 * @param params
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle get(Context context, String api, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return get(context, api, null, null, null, null, responseHandler, params);
	}

	/**
	 * 发起get请求
	 * 
	 * @param context
	 * @param api
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle get(Context context, String api,
			ResponseHandlerInterface responseHandler) {

		return get(context, api, null, null, null, null, responseHandler,
				new RequestParams());
	}

	/**
	 * 发起get请求
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param headers
	 * @param responseHandler
	 * @param params
	 * @return
	 */
	private RequestHandle get(Context context, String api,
			Object requestobject, Header[] headers, HttpEntity httpEntity,
			String contentType, ResponseHandlerInterface responseHandler,
			RequestParams params) {
		// Uses the client's configured uri; only directGet supplies a different one.
		return get(context, api, requestobject, headers, httpEntity, contentType,
				responseHandler, params, uri);

	}

	/**
	 * 发起get请求
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param headers
	 * @param responseHandler
	 * @param params
	 * @param uri
	 * @return
	 */
	private RequestHandle get(Context context, String api,
			Object requestobject, Header[] headers, HttpEntity httpEntity,
			String contentType, ResponseHandlerInterface responseHandler,
			RequestParams params, String uri) {

		AyncHttpHandlerEntity objAyncHttpHandlerEntity = doAllHandler(context,
				api, requestobject, headers, httpEntity, contentType,
				responseHandler, params, null, uri);

		// Only URL, params and handler are sent, so requestobject and headers affect a GET only
		// through what the chain puts into those.
		return asyncHttpClient.get(objAyncHttpHandlerEntity.getContext(),
				objAyncHttpHandlerEntity.getURL(), objAyncHttpHandlerEntity
						.getParams(), objAyncHttpHandlerEntity
						.getResponseHandler());
	}

	/**
	 * 发起put请求
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle put(Context context, String api, Object requestobject,
			ResponseHandlerInterface responseHandler) {

		RequestParams params = new RequestParams();
		return put(context, api, requestobject, null, null, null,
				responseHandler, params);

	}

	/**
	 * 发起put的request请求
	 * 
	 * @param context
	 * @param api
	 * @param params
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle put(Context context, String api, RequestParams params,
			ResponseHandlerInterface responseHandler) {

		HttpEntity httpEntity = paramsToEntity(params, responseHandler);
		return put(context, api, null, null, httpEntity, null, responseHandler,
				params);
	}

	/**
	 * 发起put的httpentity直接传递内容方式请求
	 * 
	 * @param context
	 * @param api
	 * @param httpEntity
	 * @param contentType
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle put(Context context, String api, HttpEntity httpEntity,
			String contentType, ResponseHandlerInterface responseHandler) {
		return put(context, api, null, null, httpEntity, contentType,
				responseHandler, null);
	}

	/**
	 * 统一处理put
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param headers
	 * @param httpEntity
	 * @param contentType
	 * @param responseHandler
	 * @param params
	 * @return RequestHandle
	 */
	private RequestHandle put(Context context, String api, Object requestobject,
			Header[] headers, HttpEntity httpEntity, String contentType,
			ResponseHandlerInterface responseHandler, RequestParams params) {
		AyncHttpHandlerEntity objAyncHttpHandlerEntity = doAllHandler(context,
				api, requestobject, headers, httpEntity, contentType,
				responseHandler, params, null);

		// PUT sends entity and content type; headers given to the chain are not sent.
		return asyncHttpClient.put(objAyncHttpHandlerEntity.getContext(),
				objAyncHttpHandlerEntity.getURL(), objAyncHttpHandlerEntity
						.getHttpEntity(), objAyncHttpHandlerEntity
						.getContentType(), objAyncHttpHandlerEntity
						.getResponseHandler());
	}

	/**
	 * 统一删除接口
	 *
	 * @param context
	 * @param api
	 * @param headers
	 * @param requestobject
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle delete(Context context, String api, Header[] headers,
			Object requestobject, ResponseHandlerInterface responseHandler) {
		RequestParams params = new RequestParams();
		return delete(context, api, requestobject, headers, null, null,
				responseHandler, params);
	}

	/**
	 * 统一删除接口
	 * 
	 * @param context
	 * @param api
	 * @param headers
	 * @param params
	 * @param responseHandler
	 * @return RequestHandle
	 */
	public RequestHandle delete(Context context, String api, Header[] headers,
			RequestParams params, ResponseHandlerInterface responseHandler) {

		return delete(context, api, null, headers, null, null, responseHandler,
				params);

	}

	/**
	 * 统一delete处理
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param headers
	 * @param responseHandler
	 * @param params
	 * @return
	 */
	private RequestHandle delete(Context context, String api,
			Object requestobject, Header[] headers, HttpEntity httpEntity,
			String contentType, ResponseHandlerInterface responseHandler,
			RequestParams params) {
		AyncHttpHandlerEntity objAyncHttpHandlerEntity = doAllHandler(context,
				api, requestobject, headers, httpEntity, contentType,
				responseHandler, params, null);

		// DELETE sends headers and params; any entity is not sent.
		return asyncHttpClient.delete(objAyncHttpHandlerEntity.getContext(),
				objAyncHttpHandlerEntity.getURL(), objAyncHttpHandlerEntity
						.getHeaders(), objAyncHttpHandlerEntity.getParams(),
				objAyncHttpHandlerEntity.getResponseHandler());

	}

	/**
	 * 增加动态的handler
	 * 
	 * @param acHandler
	 */
	public void addHandler(AyncHttpHandler acHandler) {

		ayncHttpHandlerChain.addHandler(acHandler);
	}

	/**
	 * 提供给外部使用接口
	 * 
	 * @return
	 */
	public AsyncHttpClient getAsyncHttpClient() {
		// Settings changed on the returned client apply to every request of this wrapper.
		return asyncHttpClient;
	}

	/**
	 * 设置超时
	 * 
	 * @param timeout
	 */
	public void setTimeOut(int timeout) {
		// The timeout is in milliseconds, as AsyncHttpClient.setTimeout takes it.
		this.asyncHttpClient.setTimeout(timeout);
	}

	/**
	 * 获取超时
	 * 
	 * @return timeout
	 */
	public int getTimeOut() {
		return this.asyncHttpClient.getTimeout();
	}

	/**
	 * 遍历所有handler,以传递的内容做处理
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param headers
	 * @param contentType
	 * @param responseHandler
	 * @param params
	 * @return
	 */
	private AyncHttpHandlerEntity doAllHandler(Context context, String api,
			Object requestobject, Header[] headers, HttpEntity httpEntity,
			String contentType, ResponseHandlerInterface responseHandler,
			RequestParams params, String requestType) {

		// Fills in the client's configured uri for callers that do not override it.
		return doAllHandler(context, api, requestobject, headers, httpEntity,
				contentType, responseHandler, params, requestType, uri);
	}

	/**
	 * 遍历所有handler,以传递的内容做处理
	 * 
	 * @param context
	 * @param api
	 * @param requestobject
	 * @param headers
	 * @param contentType
	 * @param responseHandler
	 * @param params
	 * @param uri
	 * @return
	 */
	private AyncHttpHandlerEntity doAllHandler(Context context, String api,
			Object requestobject, Header[] headers, HttpEntity httpEntity,
			String contentType, ResponseHandlerInterface responseHandler,
			RequestParams params, String requestType, String uri) {

		AyncHttpHandlerEntity handlerEntity = new AyncHttpHandlerEntity();

		// rootUrl always comes from this client, whatever api is passed.
		handlerEntity.installEntity(context, api, requestobject, headers,
				httpEntity, contentType, params, responseHandler, rootUrl,
				requestType, uri);

		// Callers must use the entity returned by the chain, since a handler may return a
		// different one.
		return ayncHttpHandlerChain.doHandler(handlerEntity);
	}

	/**
	 * 参数转化
	 * 
	 * @param params
	 * @param responseHandler
	 * @return
	 */
	private HttpEntity paramsToEntity(RequestParams params,
			ResponseHandlerInterface responseHandler) {
		HttpEntity entity = null;

		// Throwable is caught so that an unreadable file part or stream does not escape to the
		// caller.
		try {
			if (params != null) {
				entity = params.getEntity(responseHandler);
			}
		} catch (Throwable t) {
			if (responseHandler != null) {
				// Status 0 marks a failure that happened before any request was sent.
				responseHandler.sendFailureMessage(0, null, null, t);
			} else {
				t.printStackTrace();
			}
		}

		return entity;
	}

}
