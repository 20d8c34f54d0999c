/*
 * Downloads offline translation model archives for one language at a time and unpacks them into a
 * model directory. A shared, thread-safe map from language code to archive URL starts with
 * built-in entries. fetchLanguageModeMap can overwrite those entries in the background with server
 * URLs that carry checksum and version query parameters. downloadLanguageMode looks up the URL and
 * skips the download when isFileDownloaded finds the stored version current and the unpacked
 * folder filled. Otherwise it streams the archive to disk through OkHttp, reporting progress to
 * the listener, then records the version, extracts the archive and deletes it.
 */
package com.fenrivio.translate

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import com.fenrivio.tools.SPUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * One instance serves one listener. All network work runs on OkHttp's dispatcher threads, so
 * listener callbacks arrive off the calling thread.
 */
@Keep
class LanguageModelDownloadHelper(private val context: Context, private val listener: DownloadListener) {

    companion object {
        /**
         * Seconds, used as both the connect and the read timeout for every client built here.
         */
        const val TIME_OUT = 30L
        /**
         * Name of the fallback model folder under noBackupFilesDir, used when
         * OfflineTranslateHelper gives no custom directory.
         */
        const val LANGUAGE_MODE_PATH = "com.google.mlkit.translate.models"
        /**
         * Suffix of the temporary archive. It is prefixed with the URL's base name, for example
         * af_en_language_model.zip.
         */
        const val FILE_NAME = "language_model.zip"


        // 网络 RESTFUL API 地址，查询最新语言包地址
        private const val URL = "https://api.translate-service.example/v1/language_list/text/translate"

        // 语言：下载地址 map
        private val languageModeMap: MutableMap<String,String> = ConcurrentHashMap(hashMapOf(
            "af" to "https://downloads.model-files.example/offline_translate/af_en.zip",
            "ar" to "https://downloads.model-files.example/offline_translate/ar_en.zip",
            "be" to "https://downloads.model-files.example/offline_translate/be_en.zip",
            "bg" to "https://downloads.model-files.example/offline_translate/bg_en.zip",
            "bn" to "https://downloads.model-files.example/offline_translate/bn_en.zip",
            "ca" to "https://downloads.model-files.example/offline_translate/ca_en.zip",
            "cs" to "https://downloads.model-files.example/offline_translate/cs_en.zip",
            "cy" to "https://downloads.model-files.example/offline_translate/cy_en.zip",
            "da" to "https://downloads.model-files.example/offline_translate/da_en.zip",
            "de" to "https://downloads.model-files.example/offline_translate/de_en.zip",
            "el" to "https://downloads.model-files.example/offline_translate/el_en.zip",
            "eo" to "https://downloads.model-files.example/offline_translate/en_eo.zip",
            "es" to "https://downloads.model-files.example/offline_translate/en_es.zip",
            "et" to "https://downloads.model-files.example/offline_translate/en_et.zip",
            "fa" to "https://downloads.model-files.example/offline_translate/en_fa.zip",
            "fi" to "https://downloads.model-files.example/offline_translate/en_fi.zip",
            "fr" to "https://downloads.model-files.example/offline_translate/en_fr.zip",
            "ga" to "https://downloads.model-files.example/offline_translate/en_ga.zip",
            "gl" to "https://downloads.model-files.example/offline_translate/en_gl.zip",
            "gu" to "https://downloads.model-files.example/offline_translate/en_gu.zip",
            "he" to "https://downloads.model-files.example/offline_translate/en_iw.zip",
            "hi" to "https://downloads.model-files.example/offline_translate/en_hi.zip",
            "hr" to "https://downloads.model-files.example/offline_translate/en_hr.zip",
            "ht" to "https://downloads.model-files.example/offline_translate/en_ht.zip",
            "hu" to "https://downloads.model-files.example/offline_translate/en_hu.zip",
            "id" to "https://downloads.model-files.example/offline_translate/en_id.zip",
            "is" to "https://downloads.model-files.example/offline_translate/en_is.zip",
            "it" to "https://downloads.model-files.example/offline_translate/en_it.zip",
            "ja" to "https://downloads.model-files.example/offline_translate/en_ja.zip",
            "ka" to "https://downloads.model-files.example/offline_translate/en_ka.zip",
            "kn" to "https://downloads.model-files.example/offline_translate/en_kn.zip",
            "ko" to "https://downloads.model-files.example/offline_translate/en_ko.zip",
            "lt" to "https://downloads.model-files.example/offline_translate/en_lt.zip",
            "lv" to "https://downloads.model-files.example/offline_translate/en_lv.zip",
            "mk" to "https://downloads.model-files.example/offline_translate/en_mk.zip",
            "mr" to "https://downloads.model-files.example/offline_translate/en_mr.zip",
            "ms" to "https://downloads.model-files.example/offline_translate/en_ms.zip",
            "mt" to "https://downloads.model-files.example/offline_translate/en_mt.zip",
            "nl" to "https://downloads.model-files.example/offline_translate/en_nl.zip",
            "no" to "https://downloads.model-files.example/offline_translate/en_no.zip",
            "pl" to "https://downloads.model-files.example/offline_translate/en_pl.zip",
            "pt" to "https://downloads.model-files.example/offline_translate/en_pt.zip",
            "ro" to "https://downloads.model-files.example/offline_translate/en_ro.zip",
            "ru" to "https://downloads.model-files.example/offline_translate/en_ru.zip",
            "sk" to "https://downloads.model-files.example/offline_translate/en_sk.zip",
            "sl" to "https://downloads.model-files.example/offline_translate/en_sl.zip",
            "sq" to "https://downloads.model-files.example/offline_translate/en_sq.zip",
            "sv" to "https://downloads.model-files.example/offline_translate/en_sv.zip",
            "sw" to "https://downloads.model-files.example/offline_translate/en_sw.zip",
            "ta" to "https://downloads.model-files.example/offline_translate/en_ta.zip",
            "te" to "https://downloads.model-files.example/offline_translate/en_te.zip",
            "th" to "https://downloads.model-files.example/offline_translate/en_th.zip",
            "tl" to "https://downloads.model-files.example/offline_translate/en_tl.zip",
            "tr" to "https://downloads.model-files.example/offline_translate/en_tr.zip",
            "uk" to "https://downloads.model-files.example/offline_translate/en_uk.zip",
            "ur" to "https://downloads.model-files.example/offline_translate/en_ur.zip",
            "vi" to "https://downloads.model-files.example/offline_translate/en_vi.zip",
            "zh" to "https://downloads.model-files.example/offline_translate/en_zh.zip",
        ))

        /**
         * 获取离线语言包下载地址（联网）
         */
        @JvmStatic
        internal fun fetchLanguageModeMap() {
            // A fresh client is built per call with the shared timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS) // 设置连接超时时间
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)    // 设置读取超时时间
                .build()

            // The base address can be replaced through the translate.api.url system property. The
            // query parameters are fixed.
            val request = Request.Builder()
                .url("${System.getProperty("translate.api.url", URL)}?to=en&package_name=com.fenrivio&version_code=1&version_name=2.1.4-alpha3")
                .build()

            // The call is asynchronous, so the map changes only after a response arrives. A
            // download started earlier still uses the built-in URL.
            client.newCall(request).enqueue(object : Callback {
                // A network failure is dropped, and the built-in URLs stay in effect.
                override fun onFailure(call: Call?, e: IOException?) {
                    // ignore
                }

                override fun onResponse(call: Call?, response: Response?) {
                    try {
                        // A missing body becomes an empty string. The JSONObject constructor then
                        // throws, and the outer catch swallows it.
                        val jsonString = response?.body()?.string() ?: ""
                        val jsonObject = JSONObject(jsonString)

                        val code = jsonObject.optInt("code")
                        // Only a code of 1000 updates the map. Any other code leaves the map
                        // unchanged.
                        if (code == 1000) {
                            // 获取 "data" 数组
                            val dataArray = jsonObject.optJSONArray("data") ?: return

                            // 遍历数组中的每个对象
                            for (i in 0 until dataArray.length()) {
                                // Non-object array items and items without a translate object are
                                // skipped rather than ending the loop.
                                val dataObject = dataArray.optJSONObject(i) ?: continue

                                // 获取 "translate" 对象
                                val translateObject = dataObject.optJSONObject("translate") ?: continue

                                // 提取 code, checksum, url, version
                                val languageCode = translateObject.optString("code")
                                val checksum = translateObject.optString("checksum")
                                val url = translateObject.optString("url")
                                val version = translateObject.optString("version")
                                // Adds or overwrites the entry. For example, code af, url
                                // …/af_en.zip, checksum abc and version 3 store
                                // …/af_en.zip?checksum=abc&version=3, which getVersionFromUrl and
                                // getFileNameFromUrl later parse.
                                languageModeMap[languageCode] = "$url?checksum=$checksum&version=$version"
                            }
                        }
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
            })
        }
    }

    /**
     * The url argument is the looked-up map value. For an unknown language it is an empty string.
     */
    interface DownloadListener {
        fun onStartDownload(url: String)
        fun onProgressUpdate(percentage: Int, url: String)
        fun onDownloadComplete(url: String)
        fun onError(e: Exception, url: String)
    }

    // 下载特定语言的数据模型
    @WorkerThread
    fun downloadLanguageMode(languageCode: String) {
        // An unknown code gives an empty URL, which reports an error without calling
        // onStartDownload.
        val url = languageModeMap[languageCode] ?: ""
        if (url.isEmpty()) {
            listener.onError(Exception("Can't find download url"), url)
            return
        }

        // When the current version is already unpacked, completion is reported at once, again
        // without onStartDownload.
        if (isFileDownloaded(url)) {
            listener.onDownloadComplete(url)
            return
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS) // 设置连接超时时间
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)    // 设置读取超时时间
            .build()

        val request = Request.Builder()
            .url(url)
            .build()

        // The method returns right after enqueueing. The order is onStartDownload, then zero or
        // more progress updates, then exactly one of onDownloadComplete or onError.
        listener.onStartDownload(url)
        client.newCall(request).enqueue(object : Callback {
            // 网络异常
            override fun onFailure(call: Call, e: IOException) {
                listener.onError(e, url)
            }

            // 下载
            override fun onResponse(call: Call, response: Response) {
                // The response is closed here because the body is never read on this path.
                if (!response.isSuccessful) {
                    response.close()
                    listener.onError(IOException("Unexpected code $response"), url)
                    return
                }
                // This lookup must resolve to the same directory as the one in isFileDownloaded,
                // or the installed check would look in the wrong place.
                val customDir =
                    OfflineTranslateHelper.instance.getCustomModuleDir() ?: File(
                        context.noBackupFilesDir,
                        LANGUAGE_MODE_PATH
                    )
                if (!customDir.exists()) {
                    customDir.mkdirs()
                }

                // Each language's archive has its own name, so downloads of two languages at once
                // don't share a file. A later download of the same language replaces it.
                val file = File(customDir, "${getFileNameFromUrl(url)}_$FILE_NAME")
                var inputStream: InputStream? = null
                var outputStream: FileOutputStream? = null
                try {
                    inputStream = response.body().byteStream()
                    outputStream = FileOutputStream(file)

                    var byteRead: Int
                    val buffer = ByteArray(2048)
                    var totalBytesRead = 0L
                    // OkHttp returns -1 when the length is unknown. The guard below then
                    // suppresses progress updates entirely.
                    val fileSize = response.body().contentLength()  // 获取文件大小
                    while (inputStream.read(buffer).also { byteRead = it } != -1) {
                        outputStream.write(buffer, 0, byteRead)
                        totalBytesRead += byteRead

                        // 更新进度
                        if (fileSize > 0) {
                            // The multiplication happens in Long before the division. For example,
                            // 2048 bytes read of 10000 gives 2048*100/10000 = 20.
                            val progress = (totalBytesRead * 100 / fileSize).toInt()
                            listener.onProgressUpdate(progress, url)
                        }
                    }

                    // 文件下载成功
                    outputStream.flush()
                    // The version is recorded before extraction. isFileDownloaded later compares
                    // the URL's version against this value.
                    SPUtil.saveLanguageVersion(context, getFileNameFromUrl(url), getVersionFromUrl(url))
                    // Extraction goes into the model directory itself, so the archive's own folder
                    // layout decides where files land.
                    unzipFile(file, customDir)
                    listener.onDownloadComplete(url)
                    // The archive is removed only on success. After an error it stays and is
                    // overwritten by the next download of that language.
                    file.delete()
                } catch (e: Exception) {
                    listener.onError(e, url)
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            }
        })
    }

    /**
     * This returns true only when the URL's version is not newer than the stored one and the
     * folder named after the archive's base name holds more than two entries.
     */
    private fun isFileDownloaded(url: String): Boolean {
        val customDir =
            OfflineTranslateHelper.instance.getCustomModuleDir() ?: File(
                context.noBackupFilesDir,
                LANGUAGE_MODE_PATH
            )
        // For …/af_en.zip?checksum=abc&version=3 this is <dir>/af_en. If the name cannot be
        // derived, the directory itself is checked.
        val filePath = "${customDir.absolutePath}/${getFileNameFromUrl(url) ?: ""}"
        val file = File(filePath)
        // A URL without a query makes getVersionFromUrl return null, which is treated as version
        // 1. A query without a version key yields 0 instead.
        val version = getVersionFromUrl(url) ?: 1
        val localVersion = SPUtil.getLanguageVersion(context, getFileNameFromUrl(url) ?: "")
        val newVersion = version > localVersion
        if (!newVersion && file.exists() && file.length() > 0) {
            // listFiles returns null for a plain file, which counts as zero entries.
            val files = file.listFiles()
            return (files?.size ?: 0) > 2
        }
        return false
    }

    /**
     * The query is split on & and then on =. For checksum=abc&version=3 this gives 3. A missing
     * query, a pair without =, or a non-integer version throws and yields null.
     */
    private fun getVersionFromUrl(urlString: String): Int? {
        return try {
            val queryParams: Map<String, String> =
                URI(urlString).query.split("&")
                    .associate { it.split("=").let { (key, value) -> key to value } }
            queryParams["version"]?.toInt() ?: 0
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The text after the last slash is cut at its last dot. For af_en.zip?checksum=abc&version=3
     * this gives af_en, and for af_en.zip it also gives af_en.
     */
    private fun getFileNameFromUrl(urlString: String): String? {
        return try {
            urlString.substringAfterLast('/').substringBeforeLast(".")
        } catch (e: Throwable) {
            null
        }
    }


    /**
     * Any IOException propagates to the download callback, which reports it through onError.
     */
    @Throws(IOException::class)
    private fun unzipFile(zipFile: File, targetDirectory: File) {
        ZipInputStream(FileInputStream(zipFile)).use { zis ->
            val buffer = ByteArray(1024)
            // The trailing separator makes the prefix test reject sibling folders whose names
            // merely start with the target's name.
            val targetPath = targetDirectory.canonicalPath + File.separator
            var zipEntry = zis.nextEntry
            while (zipEntry != null) {
                // The canonical form resolves .. segments and links, so the check below compares
                // the real destination.
                val newFile = File(targetDirectory, zipEntry.name)
                // 防止条目路径跳出目标目录
                if (!newFile.canonicalPath.startsWith(targetPath)) {
                    throw IOException("Entry is outside of the target directory: ${zipEntry.name}")
                }
                if (zipEntry.isDirectory) {
                    if (!newFile.isDirectory && !newFile.mkdirs()) {
                        throw IOException("Failed to create directory ${newFile.absolutePath}")
                    }
                } else {
                    // Parents are created for file entries too, because an archive may list a file
                    // without its directory entry.
                    val parent = newFile.parentFile
                    if (!parent.isDirectory && !parent.mkdirs()) {
                        throw IOException("Failed to create directory ${parent.absolutePath}")
                    }

                    FileOutputStream(newFile).use { fos ->
                        var length: Int
                        // ZipInputStream reports -1 at the end of the current entry, which ends
                        // this loop before moving to the next entry.
                        while (zis.read(buffer).also { length = it } > 0) {
                            fos.write(buffer, 0, length)
                        }
                    }
                }
                zipEntry = zis.nextEntry
            }
        }
    }
}
