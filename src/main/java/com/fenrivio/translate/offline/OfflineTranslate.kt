/*
 * Implements the offline translation interface on ML Kit. A download first checks the tag, then
 * hands the language to LanguageModelDownloadHelper, whose listener logs progress and passes the
 * outcome to IDownloadCallback. Translation and model queries block the calling thread on ML Kit
 * tasks with Tasks.await and then report to their callbacks, so they belong off the main thread.
 * Translators are kept per direction in an access-ordered map trimmed to cacheCount and locked on
 * the map itself, and destroy closes them all. Models live under the custom folder when one is
 * set, else under noBackupFilesDir.
 */
package com.fenrivio.translate.offline

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.fenrivio.translate.LanguageModelDownloadHelper
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.io.File

/**
 * 基于 ML Kit 的离线翻译
 * @param cacheCount 保持打开的翻译器个数，每个语种对一个，0 表示翻译后即关闭
 */
@Keep
class OfflineTranslate(private val debug: Boolean, private val cacheCount: Int) : IOfflineTranslate {
    
    companion object {
        private const val TAG = "OfflineTranslate"
    }
    
    /**
     * In access order, so the least recently used translator is the eldest and is closed first.
     */
    private val translators = object : LinkedHashMap<String, Translator>(16, 0.75f, true) {
        // Runs after every insert: with cacheCount 2, a third pair makes size 3, so the least
        // recently used translator is closed and removed.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Translator>): Boolean {
            val full = size > cacheCount
            if (full) {
                eldest.value.close()
            }
            return full
        }
    }
    
    /**
     * Volatile so a folder set on one thread is seen by calls running on others.
     */
    @Volatile
    private var customModuleDir: File? = null
    
    override fun downloadMode(paramDownload: ParamDownload, callback: IDownloadCallback?) {
        val tag = paramDownload.languageTag
        val language = TranslateLanguage.fromLanguageTag(tag)
        // Unknown tags fail through the callback before any download starts.
        if (language == null) {
            callback?.downloadFailed(tag, "Unknown language tag: $tag")
            return
        }
        val listener = object : LanguageModelDownloadHelper.DownloadListener {
            override fun onStartDownload(url: String) {
                log("download $tag started: $url")
            }
            
            override fun onProgressUpdate(percentage: Int, url: String) {
                log("download $tag: $percentage%")
            }
            
            override fun onDownloadComplete(url: String) {
                log("download $tag complete")
                callback?.downloadSuccess(tag)
            }
            
            override fun onError(e: Exception, url: String) {
                log("download $tag failed: $e")
                callback?.downloadFailed(tag, e.message ?: e.toString())
            }
        }
        LanguageModelDownloadHelper(paramDownload.context.applicationContext, listener)
            .downloadLanguageMode(language)
    }
    
    override fun translate(paramTranslateText: ParamTranslateText, callback: ITranslateCallback?) {
        val text = paramTranslateText.text
        // Any exception, from an unknown tag, a failed task or a closed translator, ends in
        // translateFailed with the original text.
        val result = try {
            val translator = translator(
                language(paramTranslateText.fromCode),
                language(paramTranslateText.toCode)
            )
            try {
                Tasks.await(translator.translate(text))
            } finally {
                // Without a cache each call owns its translator, so it is closed here even when
                // translation throws.
                if (cacheCount == 0) {
                    translator.close()
                }
            }
        } catch (e: Exception) {
            log("translate failed: $e")
            callback?.translateFailed(text, e.message ?: e.toString())
            return
        }
        log("translated ${paramTranslateText.fromCode} -> ${paramTranslateText.toCode}")
        callback?.translateSuccess(text, result)
    }
    
    override fun allLanguageTags(): List<String> {
        return TranslateLanguage.getAllLanguages()
    }
    
    override fun isDownloadedMode(paramModel: ParamModel, callback: IDownloadStatusCallback?) {
        val downloaded = try {
            // An unknown tag makes language() throw, and that is reported through onFailure like a
            // failed query.
            val model = TranslateRemoteModel.Builder(language(paramModel.languageTag)).build()
            Tasks.await(RemoteModelManager.getInstance().isModelDownloaded(model))
        } catch (e: Exception) {
            log("model query failed: $e")
            callback?.onFailure(e)
            return
        }
        callback?.onSuccess(downloaded)
    }
    
    override fun destroy() {
        // Same lock as translator(), so no translator is cached while the others close; the next
        // translate then builds fresh ones.
        synchronized(translators) {
            translators.values.forEach { it.close() }
            translators.clear()
        }
    }
    
    override fun setCustomModuleDir(context: Context, file: File?): Boolean {
        // Deletes the folder in use now, custom or default, before switching, and returns whether
        // that deletion succeeded.
        val deleted = modelsDir(context).deleteRecursively()
        log("old models deleted: $deleted")
        // Null goes back to the default folder; otherwise models go in LANGUAGE_MODE_PATH inside
        // the given folder.
        customModuleDir = file?.let { File(it, LanguageModelDownloadHelper.LANGUAGE_MODE_PATH) }
        return deleted
    }
    
    override fun getCustomModuleDir(): File? {
        return customModuleDir
    }
    
    override fun getModuleDir(context: Context, fromCode: String, toCode: String): File? {
        // Sorting makes the name independent of direction: ("fr", "en") and ("en", "fr") both give
        // en_fr.
        return File(modelsDir(context), listOf(fromCode, toCode).sorted().joinToString("_"))
    }
    
    private fun modelsDir(context: Context): File {
        return customModuleDir ?: File(context.noBackupFilesDir, LanguageModelDownloadHelper.LANGUAGE_MODE_PATH)
    }
    
    private fun language(tag: String): String {
        return TranslateLanguage.fromLanguageTag(tag)
            ?: throw LanguageTagErrorException("Unknown language tag: $tag")
    }
    
    /**
     * The pair's translator, from the cache unless cacheCount is 0.
     */
    private fun translator(from: String, to: String): Translator {
        if (cacheCount == 0) {
            return client(from, to)
        }
        return synchronized(translators) {
            // Keys keep direction, so en_fr and fr_en are separate translators; the lookup also
            // marks the entry most recently used.
            translators.getOrPut("${from}_$to") { client(from, to) }
        }
    }
    
    private fun client(from: String, to: String): Translator {
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(from)
            .setTargetLanguage(to)
            .build()
        return Translation.getClient(options)
    }
    
    private fun log(msg: String) {
        // Logs only when debug is set.
        if (debug) {
            Log.d(TAG, msg)
        }
    }
    
}
