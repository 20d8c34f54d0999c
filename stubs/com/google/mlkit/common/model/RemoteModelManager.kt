/*
 * Stand-in for ML Kit's RemoteModelManager and RemoteModel, which no registry here serves: only
 * the members that this library calls. A model is downloaded when its files are in the models
 * folder (see TranslateRemoteModel).
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

abstract class RemoteModel internal constructor() {
    
    internal abstract fun isDownloaded(): Boolean
    
}

class RemoteModelManager private constructor() {
    
    companion object {
        private val instance = RemoteModelManager()
        
        @JvmStatic
        fun getInstance(): RemoteModelManager = instance
    }
    
    fun isModelDownloaded(model: RemoteModel): Task<Boolean> {
        return try {
            Tasks.forResult(model.isDownloaded())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
    
}
