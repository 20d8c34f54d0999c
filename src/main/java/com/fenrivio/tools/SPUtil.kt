package com.fenrivio.tools

import android.content.Context

/**
 * Remembers which version of each language model is installed, in the app's SharedPreferences.
 */
object SPUtil {
    
    private const val SP_NAME = "offline_translate_models"
    
    /**
     * A null version is stored as 1, the version of a built-in URL without a query.
     */
    @JvmStatic
    fun saveLanguageVersion(context: Context, name: String?, version: Int?) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
            .putInt(name, version ?: 1)
            .apply()
    }
    
    /**
     * A name never saved reads 0.
     */
    @JvmStatic
    fun getLanguageVersion(context: Context, name: String): Int {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(name, 0)
    }
    
}
