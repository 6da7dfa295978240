/*
 * Request-type values that make AyncHttpHandlerEntity send the channel data in the URL instead of
 * in a JSON body.
 */
package com.garvabex.mobile.channel.utils;

public class ChannelConstants {
    /**
     * 上传文件类型
     */
    public final static String FILE_UPLOAD_TYPE = "uploadFile";
    
    /**
     * 下载文件类型
     */
    public final static String FILE_DOWNLOAD_TYPE = "downloadFile";
}
