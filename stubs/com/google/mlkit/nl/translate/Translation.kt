/*
 * Stand-in for ML Kit's on-device translation API (TranslateLanguage, TranslatorOptions,
 * Translation, Translator, TranslateRemoteModel), which no registry here serves and whose
 * translator needs Google Play services and native code: only the members that this library calls.
 * It keeps ML Kit's models folder, File(application.noBackupFilesDir, MODELS_PATH), and a
 * language's model is there when that folder holds a non-empty folder named by the language and
 * "en", sorted and joined with "_" (en_fr, de_en); English needs none. It does not translate: a
 * translation is the text marked with the target language, "[fr] Good morning".
 */
package com.google.mlkit.nl.translate

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import java.io.Closeable
import java.io.File

object TranslateLanguage {
    
    private val LANGUAGES = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"
    )
    
    @JvmStatic
    fun fromLanguageTag(tag: String): String? = tag.takeIf { it in LANGUAGES }
    
    @JvmStatic
    fun getAllLanguages(): List<String> = LANGUAGES
    
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    
    class Builder {
        private var source: String? = null
        private var target: String? = null
        
        fun setSourceLanguage(language: String) = apply { source = language }
        
        fun setTargetLanguage(language: String) = apply { target = language }
        
        fun build() = TranslatorOptions(checkNotNull(source), checkNotNull(target))
    }
    
}

object Translation {
    
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
    
}

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    
    @Volatile
    private var closed = false
    
    fun translate(text: String): Task<String> {
        val missing = listOf(options.sourceLanguage, options.targetLanguage)
            .firstOrNull { !TranslateRemoteModel.Builder(it).build().isDownloaded() }
        return when {
            closed -> Tasks.forException(IllegalStateException("Translator is closed"))
            missing != null -> Tasks.forException(IllegalStateException("Model not downloaded: $missing"))
            else -> Tasks.forResult("[${options.targetLanguage}] $text")
        }
    }
    
    override fun close() {
        closed = true
    }
    
}

class TranslateRemoteModel private constructor(val language: String) : RemoteModel() {
    
    companion object {
        const val MODELS_PATH = "com.google.mlkit.translate.models"
    }
    
    override fun isDownloaded(): Boolean {
        if (language == "en") {
            return true
        }
        val models = File(ActivityThread.currentApplication().noBackupFilesDir, MODELS_PATH)
        val files = File(models, listOf(language, "en").sorted().joinToString("_")).list()
        return !files.isNullOrEmpty()
    }
    
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
    
}
