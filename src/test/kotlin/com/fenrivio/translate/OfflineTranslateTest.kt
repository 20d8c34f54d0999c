/*
 * Checks translation, its failures, the translator cache with cacheCount 0 and 1, the downloaded
 * query, and the language list across init and destroy.
 */
package com.fenrivio.translate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineTranslateTest : LibraryTest() {
    
    @Test
    fun translatesWithItsModelsInPlace() {
        installModel("en_fr")
        assertEquals("success Good morning -> [fr] Good morning", translate("en", "fr", "Good morning"))
    }
    
    @Test
    fun missingModelOrUnknownTagFailsWithTheOriginalText() {
        installModel("en_fr")
        // Only en_fr is installed, so fr to de lacks the de model.
        assertTrue(translate("fr", "de", "Bonjour").startsWith("failed Bonjour: "))
        assertTrue(translate("en", "xx", "Hello").startsWith("failed Hello: "))
    }
    
    @Test
    fun cachedAndUncachedTranslatorsStayUsable() {
        installModel("en_fr")
        installModel("de_en")
        for (cacheCount in listOf(0, 1)) {
            // Destroy first so that translators cached under the previous setting are closed.
            helper.destroy()
            helper.init(app, cacheCount)
            // With cacheCount 1, en_de evicts and closes en_fr, so the last fr call must get a new
            // translator.
            for (to in listOf("fr", "de", "fr")) {
                assertEquals("success Hi -> [$to] Hi", translate("en", to, "Hi"))
            }
        }
    }
    
    @Test
    fun isDownloadedModeReportsTheModel() {
        installModel("de_en")
        assertEquals("true", isDownloaded("de"))
        assertEquals("false", isDownloaded("fr"))
        assertTrue(isDownloaded("xx").startsWith("failed"))
    }
    
    @Test
    fun languageTagsFollowInitAndDestroy() {
        helper.destroy()
        assertTrue(helper.getAllLanguageTags().isEmpty())
        // Init fills the list again and destroy empties it.
        helper.init(app, 1)
        assertEquals(59, helper.getAllLanguageTags().size)
        assertTrue("fr" in helper.getAllLanguageTags())
        helper.destroy()
        assertTrue(helper.getAllLanguageTags().isEmpty())
    }
    
}
