/*
 * Holds one lazily created OfflineTranslate engine per process and forwards translation, model
 * download, download-status and model-directory calls to it. The three worker-thread entry points
 * call checkInit first, so the engine exists even if init(context, cacheCount) was never called.
 * An AtomicBoolean lets only the first initImpl create the engine until destroy resets it. The
 * other getters never initialise and return an empty list, false or null while no engine exists.
 */
package com.fenrivio.translate

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import com.fenrivio.translate.offline.IDownloadCallback
import com.fenrivio.translate.offline.IDownloadStatusCallback
import com.fenrivio.translate.offline.IOfflineTranslate
import com.fenrivio.translate.offline.ITranslateCallback
import com.fenrivio.translate.offline.OfflineTranslate
import com.fenrivio.translate.offline.ParamDownload
import com.fenrivio.translate.offline.ParamModel
import com.fenrivio.translate.offline.ParamTranslateText
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * 封装所有机器翻译
 */
@Suppress("unused")
@Keep
class OfflineTranslateHelper {
    
    companion object {
        /**
         * Cache count used when checkInit creates the engine before init(context, cacheCount) was
         * called.
         */
        private const val DEFAULT_CACHE_COUNT: Int = 1
        
        @JvmStatic
        val instance: OfflineTranslateHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            OfflineTranslateHelper()
        }
    }
    
    private var impl: IOfflineTranslate? = null
    /**
     * Set when the engine is created; destroy sets it back so a later call creates a new engine.
     */
    private val init = AtomicBoolean(false)
    private var context: Context? = null
    /**
     * Read only when the engine is created, with null meaning false, so debug must be called
     * before the first init to take effect.
     */
    private var debugEnabled: Boolean? = null
    
    fun debug(enable: Boolean) {
        this.debugEnabled = enable
    }
    
    private fun init() {
        initImpl(DEFAULT_CACHE_COUNT)
    }
    
    /**
     * 在 application 启动时初始化
     * @param cacheCount 缓存个数，限制在 0..99
     */
    fun init(context: Context?, cacheCount: Int) {
        // Only getModuleDir reads this; a null context leaves it null and makes getModuleDir
        // return null.
        this.context = context?.applicationContext
        initImpl(cacheCount)
    }
    
    @Synchronized
    private fun initImpl(cacheCount: Int) {
        // Later calls skip creation, so the first caller's cacheCount wins; for example, -5
        // becomes 0 and 150 becomes 99.
        if (init.compareAndSet(false, true)) {
            impl = OfflineTranslate(
                debugEnabled ?: false,
                min(cacheCount.coerceAtLeast(0), 99)
            )
        }
        // Runs on every call, including each checkInit, not only when the engine is created.
        LanguageModelDownloadHelper.fetchLanguageModeMap()
    }
    
    @Synchronized
    fun destroy() {
        // 若单例未销毁，理论必须有初始化
        if (init.compareAndSet(true, false)) {
            impl?.destroy()
            impl = null
        }
        // Cleared even when no engine existed.
        context = null
    }
    
    private fun checkInit() {
        // 增加每次调用 再次调用 init
        init()
    }
    
    /**
     *  机器翻译
     *  @param paramTranslateText 入参
     *  @param callback 回调
     */
    @WorkerThread
    fun offlineTranslate(paramTranslateText: ParamTranslateText, callback: ITranslateCallback?) {
        checkInit()
        impl?.translate(paramTranslateText, callback)
    }
    
    /**
     *  下载模型
     */
    @WorkerThread
    fun downloadOfflineMode(paramDownload: ParamDownload, callback: IDownloadCallback?) {
        checkInit()
        impl?.downloadMode(paramDownload, callback)
    }
    
    /**
     *  查询模型是否已下载
     *  必须是在工作线程
     */
    @WorkerThread
    fun isDownloadedMode(paramModel: ParamModel, callback: IDownloadStatusCallback?) {
        checkInit()
        impl?.isDownloadedMode(paramModel, callback)
    }
    
    /**
     * 获取所有语种 对应的三方 Tag
     */
    fun getAllLanguageTags(): List<String> {
        return impl?.allLanguageTags() ?: arrayListOf()
    }
    
    /**
     *  设置模型下载目录的目录
     */
    fun setCustomModuleDir(context: Context, file: File?): Boolean {
        return impl?.setCustomModuleDir(context, file) ?: false
    }
    
    /**
     *  获取模型下载目录的目录
     */
    fun getCustomModuleDir(): File? {
        return impl?.getCustomModuleDir()
    }
    
    /**
     *  获取指定语种对应的模型目录
     */
    fun getModuleDir(fromCode: String, toCode: String): File? {
        // Returns null without calling the engine when no context was stored, for example after
        // destroy or when only checkInit created the engine.
        return impl?.getModuleDir(context ?: return null, fromCode, toCode)
    }

}
