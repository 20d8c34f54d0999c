package com.fenrivio.translate.offline

import androidx.annotation.Keep

/**
 * 模型下载回调
 */
@Keep
interface IDownloadCallback {
    
    /**
     * 下载成功
     */
    fun downloadSuccess(languageTag: String)
    
    /**
     * 下载失败
     */
    fun downloadFailed(languageTag: String, errorMsg: String)
    
}
