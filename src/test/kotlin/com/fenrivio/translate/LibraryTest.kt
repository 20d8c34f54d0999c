/*
 * Shared base for the tests. Before each test it serves en_fr.zip from a temporary folder, points
 * the library at the server through a system property and calls init; after each test it destroys
 * the helper and stops the server. Its helpers install model folders by hand, build archives and
 * wait for the fetched list. They also wrap each library call so that its callback comes back as
 * one string, or as a timeout message.
 */
package com.fenrivio.translate

import android.app.Application
import com.fenrivio.translate.offline.IDownloadCallback
import com.fenrivio.translate.offline.IDownloadStatusCallback
import com.fenrivio.translate.offline.ITranslateCallback
import com.fenrivio.translate.offline.ParamDownload
import com.fenrivio.translate.offline.ParamModel
import com.fenrivio.translate.offline.ParamTranslateText
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import modelserver.ModelServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment

/**
 * Starts the library as an app does, against the stand-in model server, which serves en_fr.zip
 * (an en_fr/ folder of three files). Each call runs on a worker thread and returns its callback
 * as text.
 */
abstract class LibraryTest {
    
    /**
     * A new temporary folder per test, deleted afterwards, holds the served archives and the
     * custom folders.
     */
    @get:Rule
    val temp = TemporaryFolder()
    
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * stopLibrary destroys this helper so that the next test starts again from init.
     */
    protected val helper = OfflineTranslateHelper.instance
    protected lateinit var served: File
    protected lateinit var server: ModelServer
    
    @Before
    fun startLibrary() {
        served = temp.newFolder("served")
        writeZip(File(served, "en_fr.zip"), modelFiles("v1"))
        server = ModelServer(served)
        // Set before init, because init fetches the language list from this address.
        System.setProperty("translate.api.url", server.listUrl)
        helper.init(app, 1)
    }
    
    @After
    fun stopLibrary() {
        helper.destroy()
        server.close()
        System.clearProperty("translate.api.url")
    }
    
    /**
     * Puts a model folder for the pair into the models folder in use, as a finished download does.
     */
    protected fun installModel(pair: String): File {
        val dir = File(app.noBackupFilesDir, "${LanguageModelDownloadHelper.LANGUAGE_MODE_PATH}/$pair")
        dir.mkdirs()
        // One file is written because an empty pair folder does not count as downloaded.
        File(dir, "model").writeText("model")
        return dir
    }
    
    /**
     * modelFiles("v1") gives en_fr/a, en_fr/b and en_fr/c, each holding v1: one pair folder of
     * three files.
     */
    protected fun modelFiles(text: String, pair: String = "en_fr") = listOf("a", "b", "c").associate { "$pair/$it" to text }
    
    protected fun writeZip(file: File, entries: Map<String, String>) {
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }
    
    /**
     * Waits until the list that init fetches has given the language its address on the server.
     */
    protected fun awaitListed(tag: String, version: Int) {
        // Reads the helper's private address map by reflection; get(null) works only because the
        // field is static.
        val field = LanguageModelDownloadHelper::class.java.getDeclaredField("languageModeMap")
        field.isAccessible = true
        val urls = field.get(null) as Map<*, *>
        // Polls 200 times, 50 ms apart, for about 10 seconds, since the list arrives after init
        // returns.
        repeat(200) {
            val url = urls[tag] as String?
            if (url != null && url.startsWith("http://127.0.0.1:${server.port}/") && url.endsWith("version=$version")) {
                return
            }
            Thread.sleep(50)
        }
        fail("$tag version $version was not listed")
    }
    
    private fun call(start: (report: (String) -> Unit) -> Unit): String {
        val result = LinkedBlockingQueue<String>()
        // The call runs on its own thread because translate and model queries block their caller;
        // only the first report is returned.
        thread {
            try {
                start { result.put(it) }
            } catch (e: Throwable) {
                // A throw becomes a result too, so a test fails on its text instead of waiting out
                // the timeout.
                result.put("threw $e")
            }
        }
        // Twenty seconds without a report gives "no callback".
        return result.poll(20, TimeUnit.SECONDS) ?: "no callback"
    }
    
    protected fun translate(from: String, to: String, text: String) = call { report ->
        helper.offlineTranslate(ParamTranslateText(from, to, text), object : ITranslateCallback {
            // Reported as, for example, "success Hello -> [fr] Hello".
            override fun translateSuccess(originText: String, translateText: String) =
                report("success $originText -> $translateText")
            
            override fun translateFailed(originText: String, errorMsg: String) =
                report("failed $originText: $errorMsg")
        })
    }
    
    protected fun download(tag: String) = call { report ->
        helper.downloadOfflineMode(ParamDownload(app, tag), object : IDownloadCallback {
            override fun downloadSuccess(languageTag: String) = report("success $languageTag")
            
            override fun downloadFailed(languageTag: String, errorMsg: String) =
                report("failed $languageTag: $errorMsg")
        })
    }
    
    protected fun isDownloaded(tag: String) = call { report ->
        helper.isDownloadedMode(ParamModel(tag), object : IDownloadStatusCallback {
            override fun onSuccess(downloaded: Boolean) = report("$downloaded")
            
            override fun onFailure(e: Exception) = report("failed $e")
        })
    }
    
}
