/*
 * Reports whether a model is downloaded, or the exception raised.
 */
package com.fenrivio.translate.offline

import androidx.annotation.Keep

/**
 * 模型下载状态回调
 */
@Keep
interface IDownloadStatusCallback {
    
    fun onSuccess(downloaded: Boolean)
    fun onFailure(e: Exception)
    
}
