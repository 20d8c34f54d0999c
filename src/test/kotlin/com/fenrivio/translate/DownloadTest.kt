/*
 * Drives real downloads from the local model server: unpacking, skipping a model already
 * installed, updating to a higher listed version, two overlapping downloads, rejecting an archive
 * entry that leaves its folder, and failing on an unknown tag or an HTTP error.
 */
package com.fenrivio.translate

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest : LibraryTest() {
    
    /**
     * The default models folder, since these tests set no custom folder.
     */
    private val models get() = File(app.noBackupFilesDir, LanguageModelDownloadHelper.LANGUAGE_MODE_PATH)
    
    @Test
    fun downloadUnpacksTheModelThenReportsItInstalled() {
        awaitListed("fr", 1)
        assertEquals("success fr", download("fr"))
        assertEquals(listOf("a", "b", "c"), File(models, "en_fr").list()!!.sorted())
        // Fetching the archive again would now get 404.
        File(served, "en_fr.zip").delete()
        // Succeeds though the archive is gone, so an installed model at the listed version is not
        // fetched again.
        assertEquals("success fr", download("fr"))
    }
    
    @Test
    fun higherVersionOnTheServerDownloadsAgain() {
        awaitListed("fr", 1)
        assertEquals("success fr", download("fr"))
        writeZip(File(served, "en_fr.zip"), modelFiles("v2"))
        File(served, "en_fr.zip.version").writeText("2")
        // init again so the list is fetched anew and fr's address carries version 2.
        helper.init(app, 1)
        awaitListed("fr", 2)
        assertEquals("success fr", download("fr"))
        // The v1 files were replaced by those of the v2 archive.
        assertEquals("v2", File(models, "en_fr/a").readText())
    }
    
    @Test
    fun twoLanguagesDownloadAtOnce() {
        writeZip(File(served, "de_en.zip"), modelFiles("de", "de_en"))
        // Re-init so that the list, fetched again, includes de.
        helper.init(app, 1)
        awaitListed("fr", 1)
        awaitListed("de", 1)
        val results = LinkedBlockingQueue<String>()
        val deDone = CountDownLatch(1)
        fun downloader(tag: String): LanguageModelDownloadHelper = LanguageModelDownloadHelper(app, object : LanguageModelDownloadHelper.DownloadListener {
            override fun onStartDownload(url: String) {}
            
            // fr's archive is written but not yet unpacked while de downloads from start to end.
            override fun onProgressUpdate(percentage: Int, url: String) {
                // Runs once: fr's first progress report starts de and waits up to 20 seconds for
                // it to finish.
                if (tag == "fr" && deDone.count > 0) {
                    downloader("de").downloadLanguageMode("de")
                    deDone.await(20, TimeUnit.SECONDS)
                }
            }
            
            override fun onDownloadComplete(url: String) = finished("success $tag")
            
            override fun onError(e: Exception, url: String) = finished("failed $tag: $e")
            
            private fun finished(result: String) {
                results.put(result)
                // Only de's result releases the wait inside fr's progress callback.
                if (tag == "de") deDone.countDown()
            }
        })
        downloader("fr").downloadLanguageMode("fr")
        // Two results in either order; a missing one is null and fails the set comparison.
        val both = setOf(results.poll(20, TimeUnit.SECONDS), results.poll(20, TimeUnit.SECONDS))
        assertEquals(setOf("success fr", "success de"), both)
        assertEquals("v1", File(models, "en_fr/a").readText())
        assertEquals("de", File(models, "de_en/a").readText())
    }
    
    @Test
    fun entryOutsideItsFolderFailsAndWritesNothingOutside() {
        awaitListed("fr", 1)
        // The extra entry climbs one level out of the pair's folder.
        writeZip(File(served, "en_fr.zip"), modelFiles("v1") + ("../evil" to "evil"))
        assertTrue(download("fr").startsWith("failed fr: Entry is outside"))
        assertFalse(File(app.noBackupFilesDir, "evil").exists())
    }
    
    @Test
    fun unknownLanguageOrHttpErrorFails() {
        // xx is not among ML Kit's languages, so it fails before any request.
        assertTrue(download("xx").startsWith("failed xx: "))
        awaitListed("fr", 1)
        File(served, "en_fr.zip").delete()
        // With the archive deleted the server answers 404, which the message carries as code=404.
        assertTrue(download("fr").matches(Regex("failed fr: Unexpected code .*code=404.*")))
    }
    
}
