/*
 * Receives a translation's outcome; both methods pass the original text back for matching.
 */
package com.fenrivio.translate.offline

import androidx.annotation.Keep

/**
 * 翻译结果回调
 */
@Keep
interface ITranslateCallback {
    
    /**
     * 翻译成功，可能已经做过 资源回收，切记使用 other 内同保存的值
     */
    fun translateSuccess(originText: String, translateText: String)
    fun translateFailed(originText: String, errorMsg: String)
    
}
