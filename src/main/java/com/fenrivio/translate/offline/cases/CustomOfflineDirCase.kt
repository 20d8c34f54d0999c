package com.fenrivio.translate.offline.cases

import com.fenrivio.translate.OfflineTranslateHelper
import java.io.File

/**
 * The folder that holds the custom models folder, so that it stands in for the app's no-backup
 * folder; null without a custom folder.
 */
class CustomOfflineDirCase {
    
    fun getNoBackupFilesDir(): File? {
        return OfflineTranslateHelper.instance.getCustomModuleDir()?.parentFile
    }
    
}
