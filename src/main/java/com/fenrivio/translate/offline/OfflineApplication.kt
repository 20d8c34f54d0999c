/*
 * Application base that lets CustomOfflineDirCase supply the no-backup files directory, falling
 * back to the platform directory when it returns null.
 */
package com.fenrivio.translate.offline

import android.app.Application
import com.fenrivio.translate.offline.cases.CustomOfflineDirCase
import java.io.File

abstract class OfflineApplication : Application() {
    
    private val customDirCase by lazy { CustomOfflineDirCase() }
    
    override fun getNoBackupFilesDir(): File {
        return customDirCase.getNoBackupFilesDir() ?: super.getNoBackupFilesDir()
    }
    
}
