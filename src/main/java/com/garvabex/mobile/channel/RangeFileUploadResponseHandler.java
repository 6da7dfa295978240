/*
 * Abstract callback for resumable uploads. The setters store the start byte, the Android context
 * and the file identity in protected fields, so subclasses can read them in their text-response
 * callbacks.
 */
package com.garvabex.mobile.channel;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

/**
 * 分片断点续传文件上传的回调，uploadRangeFile的调用方继承它
 */
public abstract class RangeFileUploadResponseHandler extends TextHttpResponseHandler {

	/**
	 * The byte this upload begins at; it stays 0 until setStart is called.
	 */
	protected long start;
	protected Context context;
	protected String fileIdentity;

	/**
	 * 设置本次上传的开始字节
	 * 
	 * @param start
	 */
	public void setStart(long start) {
		this.start = start;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 设置上传文件标识
	 * 
	 * @param fileIdentity
	 */
	public void setFileIdentity(String fileIdentity) {
		this.fileIdentity = fileIdentity;
	}

}
