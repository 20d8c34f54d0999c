/*
 * Checks that switching to a custom folder deletes the installed models, and that download, the
 * downloaded query, translation and getModuleDir then all use the custom folder.
 */
package com.fenrivio.translate

import com.fenrivio.translate.offline.OfflineApplication
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = CustomModuleDirTest.App::class)
class CustomModuleDirTest : LibraryTest() {
    
    class App : OfflineApplication()
    
    @Test
    fun customFolderHoldsTheModelsAndTheOldOnesGo() {
        val oldModel = installModel("de_en")
        assertEquals("true", isDownloaded("de"))
        
        val custom = temp.newFolder("custom")
        assertTrue(helper.setCustomModuleDir(app, custom))
        /**
         * The app's no-backup folder now reports the custom folder, so model lookups by path
         * follow it.
         */
        assertEquals(custom, app.noBackupFilesDir)
        assertFalse(oldModel.exists())
        /**
         * de's model was in the old folder, so after the switch it reads as not downloaded.
         */
        assertEquals("false", isDownloaded("de"))
        
        awaitListed("fr", 1)
        assertEquals("success fr", download("fr"))
        val pair = File(custom, "${LanguageModelDownloadHelper.LANGUAGE_MODE_PATH}/en_fr")
        assertEquals(listOf("a", "b", "c"), pair.list()!!.sorted())
        assertEquals("true", isDownloaded("fr"))
        assertEquals("success Hello -> [fr] Hello", translate("en", "fr", "Hello"))
        assertEquals(pair, helper.getModuleDir("fr", "en"))
    }
    
}
